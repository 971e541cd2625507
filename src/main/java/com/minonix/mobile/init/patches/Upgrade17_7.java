/*
 * Patch step with no data change: doUpdate only writes an error-level log line, tagged with a
 * dotted version string.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

//空更新
public class Upgrade17_7 extends AbstractUpgrade implements IUpgrader {

	@Override
	protected void doUpdate(Context context) {
		try {
			Log.e("Upgrade17.7", "Upgrade17.7");
		} catch (Exception e) {
			Log.e("Upgrade17.7", "Upgrade17.7" + e.getMessage());
		}
	}

}
