// Stand-in for Google Play services sign-in, a service this plug-in cannot reach here.
// The sign-in intent opens the phone's sign-in screen (action SIGN_IN_ACTION) with what the
// client's options ask for: extras "serverClientId" and "requestEmail". The screen answers with
// the account as extras "email" and "idToken"; an answer without an e-mail holds no account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = (GoogleSignInOptions) client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        Intent intent = new Intent(SIGN_IN_ACTION);
        if (options != null) {
            intent.putExtra("serverClientId", options.serverClientId);
            intent.putExtra("requestEmail", options.requestEmail);
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(Status.SIGN_IN_CANCELLED));
        }
        String email = data.getStringExtra("email");
        if (email == null) {
            return new GoogleSignInResult(null, new Status(Status.SIGN_IN_FAILED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("idToken"), email);
        return new GoogleSignInResult(account, new Status(Status.SUCCESS));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<>(new Status(Status.SUCCESS));
    }
}
