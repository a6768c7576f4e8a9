/*
 * Runs the Google sign-in screen against sign-in results fed back by hand: the game's
 * loginByGoogle starts GooglePlusLogin, which starts its sign-in activity for a result. A full
 * sign-in sends the ID token to the named game object and method. Anything less ends the screen
 * with a toast and sends nothing. Every path must finish the screen and leave
 * UnityPlayer.currentActivity pointing at the game. The SHA1 helper and the logged key hash are
 * pinned to fixed values.
 */
package com.tellenia.androidunitytgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusLoginTest {

    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = Game.start();
        // The package gets a signature so the login screen has a certificate to hash and log.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
                new Signature[]{new Signature("cafebabe")};
        shadowOf(game.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // init runs once here, as the game calls it, before any login is opened.
        MainActivity.init(game);
    }

    /** The game opens the login screen; it asks for the ID token of the game's web client and the e-mail. */
    private GooglePlusLogin openLogin() {
        MainActivity.loginByGoogle("Player", "OnLogin");
        Intent intent = shadowOf(game).getNextStartedActivity();
        GooglePlusLogin login = Robolectric.buildActivity(GooglePlusLogin.class, intent).setup().get();
        // Peeked, not taken, so answer can still take this same sign-in request afterwards.
        Intent signIn = shadowOf(login).peekNextStartedActivityForResult().intent;
        // The request must carry the web client id from resources and ask for the e-mail.
        assertEquals(login.getString(R.string.default_web_client_id), signIn.getStringExtra("serverClientId"));
        assertTrue(signIn.getBooleanExtra("requestEmail", false));
        return login;
    }

    private void answer(GooglePlusLogin login, int resultCode, Intent data) {
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, resultCode, data);
    }

    private void assertEnded(GooglePlusLogin login, String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertSame(game, UnityPlayer.currentActivity);
    }

    @Test
    public void signInSendsTheIdTokenToTheNamedGameObject() {
        GooglePlusLogin login = openLogin();
        // Both the e-mail and the ID token are present, which is what counts as a full sign-in.
        answer(login, Activity.RESULT_OK, new Intent().putExtra("email", "player@example.com").putExtra("idToken", "token-1"));
        assertTrue(Game.messages().contains("UnitySendMessage Player.OnLogin(token-1)"));
        assertEnded(login, "Google登入完成");
    }

    @Test
    public void failedOrCancelledSignInSendsNothing() {
        GooglePlusLogin login = openLogin();
        // A token without an e-mail still ends as not signed in.
        answer(login, Activity.RESULT_OK, new Intent().putExtra("idToken", "token-1"));
        assertEnded(login, "尚未登入完成");

        // The second login is opened from the game activity, as the first was.
        UnityPlayer.currentActivity = game;
        login = openLogin();
        answer(login, Activity.RESULT_CANCELED, null);
        assertEnded(login, "尚未登入完成");
        assertTrue(Game.messages().isEmpty());
    }

    @Test
    public void connectionFailureEndsTheLogin() {
        GooglePlusLogin login = openLogin();
        // Any failed connection result ends the screen with the failure toast.
        login.onConnectionFailed(new ConnectionResult(7));
        assertEnded(login, "登入失敗");
    }

    @Test
    public void sha1IsLowerCaseHexOfTheLatin1Bytes() throws Exception {
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", GooglePlusLogin.SHA1(""));
        // Each of the two characters fits in one Latin-1 byte, so two bytes are hashed; with UTF-8
        // four bytes would be hashed and the digest would differ.
        assertEquals("4da4306c27229175c3bdf5418903ec27432c62b8", GooglePlusLogin.SHA1("\u00e9\u00ff"));
    }

    @Test
    public void keyHashIsTheBase64Sha1OfTheCertificate() {
        openLogin();
        boolean logged = false;
        // The key hash is logged under the class's full name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GooglePlusLogin.class.getName())) {
            // The expected Base64 text ends with a newline, so the match needs it too.
            logged |= item.msg.equals("FGXa0SbTK/eqXTuVpcfDMc3/NN8=\n");
        }
        assertTrue(logged);
    }
}
