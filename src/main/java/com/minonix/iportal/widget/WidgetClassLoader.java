/*
 * newWidget finds the app's widgets.jar under the app directory that SettingManager gives for the
 * numeric app id. It strips any parameters from mainUrl, loads the named class through a cached
 * loader, and builds it with the WidgetContext. Loaders live in a static map keyed by jar path and
 * modification time, so calls share one loader until the jar file changes.
 */
package com.minonix.iportal.widget;

import android.content.Context;
import android.view.View;

import com.minonix.iportal.util.SettingManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import dalvik.system.DexClassLoader;

/**
 * 从应用目录下的 widgets.jar 载入首页原生卡片的类。
 */
public class WidgetClassLoader extends DexClassLoader {

	private static final Map<String, WidgetClassLoader> loaders = new HashMap<String, WidgetClassLoader>();

	private WidgetClassLoader(String jarPath, String optimizedDirectory) {
		// No native library path. This class's own loader is the parent, so classes the app
		// already has are found through it.
		super(jarPath, optimizedDirectory, null, WidgetClassLoader.class.getClassLoader());
	}

	/**
	 * 生成卡片视图。mainUrl 为“类名[?参数]”，该类是带 (Context) 构造方法的 View。
	 */
	public static View newWidget(WidgetContext context, String mainUrl) throws Exception {
		// getAppId must parse as a long, or a NumberFormatException leaves newWidget.
		String jarPath = SettingManager.getSettingsManager(context.getApplicationContext())
				.getAppDirectory(Long.parseLong(context.getAppId())) + File.separator + "widgets.jar";
		int index = mainUrl.indexOf('?');
		// Example: "com.x.Card?a=1" gives "com.x.Card"; the part after '?' is not used here.
		String className = index == -1 ? mainUrl : mainUrl.substring(0, index);
		Class<?> cls = getLoader(context, jarPath).loadClass(className);
		// The class needs a public constructor taking exactly Context. It receives the
		// WidgetContext, so it can read the app id and extras.
		return (View) cls.getConstructor(Context.class).newInstance(context);
	}

	// one loader per jar version: an updated jar gets a new loader
	private static synchronized WidgetClassLoader getLoader(Context context, String jarPath) {
		// File.lastModified gives 0 for a missing file. A rewritten jar gets a new time and so a
		// new key and loader, while earlier loaders stay in the map.
		String key = jarPath + "@" + new File(jarPath).lastModified();
		WidgetClassLoader loader = loaders.get(key);
		if (loader == null) {
			// All loaders write their optimized dex into one private directory of the app.
			String dexDir = context.getDir("widget_dex", Context.MODE_PRIVATE).getAbsolutePath();
			loader = new WidgetClassLoader(jarPath, dexDir);
			loaders.put(key, loader);
		}
		return loader;
	}
}
