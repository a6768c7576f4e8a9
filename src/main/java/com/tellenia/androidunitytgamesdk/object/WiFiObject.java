/*
 * Copies one scan result into plain fields and derives a signal bar, a hex id without colons and
 * six raw bytes from the BSSID.
 */
package com.tellenia.androidunitytgamesdk.object;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

public class WiFiObject {

	/**
	 * Passed as the bar count to calculateSignalLevel, so signalLevel ranges from 0 to 9.
	 */
	public static final int maxSignalLevel = 10;
	String TAG = WiFiObject.class.getName();
	String SSID = "";
	String BSSID = "";
	int level = 0;
	int signalLevel = 0;
	int frequency = 0;
	String name = "";

	/**
	 * Each colon-separated BSSID part is parsed as hex into one byte of id_bytes, and the parts
	 * are joined into id. Example: 01:23:45:67:89:ab gives id 0123456789ab and bytes 1, 35, 69,
	 * 103, -119, -85.
	 */
	public WiFiObject(ScanResult scanResult, WifiManager wifiManager) {
		SSID = scanResult.SSID;
		BSSID = scanResult.BSSID;
		level = scanResult.level;
		signalLevel = WifiManager.calculateSignalLevel(level, maxSignalLevel);
		frequency = scanResult.frequency;

		// name starts as the SSID and can be replaced through setName.
		name = scanResult.SSID;

		id_bytes = new byte[6];
		String temp = "";

		String[] tempID = BSSID.split(":");
		for (int i = 0; i < tempID.length; i++) {
			id_bytes[i] = (byte) Integer.parseInt(tempID[i], 16);
			temp = temp + tempID[i];
		}

		this.id = temp;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getSSID() {
		return SSID;
	}

	public String getBSSID() {
		return BSSID;
	}

	public int getLevel() {
		return level;
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public int getFrequency() {
		return frequency;
	}

	String id = "";

	public String getId() {
		return id;
	}

	byte[] id_bytes = { 0 };

	public byte[] getId_bytes() {
		return id_bytes;
	}

	boolean log_Status = false;

	public void setLog_Status(boolean log_Status) {
		this.log_Status = log_Status;
	}

	public boolean isLog_Status() {
		return log_Status;
	}
}
