/*
 * An upgrade step with no schema or data change: its doUpdate only writes a log entry under its
 * own tag.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade20_5 extends AbstractUpgrade implements IUpgrader {
    @Override
    protected void doUpdate(Context context) {
        try {
            Log.e("Upgrade20_5", "Upgrade20_5");
        } catch (Exception e) {
            Log.e("Upgrade20_5", "Upgrade20_5"+e.getMessage());
        }
    }
}
