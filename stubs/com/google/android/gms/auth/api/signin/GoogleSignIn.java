// Stand-in for Google Sign-In of Google Play services (com.google.android.gms.auth.api.signin),
// served only inside an AAR; Google's accounts cannot be reached here. Nobody is signed in unless
// a test's own call signs an account in, which is the sign-in screen's part.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public final class GoogleSignIn {
    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    /** The sign-in screen's part, for tests only: this account is signed in (null signs out). */
    public static void setSignedInAccount(GoogleSignInAccount account) {
        signedInAccount = account;
    }
}
