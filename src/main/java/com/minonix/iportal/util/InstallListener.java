package com.minonix.iportal.util;

import android.util.Log;

/**
 * 应用安装结果的回调；安装失败默认只记日志，需要处理的调用方覆盖 onInstallFailure
 */
public abstract class InstallListener {

	public abstract void onInstallSuccess();

	public void onInstallFailure() {
		Log.w("InstallListener", "应用安装失败");
	}
}
