/*
 * Picks the most recent last-known fix across all enabled location providers and serialises it to
 * a JSON string; the string is an empty object when no fix exists.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取设备最近一次已知的位置
 */
public class PositionUtil {
	private final Context ctx;

	public PositionUtil(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * 各定位方式中最新的一次位置，JSON：latitude、longitude、accuracy（米）、time（毫秒）、provider；
	 * 没有位置时为 "{}"
	 */
	public String getLocationStr() {
		JSONObject obj = new JSONObject();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		if (lm != null) {
			// Only enabled providers are queried, and the newest fix by time wins even if an older
			// one was more accurate.
			for (String provider : lm.getProviders(true)) {
				try {
					Location loc = lm.getLastKnownLocation(provider);
					if (loc != null && (best == null || loc.getTime() > best.getTime())) {
						best = loc;
					}
				} catch (SecurityException e) {
					// 没有定位权限时跳过
				}
			}
		}
		if (best != null) {
			try {
				obj.put("latitude", best.getLatitude());
				obj.put("longitude", best.getLongitude());
				obj.put("accuracy", best.getAccuracy());
				obj.put("time", best.getTime());
				obj.put("provider", best.getProvider());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj.toString();
	}
}
