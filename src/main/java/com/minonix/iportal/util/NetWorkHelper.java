/*
 * Reads connectivity and Wi-Fi state from system services. isNetworkAvailable checks only the
 * active network. Both Wi-Fi getters share wifiInfo and return an empty string rather than null
 * when Wi-Fi data is missing.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetWorkHelper {

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static WifiInfo wifiInfo(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Gets WifiManager through the application context; a null manager yields null, which both
		// callers turn into an empty string.
		return wm == null ? null : wm.getConnectionInfo();
	}

	/**
	 * 当前 Wi-Fi 的 SSID，系统返回的原样（可能带引号），未连 Wi-Fi 时为空串
	 */
	public static String getCurrentWifiName(Context context) {
		WifiInfo info = wifiInfo(context);
		String ssid = info == null ? null : info.getSSID();
		// The system placeholder "<unknown ssid>" is treated the same as no Wi-Fi.
		return ssid == null || ssid.equals("<unknown ssid>") ? "" : ssid;
	}

	/**
	 * Wi-Fi 分到的 IPv4 地址，如 "192.168.1.5"；未连 Wi-Fi 时为空串
	 */
	public static String getWifiIp(Context context) {
		WifiInfo info = wifiInfo(context);
		int ip = info == null ? 0 : info.getIpAddress();
		if (ip == 0) {
			return "";
		}
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}
}
