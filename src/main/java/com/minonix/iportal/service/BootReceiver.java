/*
 * Reacts to any broadcast delivered to this receiver by logging it, starting HttpService and then
 * passing the same context to WelcomeActivity.startJPush; it keeps no state.
 */
package com.minonix.iportal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.minonix.iportal.WelcomeActivity;
import com.minonix.iportal.service.httpserver.HttpService;

public class BootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("BootReceiver", "receive a boot cast.");
		context.startService(new Intent(context, HttpService.class));
		WelcomeActivity.startJPush(context);
	}

}
