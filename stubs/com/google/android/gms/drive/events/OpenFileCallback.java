// Stand-in for Google Drive of Google Play services: hears a file's download.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveContents;

public abstract class OpenFileCallback {
    public abstract void onProgress(long bytesDownloaded, long bytesExpected);

    public abstract void onContents(DriveContents contents);

    public abstract void onError(Exception e);
}
