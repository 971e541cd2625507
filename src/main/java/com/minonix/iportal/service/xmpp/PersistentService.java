/*
 * An Android service with no binding whose start connects the IM client and whose destruction
 * disconnects it.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the IM connection while it runs: XMPPManager.start starts it, it (re)connects when
 * (re)started, and stopping it closes the connection.
 */
public class PersistentService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		XMPPManager.getInstance().connect();
		// connect only queues work, so this returns at once. START_STICKY asks the system to
		// restart the service if it is killed, which reconnects through this method.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		XMPPManager.getInstance().disconnect();
		super.onDestroy();
	}
}
