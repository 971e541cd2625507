/*
 * Upgrade step that changes no data and only writes a log entry under its own tag.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade17_2 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context ctx) {
        try {
            Log.e("Upgrade17_2", "Upgrade17_2");
        } catch (Exception e) {
            Log.e("Upgrade17_2", "Upgrade17_2" + e.getMessage());
        }
    }
}
