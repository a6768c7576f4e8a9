/*
 * Runs one Google sign-in for the Unity game and hands the resulting ID token back to a Unity
 * object. MainActivity.loginByGoogle starts this activity with the target object and method names
 * as extras. onCreate makes this activity UnityPlayer.currentActivity, builds an auto-managed
 * GoogleApiClient and launches the sign-in screen. The answer arrives in onActivityResult, which
 * sends the token with UnitySendMessage on success, shows a toast either way and finishes. The
 * finish override restores the activity that was current before, so Unity's later calls target the
 * game again.
 */
package com.tellenia.androidunitytgamesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GooglePlusLogin extends FragmentActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = GooglePlusLogin.class.getName();

    /**
     * Request code passed to startActivityForResult in signIn and matched in onActivityResult;
     * results with any other code are ignored there.
     */
    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient mGoogleApiClient;

    /**
     * The activity that was UnityPlayer.currentActivity before this one took over; finish puts it
     * back.
     */
    private Activity previousActivity;

    /**
     * Unity receiver for the ID token, read from the launching intent's extras in onCreate.
     */
    private String objectName, methodName;

    boolean isLogin = false;
    String userID = "", token = "", email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "GooglePlusLogin onCreate Test");
        // Save and replace Unity's current activity before anything else. signIn launches from
        // UnityPlayer.currentActivity and the toasts use it, so this order makes the sign-in
        // result come back to this activity's onActivityResult.
        previousActivity = UnityPlayer.currentActivity;
        UnityPlayer.currentActivity = GooglePlusLogin.this;
        Intent intent = getIntent();
        objectName = intent.getStringExtra("objectName");
        methodName = intent.getStringExtra("methodName");

        // Configure sign-in to request the user's ID token, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail().build();

        // Hash failures are only logged; they do not stop the sign-in setup below.
        try {

            Log.e(TAG, SHA1(""));

        } catch (NoSuchAlgorithmException ex) {

            Log.e(TAG, "NoSuchAlgorithmException = " + ex.toString());

        } catch (UnsupportedEncodingException ex) {

            Log.e(TAG, "UnsupportedEncodingException = " + ex.toString());

        }

        getKeyHash();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes connection failures to onConnectionFailed, which closes the screen.
        mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this /* FragmentActivity */, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();


        Log.e(TAG, "GooglePlusLogin onCreate End");

        Log.e(TAG, "GooglePlusLogin onCreate signInIntent start");
        if (isLogin == false) {
            signIn();
            Log.e(TAG, "GooglePlusLogin onCreate signInIntent");
        } else {
            UnityPlayer.currentActivity = previousActivity;
            finish();
            Log.e(TAG, "GooglePlusLogin finish");
        }
    }

    /**
     * Computes a SHA-1 digest of each certificate the package is signed with and logs it
     * Base64-encoded; Base64.DEFAULT appends a line break. Lookup and algorithm failures are
     * logged and swallowed.
     */
    public void getKeyHash() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                Log.e(TAG, Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException = " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException = " + e.toString());
        }
    }


    /**
     * Turns bytes into lowercase hex, two characters per byte, high nibble first. The do-while
     * runs twice per byte: the first pass uses the high nibble, then halfbyte is reloaded with the
     * low nibble for the second. Example: byte 0xAF gives (0xAF >>> 4) & 0x0F = 10, so 'a', then
     * 0xAF & 0x0F = 15, so 'f', giving "af". The & 0x0F strips the sign extension of negative
     * bytes.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Returns the SHA-1 of the text's ISO-8859-1 bytes as 40 hex characters: 20 digest bytes, each
     * expanded to two characters by convertToHex.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        byte[] textBytes = text.getBytes("iso-8859-1");
        md.update(textBytes, 0, textBytes.length);
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * Every ending of the login screen gives the game its activity back.
     */
    @Override
    public void finish() {
        // Restore before super.finish so Unity regains its activity even when finish is called
        // from a sign-in or connection callback.
        UnityPlayer.currentActivity = previousActivity;
        super.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Only RC_SIGN_IN results are handled. On success, the account's ID token, requested through
     * requestIdToken in onCreate, goes to objectName.methodName. On failure only a toast is shown
     * and Unity gets no message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                Log.e(TAG, "GooglePlusLogin isSuccess --------------");
                // Google Sign In was successful
                GoogleSignInAccount account = result.getSignInAccount();

                Log.e(TAG, "account.getIdToken() present = " + (account.getIdToken() != null));

                Log.e(TAG, "objectName = " + objectName);
                Log.e(TAG, "methodName = " + methodName);

                // Unity receives the raw token as the message string.
                UnityPlayer.UnitySendMessage(objectName, methodName, account.getIdToken());
                Log.e(TAG, "GooglePlusLogin isSuccess finish");
                Toast.makeText(UnityPlayer.currentActivity, "Google登入完成", Toast.LENGTH_SHORT).show();
                finish();
                isLogin = true;
            } else {
                // Google Sign In failed
                Log.e(TAG, "GooglePlusLogin isFailed");
                Log.e(TAG, "result - " + result.toString());
                Log.e(TAG, "result - " + result.getStatus());
                Log.e(TAG, "result - " + result.getSignInAccount());
                Toast.makeText(UnityPlayer.currentActivity, "尚未登入完成", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    /**
     * Launched from UnityPlayer.currentActivity, which onCreate set to this activity, so the
     * result arrives in this class's onActivityResult with RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        UnityPlayer.currentActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                Log.e(TAG, "signOut onResult");
            }
        });
    }

    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Log.e(TAG, "revokeAccess onResult");
                    }
                });
    }


    public void onConnected(@Nullable Bundle bundle) {
        Log.e(TAG, "onConnected");
        finish();
    }


    /**
     * Called by the auto-managed client when it cannot connect. It shows a toast and closes, so
     * Unity gets no callback in this case.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
        Toast.makeText(UnityPlayer.currentActivity, "登入失敗", Toast.LENGTH_SHORT).show();
        finish();
    }
}
