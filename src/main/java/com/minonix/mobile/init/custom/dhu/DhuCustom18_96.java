/*
 * Resets the persisted getDefaultDiteFromNet value to 0, stored as a long. Any exception is logged
 * and otherwise ignored.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.mobile.init.core.ICustomUpgrader;

/**
 * 重置 getDefaultDiteFromNet 标记
 */
public class DhuCustom18_96 implements ICustomUpgrader
{
	@Override
	public void doUpdate(Context context)
	{
		try
		{	PreferenceUtil.getInstance(context).savePersistSys("getDefaultDiteFromNet", 0l);
			Log.e("DhuCustom18_96", "DhuCustom18_96");
		}catch(Exception e){
			Log.e("DhuCustom18_96", "DhuCustom18_96"+e.getMessage());
		}
	}
}
