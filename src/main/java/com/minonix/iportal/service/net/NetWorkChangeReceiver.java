/*
 * On each broadcast it receives, restarts the Wi-Fi auto-login loop when Urls.TargetType is 111.
 * If a network is available and a user is logged in, it also calls
 * ChatOperationUtil.httpQueryCons.
 */
package com.minonix.iportal.service.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

public class NetWorkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Urls.TargetType == 111) {
            AutoWifi wifi = AutoWifi.getInstance(context);
            wifi.startMonitor();
        }
        if (NetWorkHelper.isNetworkAvailable(context)) {
        	String userId = SeuMobileUtil.getLoginUserId(context)+"";
            // A login user id of 0 becomes "0" here, and no query is sent.
            if (!userId.equals("0")) {
                ChatOperationUtil.httpQueryCons(context, userId);
            }
        }
    }
	
}
