package com.minonix.iportal.util;

/**
 * 屏幕尺寸，由打开图片页面的地方在打开前写入
 */
public class DeviceInfo {
	/** 可见区域的高度（不含状态栏） */
	public static int displayHeight;
	public static int screenWidth;
}
