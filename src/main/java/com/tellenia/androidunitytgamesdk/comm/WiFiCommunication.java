/*
 * Keeps one shared controller that switches the Wi-Fi radio on and off, scans for nearby access
 * points on a background timer and keeps the 20 strongest results for the caller. A broadcast
 * receiver registered at construction drives most of the work. When the radio becomes enabled,
 * discovery starts. When the radio goes down, MainActivity's stop flag is set and, while discovery
 * is on, the radio is turned back on. While that flag is set, connection progress events trigger a
 * disconnect. A finished scan rebuilds the result list and posts WIFI_MESSAGE to the handler given
 * through setBroadcastReceiverAction. The receiver, the discovery thread and callers share the
 * same fields.
 */
package com.tellenia.androidunitytgamesdk.comm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tellenia.androidunitytgamesdk.MainActivity;
import com.tellenia.androidunitytgamesdk.object.WiFiObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WiFiCommunication {

	static WiFiCommunication instance = null;
	private static WifiManager mWifiManager = null;
	static Activity activity = null;
	public static boolean isNeedtoStopConnect = false;
	static boolean isFirstTime = true;
	private String TAG = WiFiCommunication.class.getName();

	/**
	 * The receiver is registered before mWifiManager is fetched. The scan-result and state-change
	 * paths fetch the manager themselves when it is still null.
	 */
	WiFiCommunication(Activity activity) {

		WiFiCommunication.activity = activity;
		registerWIFI();
		mWifiManager = (WifiManager) activity.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
				

		
	}

	/**
	 * Only the first call's activity is used. Later calls return the existing instance, ignore
	 * their argument and leave the receiver registered on that first activity.
	 */
	public static WiFiCommunication getInstance(Activity activity) {

		if (instance == null)
			instance = new WiFiCommunication(activity);
		return instance;
	}

	
	
	/**
	 * Repeats disconnect every 250 ms until the manager accepts the request, blocking the calling
	 * thread meanwhile. With no manager it does nothing.
	 */
	public void disconnectWiFi()
	{
		if (mWifiManager != null) {
			
			try {
					while (!mWifiManager.disconnect()) {
						
						try {
							Thread.sleep(250);
						} catch (Exception e) {

						}
					}

			} catch (Exception e) {
			}
		}
	}
	
	
	
	/**
	 * Blocks until the radio reports enabled, re-requesting every 250 ms, or until the phone
	 * refuses the request. Requires mWifiManager to be set.
	 */
	public boolean openWifi() {
		
		Log.e(TAG, "mWifiManager isWifiEnabled = "+mWifiManager.isWifiEnabled());
		while (!mWifiManager.isWifiEnabled()) {
			Log.e(TAG, "try to setWifiEnabled");
			if (!mWifiManager.setWifiEnabled(true)) {
				break;
			}
			
			try {
				Thread.sleep(250);
			}catch (Exception e) {

			}
		}
		
		return mWifiManager.isWifiEnabled();
	}

	public void closeWiFi() {

		if (mWifiManager != null) {
			// Stopped first, so that checkState leaves Wi-Fi off.
			stopDiscovery();
			mWifiManager.setWifiEnabled(false);
		}

	}

	/**
	 * Reports the radio state only, not whether discovery is running (isOpen).
	 */
	public boolean isOpenWiFi() {

		return mWifiManager.isWifiEnabled();
	}

	private void registerWIFI() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		activity.registerReceiver(mWifiConnectReceiver, intentFilter);
	}

	/**
	 * Supplicant-state and network-state events both end in changeState, so a connection attempt
	 * is caught through either route.
	 */
	private final BroadcastReceiver mWifiConnectReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				if (mWifiManager == null) {
					mWifiManager = (WifiManager) activity
							.getApplicationContext().getSystemService(
									Context.WIFI_SERVICE);
				}

				// The list is rebuilt in place, so callers holding the list from
				// getWiFiObjectArrayList see it cleared and refilled.
				scanResultsList = mWifiManager.getScanResults();
				sort_Visible_WiFiObject(scanResultsList, mWifiManager);
				Log.e(TAG, "=== SCAN_RESULTS_AVAILABLE_ACTION ===");
				// Without a handler the list is still updated, but nobody is notified.
				if (missionHandler != null) {
					Message msg = new Message();
					msg.what = MainActivity.WIFI_MESSAGE;
					missionHandler.sendMessage(msg);
				} else {
					Log.e(TAG, "WiFi CommunicationmissionHandler is null");
				}
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

				// A missing extra yields WIFI_STATE_UNKNOWN, which checkState ignores.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				Log.e(TAG, "+++++++-----------wifiStateReceiver------+++++++");

				checkState(state);
			} else if (action
					.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

				DetailedState _status = WifiInfo.getDetailedStateOf((SupplicantState) intent
						.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));

				changeState(_status);
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

				final NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				DetailedState _status = networkInfo.getDetailedState();

				changeState(_status);
			}
		}
	};

	/**
	 * Only ENABLED, DISABLING and DISABLED act. When mWifiManager is still null, the disabling
	 * branches only fetch it and do not re-enable the radio on that event. Nothing in this class
	 * clears MainActivity.isNeedToStopWiFiConnect, so turning Wi-Fi back on does not lift it.
	 */
	public void checkState(int state) {
		if (state == WifiManager.WIFI_STATE_ENABLING) {

		} else if (state == WifiManager.WIFI_STATE_ENABLED) {

			startDiscovery();

		} else if (state == WifiManager.WIFI_STATE_DISABLING) {
			// Raised whenever Wi-Fi goes down, so changeState drops any connection attempt that
			// follows. While discovery runs, Wi-Fi is turned back on.
			MainActivity.isNeedToStopWiFiConnect = true;
			if (mWifiManager == null) {
				mWifiManager = (WifiManager) activity
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
			}else if (isOpen)
			{
				mWifiManager.setWifiEnabled(true);
			}
			


		} else if (state == WifiManager.WIFI_STATE_DISABLED) {
			MainActivity.isNeedToStopWiFiConnect = true;
			if (mWifiManager == null) {
				mWifiManager = (WifiManager) activity
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
			}else if (isOpen)
			{
				mWifiManager.setWifiEnabled(true);
			}
			
		} else {


		}
	}

	/**
	 * Acts only on CONNECTING and CONNECTED. While the stop flag is set, each such event calls
	 * disconnect, so no connection is kept. Every other state is ignored.
	 */
	private void changeState(DetailedState _status) {

		if (_status == DetailedState.SCANNING) {
		} else if (_status == DetailedState.CONNECTING) {


			if (MainActivity.isNeedToStopWiFiConnect) {
				mWifiManager.disconnect();
			}


		} else if (_status == DetailedState.OBTAINING_IPADDR) {
		} else if (_status == DetailedState.CONNECTED) {
			if (MainActivity.isNeedToStopWiFiConnect) {
				Log.e(TAG, "CONNECTED isNeedToStopWiFiConnect");

				mWifiManager.disconnect();
			}
		} else if (_status == DetailedState.DISCONNECTING) {
		} else if (_status == DetailedState.DISCONNECTED) {
		} else if (_status == DetailedState.FAILED) {
		}
	}

	List<ScanResult> scanResultsList = null;
	ArrayList<WiFiObject> wiFiObjectArrayList = new ArrayList<WiFiObject>();
	ArrayList<WiFiObject> wiFiObjectArrayListTEMP = new ArrayList<WiFiObject>();

	/**
	 * Wraps every scan result, sorts by raw level in descending order (strongest first) and keeps
	 * at most 20. Example: levels -70, -40, -55 sort to -40, -55, -70. From 25 results the 20
	 * strongest are kept; from 3 results all 3 are kept.
	 */
	public void sort_Visible_WiFiObject(List<ScanResult> list,
			WifiManager wifiManager) {

		wiFiObjectArrayList.clear();
		wiFiObjectArrayListTEMP.clear();

		ScanResult origin_ScanResult;

		for (int origin_index = 0; origin_index < list.size(); origin_index++) {
			origin_ScanResult = list.get(origin_index);

			WiFiObject wiFiObject = new WiFiObject(origin_ScanResult, wifiManager);

			wiFiObjectArrayListTEMP.add(wiFiObject);
		}

		Collections.sort(wiFiObjectArrayListTEMP, new Comparator<WiFiObject>() {

			@Override
			public int compare(WiFiObject WiFiObject1, WiFiObject WiFiObject2) {
				if (WiFiObject1.getLevel() < WiFiObject2.getLevel()) {
					return 1;
				} else if (WiFiObject1.getLevel() > WiFiObject2.getLevel()) {
					return -1;
				} else
					return 0;
			}

		});

		int max_size = 20;
		if (wiFiObjectArrayListTEMP.size() < max_size)
			max_size = wiFiObjectArrayListTEMP.size();

		for (int index = 0; index < max_size; index++) {
			wiFiObjectArrayList.add(wiFiObjectArrayListTEMP.get(index));

		}

		wiFiObjectArrayListTEMP.clear();

	}

	/**
	 * Read on every round of the discovery loop, so setDiscovery changes a running loop's wait
	 * from its next sleep.
	 */
	int doDiscoveryInterval = 15;

	boolean wifiState = false;
	String sourceMac = "0000111122223333";
	Handler missionHandler = null;

	/**
	 * Discovery on/off flag shared by startDiscovery, stopDiscovery, the discovery thread and
	 * checkState, which re-enables Wi-Fi while it is true.
	 */
	boolean isOpen = false;
	Thread discoveryThread = null;

	/**
	 * Interval is in seconds, so 15 sleeps 15000 ms between scans. An interval of 0 or less does
	 * one scan and no thread. A discovery thread that is still alive carries on, and no other starts.
	 */
	void startDiscovery() {
		isOpen = true;

		if (doDiscoveryInterval > 0) {
			if (discoveryThread != null && discoveryThread.isAlive()) {
				return;
			}
			discoveryThread = new Thread() {
				@Override
				public void run() {
					// Checked once per round. After stopDiscovery, the thread ends only when its
					// current sleep finishes, up to one interval later.
					while (isOpen) {
						doDiscovery();

						try {
							// Results do not come back here. They arrive through
							// SCAN_RESULTS_AVAILABLE_ACTION, which rebuilds the list and sends
							// WIFI_MESSAGE.
							sleep(doDiscoveryInterval * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
			discoveryThread.start();
		} else {
			doDiscovery();
		}
	}

	/**
	 * Only clears the flag. It neither interrupts the thread nor disables Wi-Fi.
	 */
	public void stopDiscovery() {
		isOpen = false;
	}

	/**
	 * Scans only when MainActivity.current_Scence is above 0, a manager exists and the radio is
	 * on. In any other case the round passes without a scan.
	 */
	public void doDiscovery() {
		if (MainActivity.current_Scence > 0) {
			if (mWifiManager != null) {
				
				if (mWifiManager.isWifiEnabled()) {
					
					mWifiManager.startScan();
					
				} else {

					Log.e(TAG, "mWifiManager disable");





				}
			} else {
				// This round fetches a manager but skips the scan, and the next round uses it. The
				// toast appears only while MainActivity.isStartWiFiFunction is set.
				Log.e(TAG, "mWifiManager is null");

				mWifiManager = (WifiManager) activity.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);

				if (MainActivity.isStartWiFiFunction) {
					showToast("暫時無法取得鄰近資訊", true);
				}

			}

		}

	}

	public ArrayList<WiFiObject> getWiFiObjectArrayList() {
		return wiFiObjectArrayList;
	}

	public void setDiscovery(int interval) {
		doDiscoveryInterval = interval;
	}

	public void setBroadcastReceiverAction(Handler missionHandler) {
		this.missionHandler = missionHandler;
	}

	/**
	 * Toasts must be shown from the UI thread, so the call is posted there. It relies on the
	 * static activity stored by the first getInstance call.
	 */
	public static void showToast(final String content, final boolean isLong) {

		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, content, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}
}
