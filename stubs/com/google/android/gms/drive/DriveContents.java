// Stand-in for Google Drive of Google Play services: the downloaded contents of a file.
package com.google.android.gms.drive;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DriveContents {
    private InputStream inputStream;

    DriveContents(byte[] bytes) {
        inputStream = new ByteArrayInputStream(bytes);
    }

    public InputStream getInputStream() {
        if (inputStream == null) {
            throw new IllegalStateException("The contents were discarded");
        }
        return inputStream;
    }

    void discard() {
        inputStream = null;
    }
}
