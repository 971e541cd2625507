/*
 * Keeps a process-wide map from request id to IQResponseHandler and fails handlers whose deadline
 * has passed. register starts a timer that sweeps the map every two seconds while holding this
 * object's monitor, the same lock the public methods take.
 */
package com.minonix.iportal.service.xmpp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class IQResolver {
	private static IQResolver instance = new IQResolver();
	private Map<String, IQResponseHandler> resolver = new HashMap<String, IQResponseHandler>();
	private volatile boolean running;
	private Timer timer;

	public static IQResolver getInstance() {
		return instance;
	}

	/**
	 * At most one timer runs at a time; it cancels itself once the map is empty and 600000 ms have
	 * passed since it was created, and a later register starts a fresh one.
	 */
	private void start() {
		if (!running) {
			running = true;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				long startTime = System.currentTimeMillis();

				@Override
				public void run() {
					try {
						synchronized (IQResolver.this) {
							removeOverTimer();

							if (resolver.isEmpty()
									&& System.currentTimeMillis() - startTime > 600000L) {
								timer.cancel();
								running = false;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 0L, 2000L);
		}
	}

	public synchronized void register(String id, IQResponseHandler handler) {
		resolver.put(id, handler);
		start();
	}

	public synchronized void unregister(String id) {
		resolver.remove(id);
	}

	public synchronized IQResponseHandler getIQResponseHandler(String id) {
		return resolver.get(id);
	}

	private void removeOverTimer() {
		if (resolver.isEmpty())
			return;
		Iterator<Map.Entry<String, IQResponseHandler>> iter = resolver.entrySet()
				.iterator();
		long time = System.currentTimeMillis();

		while (iter.hasNext()) {
			Map.Entry<String, IQResponseHandler> entry = iter.next();
			IQResponseHandler handler = entry.getValue();
			// Removing through the iterator before calling doFailure avoids
			// ConcurrentModificationException; the failure is reported with code 101.
			if (time > handler.getOverTime()) {
				iter.remove();
				handler.doFailure(101, "响应超时");
			}
		}
	}
}
