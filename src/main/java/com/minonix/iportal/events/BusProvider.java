/*
 * Gives the process one Otto Bus whose post checks the calling thread. A post made on the main
 * looper dispatches at once, and any other post is queued to a main-thread Handler.
 */
package com.minonix.iportal.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * 进程内唯一的事件总线。事件总在主线程上分发：其他线程 post 的事件转交给主线程。
 */
public final class BusProvider {

	private static final Bus BUS = new MainThreadBus();

	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}

	private static class MainThreadBus extends Bus {

		MainThreadBus() {
			// ThreadEnforcer.ANY turns off Otto's own check. Only post is routed to the main
			// thread; register and unregister run on the caller's thread.
			super(ThreadEnforcer.ANY);
		}

		@Override
		public void post(final Object event) {
			Looper main = Looper.getMainLooper();
			if (Looper.myLooper() == main) {
				super.post(event);
			} else {
				// From other threads, post returns before delivery, and subscribers see the event
				// later in queue order.
				new Handler(main).post(new Runnable() {
					public void run() {
						MainThreadBus.super.post(event);
					}
				});
			}
		}
	}
}
