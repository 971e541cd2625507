/*
 * Every Context call goes to the host context. Only an app id and a Bundle of parameters are
 * added. WidgetClassLoader passes an instance to the card's constructor.
 */
package com.minonix.iportal.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

/**
 * 首页原生卡片（应用的 widgets.jar 中的视图）所用的 Context：
 * 宿主界面之上带着卡片所属应用的 id 和给卡片的参数。
 */
public class WidgetContext extends ContextWrapper {

	private String appId;
	/**
	 * Starts empty, and getExtras hands out this same Bundle, so later puts are seen by a card
	 * that already holds it.
	 */
	private Bundle extras = new Bundle();

	public WidgetContext(Context base, String appId) {
		super(base);
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public void putExtra(String key, String value) {
		extras.putString(key, value);
	}

	/** 加入 intent 中的全部参数（如应用的签名参数） */
	public void putExctra(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Keys already present are overwritten by the intent's values.
			extras.putAll(bundle);
		}
	}

	/** 卡片读取参数 */
	public Bundle getExtras() {
		return extras;
	}
}
