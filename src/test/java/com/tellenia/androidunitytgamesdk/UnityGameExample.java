/*
 * Drives the plug-in through a whole play session as a Unity game's scripts would call it. The
 * phone has location on, a signed package, and Wi-Fi off with three access points in range. Each
 * game() call first runs the main looper and prints any toasts and dialogs that appeared, then
 * prints the call's name, so the output reads as a timeline. Between calls the test sends the
 * broadcasts the radio would send: Wi-Fi turning on, scans finishing, Wi-Fi turning off. It ends
 * by printing isOpenWiFi after checkToCloseWiFi.
 */
package com.tellenia.androidunitytgamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tellenia.androidunitytgamesdk.object.WiFiObject;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The start: plays a Unity game's part for the plug-in while Robolectric plays the phone, and
 * prints what the game receives. It asserts nothing; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    private final Application phone = RuntimeEnvironment.getApplication();
    /**
     * Counts of toasts and dialogs already printed, so each is printed once across calls.
     */
    private int toasts, dialogs;

    /** Lets the main looper run, then prints the toasts and dialogs that showed. */
    private void runLooper() {
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest toast text is printed, so when several toasts show between checks only
        // the last one appears.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            // The cast requires each shown dialog to be an AlertDialog.
            AlertDialog dialog = (AlertDialog) shown.get(dialogs);
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }

    private void game(String call) {
        // Running the looper before printing puts any output from the previous call ahead of this
        // call's label.
        runLooper();
        System.out.println("[game] " + call);
    }

    private void scan() {
        // Sent as the phone does when a scan finishes; where the bridge sends the results depends
        // on the current scene.
        phone.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        runLooper();
    }

    @Test
    public void play() {
        // Logs go to standard output, including the messages the game receives under the Unity
        // tag.
        ShadowLog.stream = System.out;

        // The phone: location on with a last fix, the package signed, Wi-Fi off with access points around.
        shadowOf(phone).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = phone.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.0330);
        fix.setLongitude(121.5654);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        shadowOf(phone.getPackageManager()).getInternalMutablePackageInfo(phone.getPackageName()).signatures =
                new Signature[]{new Signature("cafebabe")};
        WifiManager wifiManager = (WifiManager) phone.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, so startWiFiFunction has to turn it on, and checkToCloseWiFi then
        // turns it off at the end.
        wifiManager.setWifiEnabled(false);
        // Three access points at -72, -48 and -61 dBm, so the printed list comes out strongest
        // first: Cafe, Office, Lobby.
        shadowOf(wifiManager).setScanResults(Arrays.asList(Game.accessPoint("Lobby", "12:34:56:78:9a:bc", -72),
                Game.accessPoint("Cafe", "aa:bb:cc:dd:ee:ff", -48), Game.accessPoint("Office", "00:11:22:33:44:55", -61)));

        // Unity: the game's activity, then the calls of its scripts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Loopback answers the ping, so networkIsAvailable opens no dialog.
        MainActivity.pingAddress = "127.0.0.1";

        game("init");
        MainActivity.init(activity);
        game("getLocationStatus = " + MainActivity.getLocationStatus());
        game("startWiFiFunction");
        MainActivity.startWiFiFunction();
        // Sticky, as the system sends Wi-Fi state, so a receiver registered afterwards still gets
        // the latest state.
        phone.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        game("isOpenWiFi = " + MainActivity.isOpenWiFi());
        game("inRadar_Scene, and the phone scans");
        MainActivity.inRadar_Scene();
        scan();
        game("getWiFiObjectArrayList");
        // The list read here is the one the radar-scene scan produced.
        for (WiFiObject accessPoint : MainActivity.getWiFiObjectArrayList()) {
            System.out.println("  " + accessPoint.getSSID() + " " + accessPoint.getBSSID() + " level " + accessPoint.getLevel()
                    + " signal " + accessPoint.getSignalLevel() + " id " + accessPoint.getId());
        }
        game("inSummon_Scene, and the phone scans");
        MainActivity.inSummon_Scene();
        scan();
        game("stop_Scene, and the phone scans");
        // In the stop scene the scan results go to no game object.
        MainActivity.stop_Scene();
        scan();
        game("networkIsAvailable, pinging " + MainActivity.pingAddress);
        MainActivity.networkIsAvailable();
        game("Show");
        MainActivity.Show("公告", "歡迎來到遊戲", "Canvas", "OnShowClosed");
        game("showToast");
        MainActivity.showToast("準備開始", false);
        game("loginByGoogle, and the player signs in");
        MainActivity.loginByGoogle("LoginManager", "OnGoogleLogin");
        // Builds the login screen from the intent that loginByGoogle started on the game activity.
        GooglePlusLogin login = Robolectric.buildActivity(GooglePlusLogin.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The sign-in answers with both an e-mail and an ID token, so the game receives the token.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("email", "player@example.com").putExtra("idToken", "example-id-token"));
        game("checkToCloseWiFi");
        MainActivity.checkToCloseWiFi();
        // Reports Wi-Fi off after checkToCloseWiFi turned it off, so the last isOpenWiFi prints 0.
        phone.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // Prints anything the state change caused before the final call is labelled.
        runLooper();
        game("isOpenWiFi = " + MainActivity.isOpenWiFi());
    }
}
