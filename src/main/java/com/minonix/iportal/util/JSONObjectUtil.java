package com.minonix.iportal.util;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器返回的应用 JSON 转成本地对象。键名即对象的属性名（如 iconUrl 对应 setIconUrl，
 * isTest 也可对应 setTest），值按属性类型转换（布尔值认 true 和 "1"），无对应属性的键忽略。
 */
public class JSONObjectUtil {

	private static final String TAG = "JSONObjectUtil";

	public static CacheApp analysisCacheApp(JSONObject obj) {
		return fill(new CacheApp(), obj);
	}

	public static UpdateApp analysisUpdateApp(JSONObject obj) {
		return fill(new UpdateApp(), obj);
	}

	/** 用 obj 中有的属性更新 app，其余属性不变 */
	public static void setApp(JSONObject obj, CacheApp app) {
		fill(app, obj);
	}

	/**
	 * 保存应用的组件：data 的 widget 为首页卡片（index 为显示状态），message 为消息组件。
	 * data 为 null 时取应用自带的组件 JSON（默认安装时随应用下发）。原有组件先删除。
	 */
	public static void analysisAppCom(Context ctx, IportalApp app, JSONObject data) {
		try {
			if (data == null && app.getJson() != null && app.getJson().length() > 0) {
				data = new JSONObject(app.getJson());
			}
			DBHelper helper = DBHelper.getInstance(ctx);
			String appId = String.valueOf(app.getOrginAppId());
			helper.getComponentDao().executeRaw("delete from t_m_component where appId=?", appId);
			helper.getMsgComponentDao().executeRaw("delete from t_m_msgcomponent where appId=?", appId);
			if (data == null) {
				return;
			}
			JSONArray widgets = data.optJSONArray("widget");
			for (int i = 0; widgets != null && i < widgets.length(); i++) {
				JSONObject widget = widgets.getJSONObject(i);
				if (widget.has("index")) {
					widget.put("state", widget.get("index"));
				}
				widget.put("appId", app.getOrginAppId());
				widget.put("appName", app.getName());
				helper.getComponentDao().createOrUpdate(fill(new Component(), widget));
			}
			JSONArray messages = data.optJSONArray("message");
			for (int i = 0; messages != null && i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				message.put("appId", app.getOrginAppId());
				helper.getMsgComponentDao().createOrUpdate(fill(new MessageComponent(), message));
			}
		} catch (Exception e) {
			Log.e(TAG, "analysisAppCom " + app.getOrginAppId(), e);
		}
	}

	private static <T> T fill(T target, JSONObject obj) {
		Map<String, Method> setters = new HashMap<String, Method>();
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().startsWith("set") && m.getParameterTypes().length == 1) {
				setters.put(m.getName().substring(3).toLowerCase(Locale.US), m);
			}
		}
		Iterator<?> keys = obj.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String name = key.toLowerCase(Locale.US);
			Method setter = setters.get(name);
			if (setter == null && name.startsWith("is")) {
				setter = setters.get(name.substring(2));
			}
			Object value = obj.opt(key);
			if (setter == null || value == null || value == JSONObject.NULL) {
				continue;
			}
			if (value instanceof JSONObject || value instanceof JSONArray) {
				value = value.toString();
			}
			try {
				Class<?> type = setter.getParameterTypes()[0];
				Object arg;
				if (type == boolean.class || type == Boolean.class) {
					// 服务器的布尔值可能是 true/false，也可能是 "1"/"0"
					String text = String.valueOf(value);
					arg = "1".equals(text) || "true".equalsIgnoreCase(text);
				} else {
					arg = TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
				}
				if (arg != null || !type.isPrimitive()) {
					setter.invoke(target, arg);
				}
			} catch (Exception e) {
				Log.w(TAG, "skip " + key + "=" + value + ": " + e);
			}
		}
		return target;
	}
}
