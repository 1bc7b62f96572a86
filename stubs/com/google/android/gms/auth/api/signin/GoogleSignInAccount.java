// Stand-in for Google Sign-In of Google Play services: a signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }
}
