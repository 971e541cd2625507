/*
 * Patch step that leaves the database untouched; doUpdate only writes an error-level log line
 * tagged with the class name.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

//空更新
public class Upgrade18_2 extends AbstractUpgrade implements IUpgrader {
	@Override
	protected void doUpdate(Context context) {
		try {
			Log.e("Upgrade18_2", "Upgrade18_2");
		} catch (Exception e) {
			Log.e("Upgrade18_2", "Upgrade18_2" + e.getMessage());
		}
	}

}
