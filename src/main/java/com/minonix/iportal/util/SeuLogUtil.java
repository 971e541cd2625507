/*
 * Logs to Logcat and keeps a capped history of error entries in the ErrorLog table, which can be
 * exported to a zipped JSON file and cleared. The error methods always store an entry. The debug
 * methods store one only when debug mode is on; that mode comes from a persisted preference cached
 * in a static field. Every stored entry goes through saveErrorLog2DB, which prefixes the phone
 * model and network type and trims old rows before inserting. saveErrorLog2File reads the same
 * table to build the export, and deleteErrorLog empties both the table and the exported files.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.ErrorLog;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeuLogUtil {

	// 定义常量
	private static final int true_value = 1;
	/**
	 * Marks the cached debug flag as not yet read; 0 means read and off, true_value means read and
	 * on.
	 */
	private static final int def_value = -1;
	/**
	 * The table is trimmed to this many rows before each insert, so it holds at most 201 rows
	 * after an insert.
	 */
	private static final long MAX_LOG_LIMIT = 200;

	/**
	 * 调试错误日志标志,true_value调试,def_value不调试
	 */
	private static int debug = def_value;

	/**
	 * 是否是调试模式
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean isLogDebug(Context ctx) {
		// Reads the preference only on the first call or after setLogDebug reset the cache; a null
		// ctx falls back to the context from SeuMobileUtil.
		if (debug == def_value) {
			boolean isLogDebug = PreferenceUtil.getInstance(
					(ctx == null) ? SeuMobileUtil.getContext() : ctx)
					.queryPersistSysBoolean("CLIENT_IN_DEBUG_MODEL");
			debug = (isLogDebug) ? true_value : 0;
		}
		return debug == true_value ? true : false;
	}

	/**
	 * 设置是否是调试
	 * 
	 * @param isLogDebug
	 *            true 调试模式 false 非调试模式
	 */
	public static void setLogDebug(Context ctx, boolean isLogDebug) {
		PreferenceUtil.getInstance(ctx).savePersistSys(
				"CLIENT_IN_DEBUG_MODEL", isLogDebug);
		// Resetting to def_value instead of storing the new value makes the next isLogDebug reread
		// the preference just saved.
		debug = def_value;
	}

	/**
	 * 打印log.d
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void debug(String tag, JSONObject msg) {
		Log.d(tag, msg != null ? msg.toString() : "");
		// Debug messages are stored only in debug mode, and the stored tag is prefixed with the
		// current activity class path while the Logcat tag is not.
		if (isLogDebug(null)) {
			saveErrorLog(SeuMobileUtil.getCurrentActivityClassPath() + "-"
					+ tag, msg != null ? msg.toString() : "", "0", "0");
		}
	}

	/**
	 * 异常时候使用打印log.d
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void debug(String tag, String msg) {
		Log.d(tag, msg != null ? msg.toString() : "");
		if (isLogDebug(null)) {
			saveErrorLog(SeuMobileUtil.getCurrentActivityClassPath() + "-"
					+ tag, msg, "0", "0");
		}
	}

	/**
	 * 打印log.d
	 * 
	 * @param tag
	 * @param msg
	 * @param t
	 */
	public static void debug(String tag, String msg, Throwable t) {
		Log.d(tag, msg, t);
		if (isLogDebug(null)) {
			// The stored message is msg joined with the text of t, so the full stack trace reaches
			// Logcat only.
			saveErrorLog(SeuMobileUtil.getCurrentActivityClassPath() + "-"
					+ tag, msg + t, "0", "0");
		}
	}

	/**
	 * 打印log.e
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void error(String tag, String msg) {
		// The error methods prefix the tag before logging, so Logcat and the stored entry carry
		// the same tag, and they store an entry regardless of debug mode.
		tag = SeuMobileUtil.getCurrentActivityClassPath() + "-" + tag;
		Log.e(tag, msg);
		saveErrorLog(tag, msg, "0", "0");
	}

	/**
	 * 打印log.e
	 * 
	 * @param tag
	 * @param msg
	 * @param t
	 */
	public static void error(String tag, String msg, Throwable t) {
		tag = SeuMobileUtil.getCurrentActivityClassPath() + "-" + tag;
		Log.e(tag, msg, t);
		// Only msg is stored; the throwable goes to Logcat alone.
		saveErrorLog(tag, msg, "0", "0");
	}

	/**
	 * 打印log.e
	 * 
	 * @param tag
	 * @param jsonMsg
	 * @param t
	 * @param headers
	 * @param stateCode
	 */
	public static void error(String tag, JSONObject jsonMsg, Throwable t,
			Header[] headers, int stateCode) {

		tag = SeuMobileUtil.getCurrentActivityClassPath() + "-" + tag;

		StringBuilder headerMsg = new StringBuilder();
		if (headers != null) {
			headerMsg.append("headers:");
			for (Header head : headers) {
				headerMsg.append(headerToString(head));
			}
		} else {
			headerMsg.append("header is null");
		}

		// Builds one text block with the JSON body, every header as name:value, the status code
		// and the throwable's message. The stored copy is the same text without the leading
		// jsonMsg: label.
		StringBuilder msgTemp = new StringBuilder("jsonMsg:")
				.append(jsonMsg != null ? jsonMsg.toString() : "").append("\n")
				.append(headerMsg.toString()).append("\n").append("stateCode:")
				.append(stateCode).append("\n").append("errorMsg:")
				.append((t != null) ? t.getMessage() : "");
		Log.e(tag, msgTemp.toString(), t);
		saveErrorLog(tag,
				(jsonMsg != null ? jsonMsg.toString() : "") + "\n"
						+ headerMsg.toString() + "\n" + "stateCode:"
						+ stateCode + "\n" + "errorMsg:"
						+ ((t != null) ? t.getMessage() : ""), "0", "0");
	}

	/**
	 * 保存错误日志到数据库
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void saveErrorLog2DB(String tag, String msg, String appId,
			String appVersionId) {
		// Null or empty messages are dropped before any database or network lookup.
		if (msg == null || msg.length() == 0) {
			return;
		}
		Context context = SeuMobileUtil.getContext();
		Dao<ErrorLog, Long> errorDao = null;
		try {
			errorDao = DBHelper.getInstance(context).getErrorDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		ErrorLog error = new ErrorLog();
		error.setUserId(SeuMobileUtil.getLoginUserId(context));
		// 获取手机网络状态
		ConnectivityManager connectionManager = (ConnectivityManager) SeuMobileUtil
				.getContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		// With no active network the type stays null, and the stored text shows null for the
		// network state.
		NetworkInfo mNetworkInfo = connectionManager.getActiveNetworkInfo();
		String w = null;
		if (mNetworkInfo != null) {
			w = mNetworkInfo.getTypeName();
		}

		error.setMsg("||手机型号：" + SeuMobileUtil.getPhoneModel() + "||网络状态："
				+ w + "||异常内容：" + msg);
		error.setTimestamp(System.currentTimeMillis() + "");
		error.setBaselineVersion("21.1");
		error.setModule(tag);
		error.setAppId(appId);
		error.setAppVersionId(appVersionId);
		// Deletes every row whose id is at least 200 below the current maximum before inserting.
		// For example, with ids 1 to 500 this removes 1 to 300, leaving 200 rows and 201 after the
		// insert.
		try {
			// 先删除再添加
			errorDao.executeRaw("delete from  "
					+ "t_m_errorlog where id <=(select max(id)-? from t_m_errorlog )",
					MAX_LOG_LIMIT + "");
			errorDao.create(error);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把错误日志导出
	 */
	public static void saveErrorLog2File(String tag) {
		// 获取数据库里保存的日志记录
		JSONArray arrayLog = new JSONArray();
		Context context = SeuMobileUtil.getContext();
		Dao<ErrorLog, Long> errorDao = null;
		try {
			errorDao = DBHelper.getInstance(context).getErrorDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		List<ErrorLog> list = null;
		try {
			// Rows are read in ascending id order so the exported array keeps insertion order.
			list = errorDao.queryBuilder().orderBy("id", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (list != null && list.size() > 0) {
			for (ErrorLog errorLog : list) {
				JSONObject objLog = new JSONObject();
				try {
					objLog.put("userId", errorLog.getUserId() + "");
					objLog.put("baselineVersion",
							errorLog.getBaselineVersion());
					objLog.put("timestamp",
							Long.parseLong(errorLog.getTimestamp()));
					objLog.put("module", errorLog.getModule());
					objLog.put("msg", errorLog.getMsg());
					objLog.put("appId", errorLog.getAppId());
					objLog.put("appVersionId", errorLog.getAppVersionId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				arrayLog.put(objLog);
			}
			// 创建文件，记录日志
			try {
				String path = "/sdcard/errorLog/errorLog.log";
				File file = new File(path);
				// The parent directory is created only when external storage is mounted; if it is
				// still missing, the write below throws and the error is logged under tag.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File parentFile = file.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
				}
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(arrayLog.toString().getBytes());
				fos.close();
				// 压缩出要发送的文件
				String zipPath = "/sdcard/errorLog/errorLog.zip";
				// The zip is built from the log file just written, and these are the two files
				// deleteErrorLog removes.
				ZipUtil.zip(path, zipPath);

			} catch (Exception e) {
				Log.e(tag, "an error occured while writing file...", e);
			}
		}
	}

	/**
	 * 保存错误日志
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void saveErrorLog(String tag, String msg, String appId,
			String appVersionId) {
		// 将错误日志保存到数据库
		saveErrorLog2DB(tag, msg, appId, appVersionId);
	}

	/**
	 * 判断是否有错误日志
	 * 
	 * @return
	 */
	public static boolean checkHasErrorLog() {
		Context context = SeuMobileUtil.getContext();
		Dao<ErrorLog, Long> errorDao = null;
		try {
			errorDao = DBHelper.getInstance(context).getErrorDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		List<ErrorLog> list;
		try {
			// Loads every row only to test whether any exist; a query failure counts as no log.
			list = errorDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 删除压缩日志文件和日志
	 */
	public static void deleteErrorLog() {
		// Removes the exported files first, then empties the table with a raw delete, so
		// checkHasErrorLog reports false afterwards unless that delete fails.
		File file = new File("/sdcard/errorLog/errorLog.zip");
		File file2 = new File("/sdcard/errorLog/errorLog.log");
		if (file.exists()) {
			file.delete();
		}
		if (file2.exists()) {
			file2.delete();
		}
		Context context = SeuMobileUtil.getContext();
		Dao<ErrorLog, Long> errorDao = null;
		try {
			errorDao = DBHelper.getInstance(context).getErrorDao();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		try {
			errorDao.executeRaw("delete from t_m_errorlog ");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats one header as name:value; the caller appends these one after another with no
	 * separator between them.
	 */
	static String headerToString(Header header) {
		StringBuilder rs = new StringBuilder();
		return rs.append(header.getName()).append(":").append(header.getValue()).toString();
	}

}
