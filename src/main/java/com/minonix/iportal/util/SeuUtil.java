/*
 * Groups static helpers that share no state: file operations, network address lookup, UI shortcuts
 * for Sherlock activities, dialogs and list views, regex input checks, and chat resource URL
 * building. Only addHelpPage keeps anything between calls, through a PreferenceUtil flag.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.minonix.iportal.view.GifMovieView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

public class SeuUtil {

	/**
	 * 日志标签，也是应用资源所在的包名（清单中的 package），按名字查资源时使用
	 */
	public static final String SUDY_TAG = "com.minonix.jxt.nfls.teacher";

	public static void showShortToast(String msg, Context ctx) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 删除文件，目录连同其内容一起删除
	 */
	public static void clearFiles(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles returns null for plain files, so recursion stops there. Children are removed
		// first because a directory must be empty before delete succeeds.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				clearFiles(child);
			}
		}
		file.delete();
	}

	public static void copyFile(File from, File to) throws IOException {
		// Overwrites to if it already exists; both streams are closed even when a read or write
		// throws, the output first.
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * 本机 IPv4 地址：优先取 Wi-Fi 地址，否则取第一个非回环网卡地址，都没有时为空串
	 */
	public static String getIp(Context ctx) {
		String ip = NetWorkHelper.getWifiIp(ctx);
		if (ip.length() > 0) {
			return ip;
		}
		try {
			// Fallback when Wi-Fi has no address. Interfaces are scanned in the order the system
			// lists them, and the first non-loopback 4-byte address wins; any exception ends the
			// scan with an empty string.
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static void hideActionBar(Activity activity) {
		// Activities of other types are left unchanged.
		if (activity instanceof SherlockFragmentActivity) {
			((SherlockFragmentActivity) activity).getSupportActionBar().hide();
		} else if (activity instanceof SherlockActivity) {
			((SherlockActivity) activity).getSupportActionBar().hide();
		}
	}

	/**
	 * 帮助页：第一次调用时把 layoutId 铺满界面显示，点击任意处关闭；之后不再显示（以 key 记录）
	 */
	public static void addHelpPage(Context ctx, int layoutId, String key) {
		PreferenceUtil pref = PreferenceUtil.getInstance(ctx);
		// A Dialog needs an Activity window, so other contexts and finishing activities return
		// without setting the flag.
		if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing() || pref.queryPersistSysBoolean(key)) {
			return;
		}
		// The flag is saved before the dialog is shown, so the page is offered only once even if
		// it is closed some other way.
		pref.savePersistSys(key, true);
		// The translucent theme lets the screen underneath show through around the help layout.
		final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Translucent_NoTitleBar);
		View view = LayoutInflater.from(ctx).inflate(layoutId, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * 给列表设置空数据时显示的动画（放在列表所在的容器中），返回该动画控件以便之后更换图片
	 */
	public static GifMovieView setListEmptyView(Context ctx, AdapterView<?> listView, int movieRes) {
		GifMovieView emptyView;
		// Reusing an existing GifMovieView stops repeated calls from adding another view to the
		// parent each time.
		if (listView.getEmptyView() instanceof GifMovieView) {
			emptyView = (GifMovieView) listView.getEmptyView();
		} else {
			emptyView = new GifMovieView(ctx);
			// The empty view must be in the layout to be drawn; AdapterView only switches
			// visibility between it and the list.
			if (listView.getParent() instanceof ViewGroup) {
				((ViewGroup) listView.getParent()).addView(emptyView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			listView.setEmptyView(emptyView);
		}
		emptyView.setMovieResource(movieRes);
		return emptyView;
	}

	/**
	 * 11 位手机号按 3-4-4 分段显示，如 "13800000000" 显示为 "138 0000 0000"；其他内容不变
	 */
	public static String getMobileStyle(String content) {
		if (content == null) {
			return "";
		}
		// The lookarounds stop a match from starting or ending inside a longer run of digits, so a
		// 12-digit number is left as is.
		return content.replaceAll("(?<!\\d)(1\\d{2})(\\d{4})(\\d{4})(?!\\d)", "$1 $2 $3");
	}

	public static boolean isTablet(Context ctx) {
		// Counts large and xlarge screen layouts as tablets.
		return (ctx.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** 1 开头的 11 位手机号 */
	public static boolean isMobileNO(String str) {
		// Surrounding spaces are ignored here but not in the other checks.
		return str != null && str.trim().matches("^1\\d{10}$");
	}

	public static boolean isEmailAddress(String str) {
		// Requires at least one dot after the @ and a final label of two or more letters.
		return str != null && str.matches("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	}

	/** 非空且全为数字 */
	public static boolean isDigtal(String str) {
		return str != null && str.matches("^\\d+$");
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 聊天附件的下载地址。转发得到的资源号形如 "ref:原消息id:资源号"，此时用原消息的 id 和资源号
	 */
	public static String analyzeFileUrl(String resId, String msgId) {
		return resourceUrl(Urls.GET_RESOURCE_URL, resId, msgId);
	}

	/** 聊天图片缩略图的地址，资源号的写法同 analyzeFileUrl */
	public static String analyzeThumbUrl(String resId, String msgId) {
		return resourceUrl(Urls.GET_RESOURCE_THUMB_URL, resId, msgId);
	}

	private static String resourceUrl(String base, String resId, String msgId) {
		if (resId != null && resId.startsWith("ref:")) {
			// The limit of 3 keeps later colons in the resource id: ref:42:a:b gives message id 42
			// and resource id a:b. A value that splits into fewer parts is used unchanged.
			String[] parts = resId.split(":", 3);
			if (parts.length == 3) {
				msgId = parts[1];
				resId = parts[2];
			}
		}
		// Both values are percent-encoded, so characters such as & or = cannot break the query
		// string.
		return base + "?resId=" + Uri.encode(resId) + "&messageId=" + Uri.encode(msgId);
	}
}
