/*
 * Checks the parts of MainActivity that do not touch Wi-Fi, each on a fresh game activity from
 * Game.start. It covers what init does with location for a given permission and provider state,
 * and how getLocationStatus follows the network provider. It also checks which probe outcomes make
 * networkIsAvailable open the exit dialog, and the dialog and toast helpers. A temporary security
 * manager catches the process exit that the exit dialog triggers. Each location test sets provider
 * and permission before calling init, which reads them when called.
 */
package com.tellenia.androidunitytgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

/** Location, the network probe, and the dialogs and toasts of the bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private Activity game;
    private LocationManager locationManager;
    /**
     * Compared by identity in the first test, so init has to keep the very Location object the
     * manager hands back.
     */
    private final Location lastKnown = new Location(LocationManager.NETWORK_PROVIDER);

    @Before
    public void setUp() throws Exception {
        // MainActivity keeps its state in static fields, so each test starts from the values
        // Game.start puts back.
        game = Game.start();
        locationManager = game.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lastKnown);
    }

    private void networkProvider(boolean on) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        // Idling the main looper delivers the provider change to any listener that init
        // registered; without it the toast in providerTurnedOffTellsThePlayer would not show yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initWithPermissionReadsTheLocationAndListens() {
        // Coarse permission alone is enough for init to read the last known location and register
        // itself for updates.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        networkProvider(true);
        MainActivity.init(game);
        assertSame(lastKnown, MainActivity.location);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).get(0) instanceof MainActivity);
    }

    @Test
    public void initWithoutPermissionLeavesTheLocation() {
        // Both location permissions are denied, so neither fine nor coarse access lets init read
        // or listen.
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        networkProvider(true);
        MainActivity.init(game);
        assertNull(MainActivity.location);
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void initWithTheProviderOffOpensTheLocationSettings() {
        // No permission is granted here; with the provider off, init tells the player and opens
        // the system location settings instead of reading anything.
        networkProvider(false);
        MainActivity.init(game);
        assertEquals("請開啟定位服務", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void locationStatusFollowsTheNetworkProvider() {
        networkProvider(true);
        // The status is 1 while the network provider is on and 0 once it is off, read again on
        // each call.
        assertEquals(1, MainActivity.getLocationStatus());
        networkProvider(false);
        assertEquals(0, MainActivity.getLocationStatus());
    }

    @Test
    public void providerTurnedOffTellsThePlayer() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        networkProvider(true);
        MainActivity.init(game);
        // The listener that init registered receives this change and shows a toast to the player.
        networkProvider(false);
        assertEquals("請開啟gps或3G網路", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPingReplyKeepsTheGameGoing() {
        MainActivity.networkIsAvailable();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void everyProbeFailureShowsTheExitDialog() {
        ConnectivityManager connectivity = game.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();

        // Five failures in turn: a blank address, no address, an active network reported
        // unavailable, no active network, and a disconnected Wi-Fi network.
        MainActivity.pingAddress = "";   // ping runs but gets no reply
        assertShowsExit();
        MainActivity.pingAddress = null; // ping cannot run
        assertShowsExit();
        // The loopback address is restored so the remaining three cases fail on connectivity only,
        // not on the ping.
        MainActivity.pingAddress = "127.0.0.1";
        shadowOf(connected).setAvailableStatus(false);
        assertShowsExit();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertShowsExit();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertShowsExit();
    }

    private void assertShowsExit() {
        // Resetting first makes sure the checked title belongs to the dialog this call opened, not
        // one left from an earlier case.
        ShadowDialog.reset();
        MainActivity.networkIsAvailable();
        assertEquals("網路狀態異常", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Turns the process's end into an exception that carries its status. */
    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void exitDialogOkShowsHomeAndEndsTheProcess() {
        MainActivity.showExit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The exit dialog cannot be dismissed with back or a tap outside it.
        assertFalse(shadowOf(dialog).isCancelable());
        // Every other permission check passes, so only the call to exit turns into an exception.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        Integer status = null;
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The exit may come from work the click posts to the main looper, so the looper also
            // runs inside the try.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exit exit) {
            status = exit.status;
        } finally {
            // Removing the manager in finally lets later tests and the runner end the JVM normally
            // whichever way the try ended.
            System.setSecurityManager(null);
        }
        // Status stays null if exit was never called, so this fails both when there is no exit and
        // when the status is not zero.
        assertEquals(Integer.valueOf(0), status);
        // The home screen was started before exit, because the exception ended the click handler
        // at System.exit.
        Intent home = shadowOf(game).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.ACTION_MAIN, home.getAction());
    }

    @Test
    public void showOpensTheDialogAndAnswersTheGame() {
        // The arguments are the title, the message, the game object and the method to call on it.
        MainActivity.Show("Title", "Content", "Canvas", "OnShow");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Content", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Showing the dialog sends a call to the named game object's method with a fixed reply
        // string.
        assertTrue(Game.messages().contains("UnitySendMessage Canvas.OnShow(回傳的字串)"));
    }

    @Test
    public void showToastFromAnyThreadIsLongOrShort() throws Exception {
        // Called off the main thread, the toast shows only once the main looper runs, hence the
        // join and then the idle.
        Thread thread = new Thread(() -> MainActivity.showToast("long", true));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Called from the test's own main thread, the short toast shows without idling.
        MainActivity.showToast("short", false);
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
