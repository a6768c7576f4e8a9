// Stand-in for Google Play services sign-in, a service this plug-in cannot reach here.
// The signed-in account: its ID token (null when none was asked for or issued) and e-mail.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String idToken;
    private final String email;

    GoogleSignInAccount(String idToken, String email) {
        this.idToken = idToken;
        this.email = email;
    }

    public String getIdToken() {
        return idToken;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{email=" + email + "}";
    }
}
