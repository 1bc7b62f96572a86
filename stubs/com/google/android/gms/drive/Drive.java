// Stand-in for Google Drive of Google Play services (com.google.android.gms.drive), served only
// inside an AAR; Google Drive cannot be reached here. Its files are files on this machine.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient(context);
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient();
    }
}
