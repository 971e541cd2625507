/*
 * Decides whether the micro app behind a WebView window may use a given JavaScript feature.
 * hasPermission parses the window id with JSAddress and reads that app's jsPermission text from
 * t_m_microapp. For a and m windows it looks the app up by id; for w windows it goes through the
 * t_m_component row. The permission is granted when that text contains the requested permission
 * string, one of the public constants such as PermAccess_Location.
 */
package com.minonix.iportal.service.js;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.minonix.iportal.db.DBHelper;

import java.sql.SQLException;

/**
 * 检查微应用是否拥有某权限的工具类
 */
public class JSCheckPermission { 
	private static JSCheckPermission instance = null;
	/**
	 * 调用系统拨打电话
	 */
	public static String PermCall_Phone = "iapp.perm.Call_Phone";
	/**
	 * 调用系统发短信
	 */
	public static String PermSend_SMS = "iapp.perm.Send_SMS";
	/**
	 * 调用客户端发电子邮件
	 */
	public static String PermSend_Email = "iapp.perm.Send_Email";
	/**
	 * 调用客户端拍照
	 */
	public static String PermTake_Photo = "iapp.perm.Take_Photo";
	/**
	 * 调用客户端录音
	 */
	public static String PermRecord_Audio = "iapp.perm.Record_Audio";
	/**
	 * 调用客户端获取好友列表
	 */
	public static String PermRead_Friends = "iapp.perm.Read_Friends";
	/**
	 * 打开客户端聊天界面
	 */
	public static String PermOpen_IM = "iapp.perm.Open_IM";
	/**
	 * 获取当前坐标
	 */
	public static String PermAccess_Location = "iapp.perm.Access_Location";
	/**
	 * 调用客户端震动
	 */
	public static String PermVibrate = "iapp.perm.Vibrate";
	
	/**
	 * Lazily creates the single instance on first use; the object holds no other state.
	 */
	public static JSCheckPermission getInstance() {
		if(instance == null) {
			instance = new JSCheckPermission();
		}
		return instance;
	}
	
	/**
	 * 判断当前微应用是否拥有某种权限
	 * @param context
	 * @param permType
	 * @param windowId
	 * @return
	 */
	public boolean hasPermission(Context context, String permType, String windowId) {
		boolean result;
		String jsPermissions = "";
		JSAddress address = new JSAddress(windowId);
		if(address.getProtocol().equals("a") || address.getProtocol().equals("m")) {
			String sql = "select jsPermission from t_m_microapp where id=?";
			GenericRawResults<String[]> rawResults;
			try {
				rawResults = DBHelper.getInstance(context).getMicroAppDao().queryRaw(sql, address.getPath());
				// If several rows come back, the last one wins; with none, jsPermissions stays the
				// empty string.
				for(String[] resultArray: rawResults)
	            {
	                jsPermissions = resultArray[0];
	            }
				rawResults.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				DBHelper.getInstance(context).close();
			}
		}else if(address.getProtocol().equals("w")){
			// 根据component的id查出所属微应用的权限信息
			String sql = "select a.jsPermission from t_m_microapp a join t_m_component ac on a.id=ac.appId where ac.id=?";
			GenericRawResults<String[]> rawResults;
			try {
				rawResults = DBHelper.getInstance(context).getMicroAppDao().queryRaw(sql, address.getPath());
				for(String[] resultArray: rawResults)
	            {
	                jsPermissions = resultArray[0];
	            }
				rawResults.close();
				
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				DBHelper.getInstance(context).close();
			}
		}
		
		// A plain containment test: stored text that includes iapp.perm.Vibrate grants
		// PermVibrate. Null or empty text, a failed query or any other protocol gives false.
		if(jsPermissions != null&&jsPermissions.length() != 0){
			if(jsPermissions.indexOf(permType) == -1){
				result = false;
			}else {
				result = true;
			}
		}else{
			result = false;
		}
		return result;
	}
}
