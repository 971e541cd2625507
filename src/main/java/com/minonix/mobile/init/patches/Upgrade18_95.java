/*
 * Upgrade step that touches no database or preferences: doUpdate writes one error-level log line,
 * with the class name as both tag and message, and returns.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

public class Upgrade18_95 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context applicationContext) {
        try {

            Log.e("Upgrade18_95", "Upgrade18_95");

        } catch (Exception e) {
            Log.e("Upgrade18_95", "Upgrade18_95" + e.getMessage());
        }

    }
}
