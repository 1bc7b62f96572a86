// Stand-in for the support library's FileProvider (android.support.v4.content), served only
// inside an AAR. getUriForFile reads the roots of the provider's FILE_PROVIDER_PATHS meta-data
// (files-path, external-files-path) and gives content://<authority>/<root name>/<path inside the
// root>; a file outside every root is an IllegalArgumentException. openFile maps such a uri back
// to its file through the same roots.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            String rootPath = root.getValue().getPath();
            if (isInside(root.getValue(), path)) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(rootPath.length()).replaceFirst("^/", ""), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    /** Opens the file that a uri of getUriForFile names; a path that leaves its root is refused. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        File root = segments.isEmpty() ? null : roots(getContext(), uri.getAuthority()).get(segments.get(0));
        if (root == null) {
            throw new FileNotFoundException("No configured root for " + uri);
        }
        String path;
        try {
            path = new File(root, String.join("/", segments.subList(1, segments.size()))).getCanonicalPath();
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to resolve " + uri);
        }
        if (!isInside(root, path)) {
            throw new SecurityException("Resolved path leaves its configured root: " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private static boolean isInside(File root, String path) {
        return path.equals(root.getPath()) || path.startsWith(root.getPath() + "/");
    }

    /** The roots of the provider's paths meta-data, by name, as canonical directories, in order. */
    private static Map<String, File> roots(Context context, String authority) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        Map<String, File> roots = new LinkedHashMap<>();
        try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS)) {
            if (parser == null) {
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            }
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = null;
                // Only files-path and external-files-path give roots here; the library also reads
                // cache-path, external-path and external-cache-path, so such entries are skipped
                // in this stub.
                if ("files-path".equals(parser.getName())) {
                    base = context.getFilesDir();
                } else if ("external-files-path".equals(parser.getName())) {
                    base = context.getExternalFilesDir(null);
                }
                String name = parser.getAttributeValue(null, "name");
                if (base == null || name == null) {
                    continue;
                }
                String subPath = parser.getAttributeValue(null, "path");
                roots.put(name, new File(base, subPath == null ? "." : subPath).getCanonicalFile());
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to read " + META_DATA_FILE_PROVIDER_PATHS, e);
        }
        return roots;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always null here, while the library answers with a cursor of the file's display name and
        // size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the library gives a MIME type from the file's extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null here; the library throws UnsupportedOperationException.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing here, while the library deletes the file the uri names.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns 0 here; the library throws UnsupportedOperationException.
        return 0;
    }
}
