/*
 * It has no fields or state. Its doUpdate never reads the Context, and the catch only logs the
 * message of any exception.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

/**
 * This patch makes no data or schema change (the message settings of 21.1 are kept on the
 * server and in the preferences). It only writes a log entry.
 */
public class Upgrade21_1 extends AbstractUpgrade implements IUpgrader {
    @Override
    protected void doUpdate(Context context) {
        try {
            Log.e("Upgrade21_1", "Upgrade21_1");
        } catch (Exception e) {
            Log.e("Upgrade21_1", "Upgrade21_1" + e.getMessage());
        }
    }
}
