/*
 * Base callback for one IQ request: it keeps an absolute deadline and delivers results to subclass
 * methods through an Android Handler. doSuccess and doFailure can be called from any thread; each
 * posts a message that MessageHandler handles on the Looper of the thread that built the object.
 */
package com.minonix.iportal.service.xmpp;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * IQ命令响应回调
 * 
 */
public abstract class IQResponseHandler {
	public static final int ERROR_100_CONNECT = 100; // 连接失败或者网络连接失败
	/** 任务超时 */
	public static final int ERROR_101_TIMEOVER = 101;
	/** 服务器返回错误 */
	public static final int ERROR_102_SERVERERROR = 102;

	private static final long DEFALT_OVERTIME = 30000;
	private static final int success = 0;
	private static final int failure = 1;

	private long overTime;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so subclasses built on
	 * the UI thread get success and failure there.
	 */
	private Handler handler = new MessageHandler(this);

	public IQResponseHandler() {
		this(DEFALT_OVERTIME);
	}

	@SuppressLint("HandlerLeak")
	public IQResponseHandler(long overTime) {
		// A deadline, not a duration: built at time T with the default, it is failed by the
		// resolver once the clock passes T + 30000.
		this.overTime = System.currentTimeMillis() + overTime;
	}

	public void doSuccess(String content) {
		onRecieveResponse(content);
		Message msg = handler.obtainMessage(success);
		msg.obj = content;
		handler.sendMessage(msg);
	}

	public void doFailure(int code, String message) {
		Message msg = handler.obtainMessage(failure);
		Object[] data = { code, message };
		msg.obj = data;
		handler.sendMessage(msg);
	}

	/** 任务超时时间 */
	public long getOverTime() {
		return overTime;
	}

	/** 后台线程回调 */
	protected void onRecieveResponse(String content) {
	}

	/** 运行在UI线程 */
	protected abstract void success(String content);

	/** 运行在UI线程 */
	protected abstract void failure(int code, String msg);

	/** 保证回调能够在UI线程执行 */
	private static class MessageHandler extends Handler {
		private WeakReference<IQResponseHandler> responseHandler;

		public MessageHandler(IQResponseHandler responseHandler) {
			this.responseHandler = new WeakReference<IQResponseHandler>(
					responseHandler);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the response handler has been garbage-collected, the message is dropped.
			IQResponseHandler iq = this.responseHandler.get();
			if (iq != null) {
				switch (msg.what) {
				case success:
					iq.success((String) msg.obj);
					break;
				case failure:
					Object[] data = (Object[]) msg.obj;
					iq.failure((Integer) data[0], (String) data[1]);
					break;
				default:
				}
			}
		}
	}
}
