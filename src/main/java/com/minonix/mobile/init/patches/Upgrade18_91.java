/*
 * Patch step that changes nothing; doUpdate only writes an error-level log line, and the catch
 * logs any exception message.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

//空更新一个版本
public class Upgrade18_91 extends AbstractUpgrade implements IUpgrader {
    @Override
    protected void doUpdate(Context context) {
        try {
            Log.e("Upgrade18_91", "Upgrade18_91");
        } catch (Exception e) {
            Log.e("Upgrade18_91", "Upgrade18_91" + e.getMessage());
        }
    }

}
