package com.minonix.iportal;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * 所有界面的基类（Sherlock 动作栏与 support 库的 Fragment）。
 */
public class BaseActivity extends SherlockFragmentActivity {

	/** 日志标签：具体界面的类名 */
	protected final String TAG = getClass().getSimpleName();

}
