// Stand-in for Google Sign-In of Google Play services: signs in silently when an account is
// signed in, and gives the sign-in screen's intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_REQUIRED = 4;

    GoogleSignInClient() {
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (account != null) {
            source.setResult(account);
        } else {
            source.setException(new ApiException(new Status(SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED")));
        }
        return source.getTask();
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
