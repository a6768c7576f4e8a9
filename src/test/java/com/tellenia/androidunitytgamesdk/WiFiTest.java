/*
 * Tests the Wi-Fi side of MainActivity and WiFiCommunication through the broadcasts the phone
 * would send. It uses a WifiManager shadow that counts disconnects and can refuse to turn on. Each
 * test starts Wi-Fi through startWiFiFunction, with either a discovery thread or setDiscovery(0),
 * then sends state, scan and network broadcasts and idles the main looper so the receivers run.
 * Scan results go to a game object chosen by the current scene and are read back through
 * Game.messages or getWiFiObjectArrayList. setUp clears the shadow's static counters, and tearDown
 * stops any discovery thread so it cannot send messages into the next test.
 */
package com.tellenia.androidunitytgamesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.tellenia.androidunitytgamesdk.comm.WiFiCommunication;
import com.tellenia.androidunitytgamesdk.object.WiFiObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Wi-Fi half of the bridge: WiFiCommunication as MainActivity starts it, and the relay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WiFiTest.PhoneWifi.class)
public class WiFiTest {

    /** The phone's Wi-Fi radio, which drops a link when asked, and may refuse to turn on. */
    @Implements(WifiManager.class)
    public static class PhoneWifi extends ShadowWifiManager {
        /**
         * Shared across tests, so setUp puts both back to zero and false.
         */
        static int disconnects;
        static boolean refuses;

        @Implementation
        protected boolean setWifiEnabled(boolean enabled) {
            // While refusing, the super call is skipped, so the call returns false and the radio
            // state does not change.
            return !refuses && super.setWifiEnabled(enabled);
        }

        @Implementation
        protected boolean disconnect() {
            // Counts each drop and reports success without changing any link state.
            disconnects++;
            return true;
        }
    }

    private Activity game;
    private WifiManager wifiManager;

    @Before
    public void setUp() throws Exception {
        game = Game.start();
        wifiManager = (WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        PhoneWifi.disconnects = 0;
        PhoneWifi.refuses = false;
        // init runs after the counters are reset, as the game calls it before any Wi-Fi call.
        MainActivity.init(game);
    }

    @After
    public void tearDown() {
        if (MainActivity.wiFiCommunication != null) {
            // Otherwise a discovery thread started by a test keeps scanning, and its messages
            // would land in later tests.
            MainActivity.wiFiCommunication.stopDiscovery();
        }
    }

    private void cafeAround() {
        shadowOf(wifiManager).setScanResults(Arrays.asList(Game.accessPoint("Cafe", "aa:bb:cc:dd:ee:ff", -50)));
    }

    private void phoneSends(Intent intent) {
        game.sendBroadcast(intent);
        // The bridge's receivers run on the main looper, so idling delivers the broadcast before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wifiState(int state) {
        phoneSends(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    private void scanResults() {
        phoneSends(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void networkState(NetworkInfo.DetailedState state) {
        // Only the detailed state varies between calls; the coarse state passed here is the same
        // every time.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING);
        phoneSends(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /** Starts Wi-Fi as the game does, with scans on request only. */
    private WiFiCommunication startWithoutThread() {
        MainActivity.startWiFiFunction();
        MainActivity.wiFiCommunication.setDiscovery(0);
        return MainActivity.wiFiCommunication;
    }

    /** Lets the main looper run until the game has received count messages, for at most millis. */
    private boolean gameReceives(int count, long millis) throws InterruptedException {
        // The looper is idled at least once even when millis is 0, because the time check comes
        // after the body.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (Game.messages().size() >= count) {
                return true;
            }
            // The sleep gives a discovery thread time to scan and post its message between idles.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void startWiFiFunctionTurnsWiFiOnOnceAndScansWhenEnabled() throws Exception {
        cafeAround();
        // Off at the start, so the bridge has to turn it on and remember that it did.
        wifiManager.setWifiEnabled(false);
        MainActivity.inRadar_Scene();
        MainActivity.startWiFiFunction();
        WiFiCommunication started = MainActivity.wiFiCommunication;
        assertTrue(wifiManager.isWifiEnabled());
        assertTrue(MainActivity.isNeedToStopWiFiConnect);
        // A second call keeps the same WiFiCommunication instead of starting another.
        MainActivity.startWiFiFunction();
        assertSame(started, MainActivity.wiFiCommunication);

        wifiState(WifiManager.WIFI_STATE_ENABLED);
        // The enabled report starts discovery in the radar scene, and the result reaches the Radar
        // object within five seconds.
        assertTrue(gameReceives(1, 5000));
        assertEquals("UnitySendMessage Radar.receiveWiFiObjectArrayList(RADAR_SCENE)", Game.messages().get(0));
    }

    @Test
    public void startWiFiFunctionReturnsWhenThePhoneRefusesToTurnWiFiOn() throws Exception {
        wifiManager.setWifiEnabled(false);
        PhoneWifi.refuses = true;
        // Runs on its own daemon thread so that a wait for Wi-Fi that never ends cannot hang the
        // test or keep the JVM running; join waits at most five seconds.
        Thread unity = new Thread(MainActivity::startWiFiFunction);
        unity.setDaemon(true);
        unity.start();
        unity.join(5000);
        assertFalse(unity.isAlive());
        // Wi-Fi stayed off, so isOpenWiFi is 0.
        assertEquals(0, MainActivity.isOpenWiFi());
    }

    @Test
    public void scanResultsGoToTheGameObjectOfTheScene() {
        cafeAround();
        startWithoutThread();
        MainActivity.inRadar_Scene();
        scanResults();
        MainActivity.inSummon_Scene();
        scanResults();
        MainActivity.stop_Scene();
        scanResults();
        // Three scans give two messages: radar to Radar, summon to target, and nothing from the
        // stop scene.
        assertEquals(Arrays.asList(
                "UnitySendMessage Radar.receiveWiFiObjectArrayList(RADAR_SCENE)",
                "UnitySendMessage target.receiveWiFiObjectArrayList(SUMMON_SCENE)"), Game.messages());
    }

    @Test
    public void theGameReadsTheTwentyStrongestStrongestFirst() {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            // Levels cycle by i mod 5 through -90, -80, -70, -60 and -50, e.g. AP4 is at -50 and
            // AP0 at -90, so each level has five access points.
            results.add(Game.accessPoint("AP" + i, String.format("00:00:00:00:00:%02x", i), -90 + (i % 5) * 10));
        }
        shadowOf(wifiManager).setScanResults(results);
        startWithoutThread();
        scanResults();
        List<String> names = new ArrayList<>();
        for (WiFiObject wiFiObject : MainActivity.getWiFiObjectArrayList()) {
            names.add(wiFiObject.getName());
        }
        // The five at -50 come first, then each weaker level down to -80; the five at -90 (AP0,
        // AP5, AP10, AP15, AP20) fall outside the twenty, and within a level the scan order is
        // kept.
        assertEquals(Arrays.asList("AP4", "AP9", "AP14", "AP19", "AP24", "AP3", "AP8", "AP13", "AP18", "AP23",
                "AP2", "AP7", "AP12", "AP17", "AP22", "AP1", "AP6", "AP11", "AP16", "AP21"), names);
    }

    @Test
    public void anAccessPointCarriesItsScanResultAndId() {
        shadowOf(wifiManager).setScanResults(Arrays.asList(Game.accessPoint("Cafe", "aa:bb:cc:0d:ee:ff", -55)));
        startWithoutThread();
        scanResults();
        WiFiObject cafe = MainActivity.getWiFiObjectArrayList().get(0);
        assertEquals("Cafe", cafe.getSSID());
        assertEquals("aa:bb:cc:0d:ee:ff", cafe.getBSSID());
        assertEquals(-55, cafe.getLevel());
        assertEquals(2412, cafe.getFrequency());
        assertEquals(9, cafe.getSignalLevel()); // the top of 10 levels, on a phone that gives full strength
        // The id is the BSSID without colons, and the bytes are its six pairs as signed bytes,
        // e.g. aa is 170, which reads as -86.
        assertEquals("aabbcc0deeff", cafe.getId());
        assertArrayEquals(new byte[]{-86, -69, -52, 13, -18, -1}, cafe.getId_bytes());
        assertEquals("Cafe", cafe.getName());
        cafe.setName("Boss");
        assertEquals("Boss", cafe.getName());
    }

    @Test
    public void isOpenWiFiIsOneOnlyOnceStartedAndOn() {
        // 1 needs both a started WiFiCommunication and the radio on, and turning the radio off
        // brings it back to 0.
        assertEquals(0, MainActivity.isOpenWiFi());
        startWithoutThread();
        assertEquals(1, MainActivity.isOpenWiFi());
        wifiManager.setWifiEnabled(false);
        assertEquals(0, MainActivity.isOpenWiFi());
    }

    @Test
    public void checkToCloseWiFiTurnsOffOnlyWhatTheBridgeTurnedOn() throws Exception {
        wifiManager.setWifiEnabled(false);
        startWithoutThread();
        // The bridge turned Wi-Fi on here, so checkToCloseWiFi has something to turn off.
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(wifiManager.isWifiEnabled());
        MainActivity.checkToCloseWiFi();
        // After checkToCloseWiFi, the disabling reports must not turn Wi-Fi back on, unlike in the
        // next test.
        wifiState(WifiManager.WIFI_STATE_DISABLING);
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertFalse(wifiManager.isWifiEnabled());

        // Resets the bridge's state so the second half starts with no record of having turned
        // Wi-Fi on.
        Game.start();
        wifiManager.setWifiEnabled(true);
        startWithoutThread();
        MainActivity.checkToCloseWiFi();
        // Wi-Fi was already on when the bridge started, so checkToCloseWiFi leaves it on.
        assertTrue(wifiManager.isWifiEnabled());
    }

    @Test
    public void wiFiGoingOffIsTurnedBackOnAndLinksAreDropped() {
        startWithoutThread();
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        networkState(NetworkInfo.DetailedState.CONNECTED);
        // The first connected report drops nothing.
        assertEquals(0, PhoneWifi.disconnects);

        for (int state : new int[]{WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_DISABLED}) {
            // Cleared each round so the assertion shows that this state report set it again.
            MainActivity.isNeedToStopWiFiConnect = false;
            wifiManager.setWifiEnabled(false);
            // Both DISABLING and DISABLED make the bridge turn Wi-Fi back on and mark links to be
            // dropped.
            wifiState(state);
            assertTrue(wifiManager.isWifiEnabled());
            assertTrue(MainActivity.isNeedToStopWiFiConnect);
        }
        // With the mark set, connecting and connected reports each cause one disconnect, and a
        // disconnected report causes none.
        networkState(NetworkInfo.DetailedState.CONNECTING);
        assertEquals(1, PhoneWifi.disconnects);
        networkState(NetworkInfo.DetailedState.CONNECTED);
        assertEquals(2, PhoneWifi.disconnects);
        networkState(NetworkInfo.DetailedState.DISCONNECTED);
        assertEquals(2, PhoneWifi.disconnects);
    }

    @Test
    public void disconnectWiFiDropsTheLink() {
        // disconnectWiFi drops the link directly, without any broadcast.
        startWithoutThread().disconnectWiFi();
        assertEquals(1, PhoneWifi.disconnects);
    }

    @Test
    public void discoveryScansEachIntervalUntilStopped() throws Exception {
        cafeAround();
        MainActivity.inRadar_Scene();
        MainActivity.startWiFiFunction();
        // With an interval of 1, the second message does not come within half a second but does
        // come within three seconds.
        MainActivity.wiFiCommunication.setDiscovery(1);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        wifiState(WifiManager.WIFI_STATE_ENABLED); // one discovery, however often Wi-Fi reports enabled
        assertTrue(gameReceives(1, 5000));
        assertFalse(gameReceives(2, 500));
        assertTrue(gameReceives(2, 3000));
        MainActivity.wiFiCommunication.stopDiscovery();
        Thread.sleep(1500); // the thread ends after at most one more scan and interval
        shadowOf(Looper.getMainLooper()).idle();
        // The count is taken after the sleep, so a message from the thread's last scan is already
        // included and no further one may follow.
        assertFalse(gameReceives(Game.messages().size() + 1, 1500));
    }

    @Test
    public void intervalZeroScansOnceWithoutThreadAndStopSceneNever() throws Exception {
        cafeAround();
        startWithoutThread();
        // The scene is still STOP_SCENE from Game.start when this enabled report arrives.
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(MainActivity.getWiFiObjectArrayList().isEmpty()); // no scan, so no results

        MainActivity.inSummon_Scene();
        // In the summon scene the enabled report brings one scan and one message to target.
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertTrue(Game.messages().contains("UnitySendMessage target.receiveWiFiObjectArrayList(SUMMON_SCENE)"));
        // With interval 0 no thread repeats the scan, so a second message never comes.
        assertFalse(gameReceives(2, 1500));
    }

    @Test
    public void doDiscoveryWithoutManagerTellsThePlayer() throws Exception {
        WiFiCommunication wiFiCommunication = startWithoutThread();
        // Clears the shared WifiManager by reflection after start, so doDiscovery finds no
        // manager.
        Game.setStatic(WiFiCommunication.class, "mWifiManager", null);
        MainActivity.inRadar_Scene();
        wiFiCommunication.doDiscovery();
        // Idling lets a toast posted to the main looper show before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("暫時無法取得鄰近資訊", ShadowToast.getTextOfLatestToast());
    }
}
