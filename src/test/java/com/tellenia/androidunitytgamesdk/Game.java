package com.tellenia.androidunitytgamesdk;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.util.Log;

import com.tellenia.androidunitytgamesdk.comm.WiFiCommunication;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plays Unity for the tests: a new game activity, with the bridge's state as a new game finds it. */
final class Game {

    static Activity start() throws Exception {
        MainActivity.wiFiCommunication = null;
        MainActivity.wiFiObjectArrayList = new ArrayList<>();
        MainActivity.isStartWiFiFunction = false;
        MainActivity.isNeedToStopWiFiConnect = false;
        MainActivity.current_Scence = MainActivity.STOP_SCENE;
        MainActivity.location = null;
        MainActivity.pingAddress = "127.0.0.1";
        setStatic(WiFiCommunication.class, "instance", null);
        setStatic(WiFiCommunication.class, "mWifiManager", null);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** An access point as the phone's Wi-Fi scan reports it. */
    static ScanResult accessPoint(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        result.frequency = 2412;
        return result;
    }

    /** The messages the game received, as the UnityPlayer stand-in logs them. */
    static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
