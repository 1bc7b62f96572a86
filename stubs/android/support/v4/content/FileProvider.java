// Stand-in for the support library's FileProvider (android.support.v4.content), served only
// inside an AAR. getUriForFile reads the roots of the provider's FILE_PROVIDER_PATHS meta-data
// (files-path, external-files-path) and gives content://<authority>/<root name>/<path inside the
// root>; a file outside every root is an IllegalArgumentException.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS)) {
            if (parser == null) {
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            }
            String path = file.getCanonicalPath();
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = null;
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
                String rootPath = new File(base, subPath == null ? "." : subPath).getCanonicalPath();
                if (path.equals(rootPath) || path.startsWith(rootPath + "/")) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(name).appendEncodedPath(Uri.encode(path.substring(rootPath.length()).replaceFirst("^/", ""), "/"))
                            .build();
                }
            }
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to read " + META_DATA_FILE_PROVIDER_PATHS, e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
