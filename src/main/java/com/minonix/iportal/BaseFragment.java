package com.minonix.iportal;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * 所有菜单页面（Fragment）的基类。
 */
public class BaseFragment extends SherlockFragment {

	/** 日志标签：具体页面的类名 */
	protected final String TAG = getClass().getSimpleName();

}
