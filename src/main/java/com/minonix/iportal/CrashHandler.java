/*
 * Process-wide crash capture. init installs the single instance as the default uncaught-exception
 * handler and remembers whichever handler was there before. When a thread dies, uncaughtException
 * builds a plain-text report with buildReport, writes it to a timestamped file through saveToFile,
 * passes the same text to the error log, and then hands the exception on to the remembered
 * handler. init has to run before the first crash, because buildReport reads the stored context.
 */
package com.minonix.iportal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常的处理：把崩溃信息写入 /sdcard/crash/（下次启动时由 WelcomeActivity 上传）
 * 和错误日志，再交给原来的默认处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final String CRASH_DIR = "/sdcard/crash/";
	/**
	 * Created eagerly, so getInstance never returns null and every caller shares the same context
	 * and previous handler.
	 */
	private static final CrashHandler instance = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Comparing against this stops a second init call from recording this instance as the
		// previous handler, which would make uncaughtException call itself without end.
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String report = buildReport(thread, ex);
		// Each sink sits in its own try block, so a failed file write still lets the error log
		// run, and neither failure stops the exception from reaching the previous handler.
		try {
			saveToFile(report);
		} catch (Throwable t) {
			Log.e(TAG, "an error occured while writing file...", t);
		}
		try {
			SeuLogUtil.saveErrorLog(TAG, report, "0", "0");
		} catch (Throwable t) {
			Log.e(TAG, "an error occured while saving the error log", t);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	private String buildReport(Thread thread, Throwable ex) {
		StringBuilder sb = new StringBuilder();
		sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date())).append('\n');
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("versionName=").append(info.versionName).append('\n');
			sb.append("versionCode=").append(info.versionCode).append('\n');
		} catch (Exception e) {
			sb.append("versionName=unknown\n");
		}
		sb.append("model=").append(Build.MODEL).append('\n');
		sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
		sb.append("thread=").append(thread.getName()).append('\n');
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		printWriter.close();
		sb.append(writer.toString()).append('\n');
		return sb.toString();
	}

	private void saveToFile(String report) throws Exception {
		File dir = new File(CRASH_DIR);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(TAG, "cannot create " + CRASH_DIR + "\n" + report);
			return;
		}
		// The millisecond suffix keeps two crashes in the same second from writing to the same
		// file name.
		String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date())
				+ "-" + System.currentTimeMillis() + ".log";
		FileOutputStream fos = new FileOutputStream(new File(dir, name));
		try {
			fos.write(report.getBytes("UTF-8"));
		} finally {
			fos.close();
		}
	}
}
