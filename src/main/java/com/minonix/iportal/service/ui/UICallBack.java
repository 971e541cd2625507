/*
 * Result callback base: doSuccess and doError forward to overridable hooks, and by default an
 * error shows its description as a short toast, ignoring the throwable.
 */
package com.minonix.iportal.service.ui;

import android.widget.Toast;

import com.minonix.iportal.util.SeuMobileUtil;

/**
 * 运算结果回调函数
 */
public abstract class UICallBack<K> {
	protected abstract void onSuccess(K result);

	protected void onError(String desc, Throwable throwable) {
		Toast.makeText(SeuMobileUtil.getContext(), desc, Toast.LENGTH_SHORT)
				.show();
	}

	public void doSuccess(K result) {
		onSuccess(result);
	}

	public void doError(String desc, Throwable throwable) {
		onError(desc, throwable);
	}
}
