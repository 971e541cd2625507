/*
 * Nested callback types for asynchronous results. ValueResultCallBack delivers a single typed
 * value through onResult.
 */
package com.minonix.iportal.service.common;

/**
 * 异步运算的回调
 */
public interface CallBack {

	/**
	 * 回传一个运算结果
	 */
	interface ValueResultCallBack<T> {
		void onResult(T result);
	}
}
