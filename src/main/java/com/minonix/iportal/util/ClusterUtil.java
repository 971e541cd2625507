/*
 * Keeps a local table of group members and their roles for each box id. updateClusterMembers
 * replaces a box's rows with the server's list. checkClusterManagerOrMaster and getClusterMembers
 * read only those rows, so they reflect the last successful refresh.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群（消息盒子 boxId）成员的查询和更新
 */
public class ClusterUtil {

	/**
	 * Looks up the DAO on every call rather than caching it.
	 */
	private static Dao<ClusterMember, Long> memberDao(Context ctx) throws SQLException {
		return DBHelper.getInstance(ctx).getDao(ClusterMember.class);
	}

	/** 成员角色：1 管理员，2 群主 */
	private static final int ROLE_MANAGER = 1;

	/**
	 * 当前用户是否是界面所示群（界面的 boxId 参数）的管理员或群主，依据本地群成员表中的角色
	 */
	public static boolean checkClusterManagerOrMaster(Activity activity) {
		String boxId = activity.getIntent().getStringExtra("boxId");
		if (boxId == null) {
			return false;
		}
		try {
			GenericRawResults<String[]> rows = memberDao(activity).queryRaw(
					"select role from t_m_cluster_member where boxId=? and userId=?", boxId,
					String.valueOf(SeuMobileUtil.getLoginUserId(activity)));
			try {
				for (String[] row : rows) {
					// Roles 1 and 2 both pass the >= 1 test. An unparsable role throws, is caught
					// below, and gives false. The results are closed in finally even when the
					// method returns early.
					if (row[0] != null && Integer.parseInt(row[0]) >= ROLE_MANAGER) {
						return true;
					}
				}
			} finally {
				rows.close();
			}
		} catch (Exception e) {
			Log.e("ClusterUtil", "checkClusterManagerOrMaster " + boxId + ": " + e.getMessage());
		}
		return false;
	}

	/** 从服务器取群的成员及其角色（GROUP_QUERY_MEMBER_URL），替换本地记录的该群成员 */
	public static void updateClusterMembers(final Context ctx, final String boxId) {
		RequestParams params = new RequestParams();
		params.put("boxId", boxId);
		SeuHttpClient.getClient().post(Urls.GROUP_QUERY_MEMBER_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.getString("result").equals("1")) {
						JSONArray array = response.getJSONArray("data");
						Dao<ClusterMember, Long> dao = memberDao(ctx);
						// Deletes the box's old rows before inserting, so the table mirrors the
						// server list. An exception partway through stops the remaining inserts
						// and is only logged.
						dao.executeRaw("delete from t_m_cluster_member where boxId=?", boxId);
						for (int i = 0; i < array.length(); i++) {
							ClusterMember member = ReflectUtil.fromJsonString(array.getJSONObject(i).toString(), ClusterMember.class);
							// Stamps each member with the requested box id, so the delete, role
							// and count queries find it.
							member.setBoxId(boxId);
							dao.create(member);
						}
					}
				} catch (Exception e) {
					Log.e("ClusterUtil", "updateClusterMembers " + boxId + ": " + e.getMessage());
				}
				// The parent handler runs after the local update, whether that update succeeded or
				// not.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/** 本地记录的群成员人数 */
	public static int getClusterMembers(Context ctx, String boxId) {
		try {
			// countOf returns a long, which is narrowed to int; any error gives 0.
			return (int) memberDao(ctx).queryBuilder().where()
					.eq("boxId", boxId).countOf();
		} catch (Exception e) {
			Log.e("ClusterUtil", "getClusterMembers " + boxId + ": " + e.getMessage());
			return 0;
		}
	}
}
