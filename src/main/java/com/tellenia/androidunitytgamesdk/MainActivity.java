/*
 * Static bridge that the Unity game calls for location checks, a network probe, WiFi scanning,
 * dialogs, toasts and Google sign-in. init must run first: it stores the game's activity, which
 * startWiFiFunction and loginByGoogle use, and starts network-provider location updates. WiFi
 * results come back through broadcastReceiverAction_Handler. It refreshes wiFiObjectArrayList and,
 * depending on current_Scence as set by the scene methods, tells a Unity object to fetch the list
 * through getWiFiObjectArrayList. The dialog and toast methods post their work with runOnUiThread
 * on UnityPlayer.currentActivity, so they can be called off the UI thread.
 */
package com.tellenia.androidunitytgamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.tellenia.androidunitytgamesdk.comm.WiFiCommunication;
import com.tellenia.androidunitytgamesdk.object.WiFiObject;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Not an Android activity: instances serve only as the LocationListener handed to
 * requestLocationUpdates; every other member is static.
 */
public class MainActivity implements LocationListener {

    private static String TAG = MainActivity.class.getName();

    private static Context unityContext;
    /**
     * Set by init: the application context and the game's activity. startWiFiFunction and
     * loginByGoogle use unityActivity.
     */
    private static Activity unityActivity;

    /**
     * The only msg.what code broadcastReceiverAction_Handler acts on; it ignores the other codes
     * below.
     */
    public static final int WIFI_MESSAGE = 1;
    public static final int REALTIMEDATABASE_MESSAGE = 2;

    public static final int LOGIN_ICAUTION_SUCCESS_MESSAGE = 3;
    public static final int LOGIN_ICAUTION_FAILED_MESSAGE = 4;

    public static final int STROAGE_ICAUTION_DOWNLOAD_SUCCESS_MESSAGE = 5;
    public static final int STROAGE_ICAUTION_DOWNLOAD_FAILED_MESSAGE = 6;

    public static final int STROAGE_ICAUTION_UPLOAD_SUCCESS_MESSAGE = 7;
    public static final int STROAGE_ICAUTION_UPLOAD_FAILED_MESSAGE = 8;

    /**
     * Decides which Unity receiver gets WiFi updates: one of STOP_SCENE, RADAR_SCENE or
     * SUMMON_SCENE, set by stop_Scene, inRadar_Scene and inSummon_Scene. It starts at STOP_SCENE
     * (0), where updates are only logged.
     */
    public static int current_Scence = 0;

    public static int STOP_SCENE = 0;
    public static int RADAR_SCENE = 1;
    public static int SUMMON_SCENE = 2;

    static LocationManager lms;
    /**
     * Last known fix from the network provider, read once in locationServiceInitial; null if there
     * is none or no location permission was granted.
     */
    static Location location;
    static WiFiCommunication wiFiCommunication;
    static ArrayList<WiFiObject> wiFiObjectArrayList = new ArrayList<>();
    public static boolean isStartWiFiFunction = false;
    static String bestProvider = "";
    /**
     * True when WiFi was reported off before startWiFiFunction opened it, so checkToCloseWiFi
     * switches it off again.
     */
    public static boolean isNeedToStopWiFiConnect = false;
    // The address that networkIsAvailable pings.
    public static String pingAddress = "168.95.1.1";

    /**
     * paramContext must be an Activity; the cast throws ClassCastException for any other Context.
     */
    public static void init(Context paramContext) {
        Log.e(TAG, "+++++++++++   onCreate init +++++++++++");
        unityContext = paramContext.getApplicationContext();
        unityActivity = (Activity) paramContext;
        locationGPS();
    }

    /**
     * If the network location provider is off, asks the user to enable it and opens the location
     * settings screen instead of starting updates. Updates then start only on a later call.
     */
    static void locationGPS() {
        // Get a reference to the LocationManager object.
        LocationManager locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (networkProviderEnabled) {
            locationServiceInitial();
        } else {
            Toast.makeText(UnityPlayer.currentActivity, "請開啟定位服務", Toast.LENGTH_LONG).show();
            UnityPlayer.currentActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));  //開啟設定頁面
        }
    }

    /**
     * Returns 1 if the network location provider is enabled, else 0, as an int for Unity.
     */
    public static int getLocationStatus() {
        // Get a reference to the LocationManager object.
        LocationManager locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (networkProviderEnabled) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Requires fine or coarse location permission; if neither is granted, nothing is requested and
     * location stays as it was. Updates arrive on the main looper with 0 ms and 0 m minimums, so
     * every provider update reaches a new MainActivity listener.
     */
    private static void locationServiceInitial() {
        lms = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);  //取得系統定位服務
        bestProvider = LocationManager.NETWORK_PROVIDER;
        if (ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = lms.getLastKnownLocation(bestProvider);
            lms.requestLocationUpdates(bestProvider, 0, 0, new MainActivity(), Looper.getMainLooper());
        }
    }

    /**
     * Blocking probe: a missing, unavailable or silent network ends in showExit. It runs ping for
     * 4 packets and reads its output until the process closes it, so the caller waits out the
     * whole ping.
     */
    public static void networkIsAvailable() {
        ConnectivityManager connManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();  //取得網路資訊
        if (info != null && info.isConnected()) {  //是否連接
            if (info.isConnected()) {   //網路是否連接
                Log.e(TAG, "info connected");
            } else {
                Log.e(TAG, "info disconnected");
                showExit();
            }
            if (info.isAvailable()) {  //網路是否可使用
                try {
                    Process process = new ProcessBuilder()
                            .command("/system/bin/ping", "-c 4", pingAddress)
                            .redirectErrorStream(true)
                            .start();
                    try {
                        InputStream in = process.getInputStream();
                        OutputStream out = process.getOutputStream();
                        InputStreamReader reader = new InputStreamReader(in, "utf-8");
                        String strPing = "";
                        int i = 0;
                        while ((i = in.read()) != -1) {
                            strPing += (char) i;
                        }
                        out.close();
                        in.close();
                        reader.close();
                        Log.e(TAG, "process strPing ==== " + strPing);
                        // Output containing "ttl" counts as a reply; without it, no packet came
                        // back.
                        if (strPing.indexOf("ttl") >= 0) {

                        } else {
                            Log.e(TAG, "Ping 沒回應2");
                            showExit();
                        }
                    } catch (Exception e) {
                        showExit();
                    } finally {
                        // Kills the ping process even when reading fails.
                        process.destroy();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception--> " + e.getMessage());
                    showExit();
                }
            } else {
                showExit();
            }
        } else {
            Log.e(TAG, "網路 不通");
            showExit();
        }
    }

    @Override
    public void onProviderDisabled(String arg0) {

        // Shown whenever any provider is disabled; the provider name is not checked.
        Toast toast = Toast.makeText(UnityPlayer.currentActivity, "請開啟gps或3G網路", Toast.LENGTH_LONG);

        toast.show();
    }

    @Override
    public void onProviderEnabled(String arg0) {

    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    /**
     * Closes WiFi only when startWiFiFunction found it off; otherwise the WiFi state is left
     * unchanged.
     */
    public static void checkToCloseWiFi() {
        if (isNeedToStopWiFiConnect && wiFiCommunication != null) {
            wiFiCommunication.closeWiFi();
        }
    }

    /**
     * Runs once: later calls do nothing while wiFiCommunication is set. isOpenWiFi is checked
     * after the instance exists but before openWifi, so it reflects the state before this call.
     */
    public static void startWiFiFunction() {
        if (wiFiCommunication == null) {
            Log.e(TAG, "startWiFiFunction Initial");
            wiFiCommunication = WiFiCommunication.getInstance(unityActivity);
            wiFiCommunication.setBroadcastReceiverAction(broadcastReceiverAction_Handler);
            Log.e(TAG, "WiFiCommunication Initial");
            if (isOpenWiFi() == 0) {
                isNeedToStopWiFiConnect = true;
            }
            wiFiCommunication.openWifi();
            isStartWiFiFunction = true;
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that first
     * loads this class.
     */
    static Handler broadcastReceiverAction_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WIFI_MESSAGE: {   //收到 從 廣播 發送來的 message
                    if (wiFiCommunication != null) {
                        // Refreshes the shared list that getWiFiObjectArrayList returns.
                        wiFiObjectArrayList = wiFiCommunication.getWiFiObjectArrayList();
                        Log.e(TAG, "wiFiObjectArrayList size = " + wiFiObjectArrayList.size());
                    }
                    Log.e(TAG, "current_Scence = " + current_Scence);
                    if (current_Scence == RADAR_SCENE) {
                        Log.e(TAG, "Radar - WIFI_MESSAGE");
                        // Unity gets only the scene name; the list itself is read through
                        // getWiFiObjectArrayList.
                        UnityPlayer.UnitySendMessage("Radar", "receiveWiFiObjectArrayList", "RADAR_SCENE");
                    } else if (current_Scence == SUMMON_SCENE) {
                        Log.e(TAG, "SUMMON - WIFI_MESSAGE");
                        UnityPlayer.UnitySendMessage("target", "receiveWiFiObjectArrayList", "SUMMON_SCENE");
                    } else
                        Log.e(TAG, "STOP_SCENE - WIFI_MESSAGE");
                    break;
                }
            }
        }
    };

    /**
     * Non-cancelable dialog whose only button calls exit, so the game cannot continue past it.
     */
    public static void showExit() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                builder.setTitle("網路狀態異常")
                        .setMessage("您目前網路狀態異常或連接的WIFI可能有防火牆的問題，請改連其他網路。")
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        exit();
                                    }
                                });

                builder.show();
            }
        });
    }

    /**
     * Brings up the home screen, then ends the whole process with System.exit(0).
     */
    public static void exit() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UnityPlayer.currentActivity.startActivity(home);
        System.exit(0);
    }

    /**
     * Sends the fixed reply string to objectName.methodName right after showing the dialog, not
     * when OK is pressed; OK only dismisses it.
     */
    public static void Show(String title, String content, final String objectName, final String methodName) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                builder.setTitle(title)
                        .setMessage(content)
                        .setCancelable(false)
                        .setPositiveButton("OK", null);

                builder.show();

                UnityPlayer.UnitySendMessage(objectName, methodName, "回傳的字串");
            }
        });

    }

    /**
     * Requires init first, because unityActivity starts the login activity. The two names travel
     * as extras and name the Unity receiver of the ID token.
     */
    public static void loginByGoogle(String objectName, String methodName) {
        Log.e(TAG, "MainActivity Show google Login");

        Intent intent = new Intent(unityActivity, GooglePlusLogin.class);
        intent.putExtra("objectName", objectName);
        intent.putExtra("methodName", methodName);

        Log.e(TAG, "MainActivity objectName = " + objectName);
        Log.e(TAG, "MainActivity methodName = " + methodName);

        unityActivity.startActivity(intent);
    }

    /**
     * Returns the shared list reference held in this field.
     */
    public static ArrayList<WiFiObject> getWiFiObjectArrayList() {
        Log.e(TAG, "getWiFiObjectArrayList");
        return wiFiObjectArrayList;
    }

    public static void stop_Scene() {
        Log.e(TAG, "in Stop Scene");
        current_Scence = STOP_SCENE;
    }

    public static void inRadar_Scene() {
        Log.e(TAG, "in Radar Scene");
        current_Scence = RADAR_SCENE;
    }

    public static void inSummon_Scene() {
        Log.e(TAG, "in Summon Scene");
        current_Scence = SUMMON_SCENE;
    }


    /**
     * Returns 0 both when WiFi is off and when startWiFiFunction has not yet created
     * wiFiCommunication.
     */
    public static int isOpenWiFi() {
        if (wiFiCommunication != null) {
            if (wiFiCommunication.isOpenWiFi())
                return 1;
            else
                return 0;
        } else
            return 0;
    }

    /**
     * content and isLong are captured by the Runnable, which shows the toast on the UI thread.
     */
    public static void showToast(String content, boolean isLong) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, content, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
