/*
 * Stores error messages reported by page JavaScript in the local error log, tagged with the micro
 * app that owns the calling window. JSAddress parses the window id. Depending on the protocol, its
 * path is taken either as the local app id or as the origin app id. The other id and the app name
 * are then filled in from the micro app table.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.webkit.WebView;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;

import java.sql.SQLException;
import java.util.Map;

public class ErrorLogCall implements JsCall {
	
	public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
		if("log".equals(action)) {
			Context context = SeuMobileUtil.getContext();
			String msg = params.get("content");
			String windowId = ((SeuWebView)webView).getCurWindowId();
			JSAddress address = new JSAddress(windowId);
			String protocol = address.getProtocol();
			// These defaults remain when the protocol is none of a, m or w, or when no matching
			// app row is found: both ids are 0 and the name is empty.
			String originAppId = "0";
			String appId = "0";
			MicroApp microApp = null;
			String appName = "";
			if(protocol.equals("a") || protocol.equals("m")) {
				appId = address.getPath();
				try {
					if(address.getPath()!=null){
						// A non-numeric path throws NumberFormatException, which is logged and
						// leaves microApp null, so only the id taken from the path is set.
						microApp = DBHelper.getInstance(context).getMicroAppDao().queryForId(Long.parseLong(address.getPath()));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if(microApp != null) {
					originAppId = microApp.getOrginAppId()+"";
				}
			} else if(protocol.equals("w")) {
				originAppId = address.getPath();
				try {
					if(address.getPath()!=null){
						// Here the path is matched against the orginAppId column, and the first
						// matching row supplies the local app id.
						microApp =  DBHelper.getInstance(context).getMicroAppDao().queryBuilder().where().eq("orginAppId", Long.parseLong(address.getPath())).queryForFirst();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if(microApp != null) {
					appId = microApp.getId()+"";
				}
			}
			if(microApp != null) {
				appName = microApp.getName();
			}
			SeuLogUtil.saveErrorLog2DB(appName, msg, originAppId, appId);
		}
		
		return null;
	}
}
