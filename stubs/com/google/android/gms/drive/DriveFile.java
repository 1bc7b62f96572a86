// Stand-in for Google Drive of Google Play services: a Drive file, here a file on this machine.
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    final File file;

    DriveFile(String path) {
        file = new File(path);
    }
}
