/*
 * Decides whether to run the initializer's init, a registered version upgrader, or nothing, by
 * comparing the old and new version strings reported by a shared static initializer. A missing old
 * version leads to init. A differing old version first loads optional custom upgraders from a
 * class named in a string resource and calls AppOperationUtil.installToNet. It then looks up the
 * regs row whose target matches the new version and runs that row's upgrader, passing a chain
 * built from the preceding row's index. An upgrader that throws CannotUpgradeException leads to a
 * confirm dialog whose positive button runs init instead. The dialog listener reads the same
 * static initer, so it acts on whatever initializer init last set.
 */
package com.minonix.mobile.init.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.minonix.iportal.R;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.mobile.init.patches.Initializer;
import com.minonix.mobile.init.patches.Upgrade14;
import com.minonix.mobile.init.patches.Upgrade15;
import com.minonix.mobile.init.patches.Upgrade16;
import com.minonix.mobile.init.patches.Upgrade17;
import com.minonix.mobile.init.patches.Upgrade17_1;
import com.minonix.mobile.init.patches.Upgrade17_2;
import com.minonix.mobile.init.patches.Upgrade17_3;
import com.minonix.mobile.init.patches.Upgrade17_4;
import com.minonix.mobile.init.patches.Upgrade17_5;
import com.minonix.mobile.init.patches.Upgrade17_6;
import com.minonix.mobile.init.patches.Upgrade17_7;
import com.minonix.mobile.init.patches.Upgrade17_8;
import com.minonix.mobile.init.patches.Upgrade17_9;
import com.minonix.mobile.init.patches.Upgrade17_91;
import com.minonix.mobile.init.patches.Upgrade18;
import com.minonix.mobile.init.patches.Upgrade18_1;
import com.minonix.mobile.init.patches.Upgrade18_2;
import com.minonix.mobile.init.patches.Upgrade18_3;
import com.minonix.mobile.init.patches.Upgrade18_4;
import com.minonix.mobile.init.patches.Upgrade18_5;
import com.minonix.mobile.init.patches.Upgrade18_6;
import com.minonix.mobile.init.patches.Upgrade18_7;
import com.minonix.mobile.init.patches.Upgrade18_8;
import com.minonix.mobile.init.patches.Upgrade18_9;
import com.minonix.mobile.init.patches.Upgrade18_91;
import com.minonix.mobile.init.patches.Upgrade18_92;
import com.minonix.mobile.init.patches.Upgrade18_93;
import com.minonix.mobile.init.patches.Upgrade18_94;
import com.minonix.mobile.init.patches.Upgrade18_95;
import com.minonix.mobile.init.patches.Upgrade18_96;
import com.minonix.mobile.init.patches.Upgrade18_97;
import com.minonix.mobile.init.patches.Upgrade18_98;
import com.minonix.mobile.init.patches.Upgrade19;
import com.minonix.mobile.init.patches.Upgrade19_1;
import com.minonix.mobile.init.patches.Upgrade19_2;
import com.minonix.mobile.init.patches.Upgrade19_21;
import com.minonix.mobile.init.patches.Upgrade19_22;
import com.minonix.mobile.init.patches.Upgrade19_23;
import com.minonix.mobile.init.patches.Upgrade19_24;
import com.minonix.mobile.init.patches.Upgrade19_25;
import com.minonix.mobile.init.patches.Upgrade19_26;
import com.minonix.mobile.init.patches.Upgrade19_27;
import com.minonix.mobile.init.patches.Upgrade19_28;
import com.minonix.mobile.init.patches.Upgrade19_29;
import com.minonix.mobile.init.patches.Upgrade19_3;
import com.minonix.mobile.init.patches.Upgrade19_31;
import com.minonix.mobile.init.patches.Upgrade19_4;
import com.minonix.mobile.init.patches.Upgrade20;
import com.minonix.mobile.init.patches.Upgrade20_1;
import com.minonix.mobile.init.patches.Upgrade20_2;
import com.minonix.mobile.init.patches.Upgrade20_3;
import com.minonix.mobile.init.patches.Upgrade20_4;
import com.minonix.mobile.init.patches.Upgrade20_5;
import com.minonix.mobile.init.patches.Upgrade20_6;
import com.minonix.mobile.init.patches.Upgrade20_7;
import com.minonix.mobile.init.patches.Upgrade20_8;
import com.minonix.mobile.init.patches.Upgrade20_9;
import com.minonix.mobile.init.patches.Upgrade21;
import com.minonix.mobile.init.patches.Upgrade21_1;

import java.util.HashMap;
import java.util.Map;

/**
 * Each regs row maps a from-version to a to-version with the upgrader for that step. Rows are
 * ordered so that each row's from-version equals the previous row's to-version, and init relies on
 * that order because it hands the index before a match to UpgraderChain. The integer in each row
 * is stored as the new SVN version and is not read in this class; every remark is empty.
 */
public class Upgrader {
	/**
	 * 升级注册
	 */
	protected static UpgraderReg[] regs = { 
		    new UpgraderReg("13", "14",new Upgrade14(),11111,""),
		    new UpgraderReg("14", "15",new Upgrade15(),11799,""),
		    new UpgraderReg("15", "16",new Upgrade16(),11853,""),
		    new UpgraderReg("16", "17",new Upgrade17(),11927,""),
		    new UpgraderReg("17", "17.1",new Upgrade17_1(),12074,""),
		    new UpgraderReg("17.1", "17.2",new Upgrade17_2(),12100,""),
		    new UpgraderReg("17.2", "17.3",new Upgrade17_3(),12153,""),
		    new UpgraderReg("17.3", "17.4",new Upgrade17_4(),12208,""),
		    new UpgraderReg("17.4", "17.5",new Upgrade17_5(),12362,""),
            new UpgraderReg("17.5", "17.6",new Upgrade17_6(),12100,""),
            new UpgraderReg("17.6", "17.7",new Upgrade17_7(),12100,""),
            new UpgraderReg("17.7", "17.8",new Upgrade17_8(),12100,""),
            new UpgraderReg("17.8", "17.9",new Upgrade17_9(),12100,""),
            new UpgraderReg("17.9", "17.91",new Upgrade17_91(),12100,""),
            new UpgraderReg("17.91", "18",new Upgrade18(),12100,""),
            new UpgraderReg("18", "18.1",new Upgrade18_1(),12100,""),
            new UpgraderReg("18.1", "18.2",new Upgrade18_2(),12100,""),
            new UpgraderReg("18.2", "18.3",new Upgrade18_3(),12100,""),
            new UpgraderReg("18.3", "18.4",new Upgrade18_4(),12100,""),
            new UpgraderReg("18.4", "18.5",new Upgrade18_5(),12100,""),
            new UpgraderReg("18.5", "18.6",new Upgrade18_6(),12100,""),
            new UpgraderReg("18.6", "18.7",new Upgrade18_7(),12100,""),
            new UpgraderReg("18.7", "18.8",new Upgrade18_8(),12100,""),
            new UpgraderReg("18.8", "18.9",new Upgrade18_9(),12100,""),
            new UpgraderReg("18.9", "18.91",new Upgrade18_91(),12100,""),
            new UpgraderReg("18.91", "18.92",new Upgrade18_92(),12100,""),
            new UpgraderReg("18.92", "18.93",new Upgrade18_93(),12100,""),
            new UpgraderReg("18.93", "18.94",new Upgrade18_94(),12100,""),
            new UpgraderReg("18.94", "18.95",new Upgrade18_95(),12100,""),
            new UpgraderReg("18.95", "18.96",new Upgrade18_96(),12100,""),
            new UpgraderReg("18.96", "18.97",new Upgrade18_97(),12100,""),
            new UpgraderReg("18.97", "18.98",new Upgrade18_98(),12100,""),
            new UpgraderReg("18.98", "19",new Upgrade19(),12100,""),
            new UpgraderReg("19", "19.1",new Upgrade19_1(),12100,""),
            new UpgraderReg("19.1", "19.2",new Upgrade19_2(),12100,""),
            new UpgraderReg("19.2", "19.21",new Upgrade19_21(),12100,""),
            new UpgraderReg("19.21", "19.22",new Upgrade19_22(),12100,""),
            new UpgraderReg("19.22", "19.23",new Upgrade19_23(),12100,""),
            new UpgraderReg("19.23", "19.24",new Upgrade19_24(),12100,""),
            new UpgraderReg("19.24", "19.25",new Upgrade19_25(),12100,""),
            new UpgraderReg("19.25", "19.26",new Upgrade19_26(),12100,""),
            new UpgraderReg("19.26", "19.27",new Upgrade19_27(),12100,""),
            new UpgraderReg("19.27", "19.28",new Upgrade19_28(),12100,""),
            new UpgraderReg("19.28", "19.29",new Upgrade19_29(),12100,""),
            new UpgraderReg("19.29", "19.3",new Upgrade19_3(),12100,""),
            new UpgraderReg("19.3", "19.31",new Upgrade19_31(),12100,""),
            new UpgraderReg("19.31", "19.4",new Upgrade19_4(),12100,""),
            new UpgraderReg("19.4", "20",new Upgrade20(),12100,""),
            new UpgraderReg("20", "20.1",new Upgrade20_1(),12100,""),
            new UpgraderReg("20.1", "20.2",new Upgrade20_2(),12100,""),
            new UpgraderReg("20.2", "20.3",new Upgrade20_3(),12100,""),
            new UpgraderReg("20.3", "20.4",new Upgrade20_4(),12100,""),
            new UpgraderReg("20.4", "20.5",new Upgrade20_5(),12100,""),
            new UpgraderReg("20.5", "20.6",new Upgrade20_6(),12100,""),
            new UpgraderReg("20.6", "20.7",new Upgrade20_7(),12100,""),
            new UpgraderReg("20.7", "20.8",new Upgrade20_8(),22279,""),
            new UpgraderReg("20.8", "20.9",new Upgrade20_9(),22279,""),
            new UpgraderReg("20.9", "21",new Upgrade21(),21393,""),
            new UpgraderReg("21", "21.1",new Upgrade21_1(),23354,""),
            
            };
	/**
	 * 自定义的升级类
	 */
	protected static Map<String, ICustomUpgrader> customUpgraders = new HashMap<>();
	
	/**
	 * 初始化器. 默认使用Initializer作为初始化器.如果要使用其他初始化器,请进行设置
	 */
	public static AbstractInitializer initer;
	/**
	 * 初始化版本升级
	 */
	public static void init(Context ctx) {
		// Falls back to Initializer (made for this context) only when no other initializer was
		// set beforehand, so any replacement must be assigned before init is called.
		if (initer == null || initer instanceof Initializer) {
			initer = new Initializer(ctx);
		}
		// Both versions come from the initializer, so a replacement initializer decides what
		// counts as old and new; equal non-null versions end the method without running anything.
		String oldVersion = initer.getOldVersion();
		String newVersion = initer.getNewVersion();
		// 版本相等时
		if (oldVersion != null && oldVersion.equals(newVersion)) {
			Log.i(SeuUtil.SUDY_TAG, "do not need upgrader");
			return;
		}

		// 版本不相等时
		if (oldVersion == null || oldVersion.isEmpty()) {
			// A null or empty old version goes straight to initer.init(); no custom upgraders are
			// loaded and no registration is looked up.
			initer.init();
		} else {
		    // Custom upgraders are loaded only on this path and merged into the static map on
		    // every such call, with later keys replacing earlier ones.
		    initCustomUpgraders(ctx);
		    AppOperationUtil appOperationUtil = new AppOperationUtil(ctx);
            // installToNet runs with null before the lookup, so it runs even when no registration
            // matches afterwards.
            appOperationUtil.installToNet(null);
			UpgraderReg upgrader = null;
			int index = -1;
			// The scan does not stop at the first hit, so with duplicate target versions the last
			// row wins. index is the row before the match: a target of "14" matches row 0, giving
			// index -1 and no chain, while "17.1" matches row 4, giving index 3.
			for(int i = 0;i<regs.length;i++){
			    UpgraderReg reg = regs[i];
			    if(reg.getNewVersion().equals(initer.getNewVersion())){
			        upgrader =reg;
			        index = i-1;
			    }
			}
		    try {
			    // The matched row's from and to versions are passed, not oldVersion. If no row
			    // matched, upgrader is still null, the call throws NullPointerException, and the
			    // RuntimeException branch handles it.
			    upgrader.getUpgrader().upgrade(
					upgrader.getUpdateForVersion(),
					upgrader.getNewVersion(), initer,
					(index>=0?new UpgraderChain(index):null));
				return;
			} catch (CannotUpgradeException e) {
				//need to init do not support to upgrader.
				showDialog(ctx);
				return;
			} catch (RuntimeException e) {
				// Catches an unmatched new version and also the instantiation failures that
				// UpgraderReg.getUpgrader wraps in RuntimeException; the method then returns
				// without running init.
				System.out.println("Update version is wrong : "+initer.getNewVersion());
				return;
			}
		}
	}
	
	/**
	 * Reads the register's class name from the customUpgraderRegister string resource, creates it
	 * through its public no-arg constructor, and merges the map it returns into customUpgraders.
	 * An empty name skips loading. A failure to load, construct or cast the class is printed and
	 * the method returns, leaving the map unchanged.
	 */
	private static void initCustomUpgraders(Context context) {
		String classNameOfCustomUpgraderRegister = context.getString(R.string.customUpgraderRegister);
		if (classNameOfCustomUpgraderRegister.isEmpty()) {
			return;
		}
		ICustomUpgraderRegister register = null;
    	try {
    		Class<?> clazz = Class.forName(classNameOfCustomUpgraderRegister);
			register = (ICustomUpgraderRegister)clazz.newInstance();
		} catch (Exception e) {
			System.out.println("customUpgraderRegister配置不正确" + classNameOfCustomUpgraderRegister);
			return;
		}
		customUpgraders.putAll(register.getCustomUpgraders(context));
	}
	/**
	 * Both buttons share editDiaologListener, which branches on the button id it receives.
	 */
	private static void showDialog(final Context ctx){
		AlertDialog dialog = new AlertDialog.Builder(ctx).create();
		dialog.setTitle("提示");
		dialog.setMessage("版本更新需要清理数据，是否继续？");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", editDiaologListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", editDiaologListener);
		dialog.show();
	}
	/** 
     * 升级确认对话框的点击监听接口 
     */  
    private static DialogInterface.OnClickListener editDiaologListener =new DialogInterface.OnClickListener() {  
          
        // The positive button calls init on the static initer as it is at click time; the negative
        // button only dismisses, so this class neither upgrades nor initializes after a cancel.
        @Override
        public void onClick(DialogInterface dialog, int which) {  
              
            if(which == DialogInterface.BUTTON_POSITIVE)  
            {  
                initer.init();  
            }  
            else  
            {  
                dialog.dismiss();//点击取消按钮时移除dialog对话框  
            }  
        }  
    };  
}
