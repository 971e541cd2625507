/*
 * Runs background work on one shared pool of 30 threads, and posts work to the Android main thread
 * through a single Handler that is created when first needed.
 */
package com.minonix.iportal.service.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncUtil {
	/**
	 * Core and maximum size are both 30, so extra tasks wait in the unbounded queue instead of
	 * adding threads; the core timeout set below lets idle threads exit after 120 seconds.
	 */
	private static ExecutorService EXECUTORS = new ThreadPoolExecutor(30, 30, 120L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),new ThreadFactory() {
	    private final AtomicInteger mCount = new AtomicInteger(1);
	    public Thread newThread(Runnable r) {
	        return new Thread(r, "MyAsync #" + mCount.getAndIncrement());
	    }
	});
	static {
		((ThreadPoolExecutor) EXECUTORS).allowCoreThreadTimeOut(true);
	}
	
	private static Handler HANDLER;
	
	public static void execute(Runnable task){
		EXECUTORS.execute(task);
	}
	
	public static void runOnMainThread(Runnable runnable) {
		Looper main = Looper.getMainLooper();
		// The handler is rebuilt when it is missing or tied to a different looper.
		if(HANDLER == null || HANDLER.getLooper() != main) {
			if(main == null)throw new RuntimeException("Can't find UI thread!");
			HANDLER = new Handler(main);
		}
		HANDLER.post(runnable);
	}
}
