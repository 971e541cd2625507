/*
 * Classifies the active connection as a short label and reads the Wi-Fi name without quotes.
 * getWifiName asks NetWorkHelper for the SSID only after confirming that the active network is
 * Wi-Fi.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkUtil {

	/**
	 * 当前网络类型：WIFI、2G、3G、4G，无连接时为“无网络”
	 */
	public static String getCurrentNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "无网络";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "WIFI";
		}
		// Other connection types, such as Ethernet, return the system's type name unchanged.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return info.getTypeName();
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		// Any mobile subtype not listed above, including unknown ones, counts as 3G.
		default:
			return "3G";
		}
	}

	/**
	 * 当前连接的 Wi-Fi 名称（去掉引号），不在 Wi-Fi 下时为空串
	 */
	public static String getWifiName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
			return "";
		}
		String ssid = NetWorkHelper.getCurrentWifiName(context);
		// Readable names arrive wrapped in double quotes, which are removed here. Requiring a
		// length above 1 keeps a lone quote character from passing both checks and then failing in
		// substring(1, 0).
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
