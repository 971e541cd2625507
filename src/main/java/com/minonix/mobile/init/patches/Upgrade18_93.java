/*
 * Logs the user out on upgrade by clearing the persisted user in PreferenceUtil and setting the
 * static MainActivity.isLogin flag to false.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.mobile.init.core.AbstractUpgrade;
import com.minonix.mobile.init.core.IUpgrader;

//升级用户要重新登陆
public class Upgrade18_93 extends AbstractUpgrade implements IUpgrader {
    @Override
    protected void doUpdate(Context context) {
        try {

            // 清空登陆用户信息， 下次启动login界面
            PreferenceUtil.getInstance(context).clearPersistUser();
            // Resetting the static flag makes the running process treat the user as logged out as
            // well, not only the next launch.
            MainActivity.isLogin = false;
            Log.e("Upgrade18_93", "Upgrade18_93");
        } catch (Exception e) {
            Log.e("Upgrade18_93", "Upgrade18_93" + e.getMessage());
        }
    }

}
