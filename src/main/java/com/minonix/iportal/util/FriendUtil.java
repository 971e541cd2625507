package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 从服务器加载当前用户的好友分组和好友。请求带上本地的好友列表版本（friend_list_version），
 * 服务器返回 data：version、groups（id、name、sort）、friends（id、userId、userName、loginName、
 * remark、groupId、sex、hasPhoto、isActivated、mobilePhone、telePhone、email、pinyin、iconUrl、Field4）。
 * 版本与本地相同时不带 groups/friends，本地数据不动；否则用返回的数据替换本用户的分组（系统分组
 * -1、-10 保留）和好友。结束后 initDone 为 true，并发出 FriendInitCompleteEvent（"1" 成功，"0" 失败）。
 */
public class FriendUtil {

	public static boolean initDone = false;

	private static final String VERSION_KEY = "friend_list_version";

	public static void initFriendFomeNet(final Context context) {
		final Context ctx = context.getApplicationContext();
		final long ownerId = SeuMobileUtil.getLoginUserId(ctx);
		if (ownerId == 0) {
			return;
		}
		initDone = false;
		RequestParams params = new RequestParams();
		params.put("version", PreferenceUtil.getInstance(ctx).queryPersistUserString(VERSION_KEY));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Query_Friend_List_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				boolean ok = false;
				try {
					if (response != null && "1".equals(response.getString("result"))) {
						JSONObject data = response.getJSONObject("data");
						if (data.has("friends")) {
							save(ctx, ownerId, data.optJSONArray("groups"), data.getJSONArray("friends"));
						}
						PreferenceUtil.getInstance(ctx).savePersistUser(VERSION_KEY, data.optString("version", ""));
						ok = true;
					} else if (response != null) {
						SeuLogUtil.error("FriendUtil", response.optString("reason"));
					}
				} catch (Exception e) {
					SeuLogUtil.error("FriendUtil", "好友列表保存失败", e);
				}
				finish(ok);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				finish(false);
			}
		});
	}

	private static void finish(boolean ok) {
		initDone = true;
		BusProvider.getInstance().post(new FriendInitCompleteEvent(ok ? "1" : "0"));
	}

	private static void save(Context ctx, final long ownerId, final JSONArray groups, final JSONArray friends)
			throws Exception {
		final Dao<Friend, Long> friendDao = DBHelper.getInstance(ctx).getFriendDao();
		final Dao<Group, Long> groupDao = DBHelper.getInstance(ctx).getGroupDao();
		TransactionManager.callInTransaction(DBHelper.getInstance(ctx).getConnectionSource(), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				friendDao.executeRaw("delete from t_m_friend where ownerId=?", String.valueOf(ownerId));
				groupDao.executeRaw("delete from t_m_group where ownerId=? and id>0", String.valueOf(ownerId));
				for (int i = 0; groups != null && i < groups.length(); i++) {
					JSONObject g = groups.getJSONObject(i);
					if (g.getLong("id") <= 0) {
						continue;
					}
					Group group = new Group();
					group.setId(g.getLong("id"));
					group.setName(g.getString("name"));
					group.setSort(g.optInt("sort", 0));
					group.setSystem(false);
					group.setBlackList(false);
					group.setOwnerId(ownerId);
					groupDao.createOrUpdate(group);
				}
				for (int i = 0; i < friends.length(); i++) {
					friendDao.createOrUpdate(parseFriend(friends.getJSONObject(i), ownerId));
				}
				return null;
			}
		});
	}

	private static Friend parseFriend(JSONObject data, long ownerId) throws JSONException {
		Friend friend = new Friend();
		friend.setId(data.getLong("id"));
		friend.setUserId(data.getLong("userId"));
		friend.setUserName(data.optString("userName", ""));
		friend.setLoginName(data.optString("loginName", ""));
		friend.setRemark(data.optString("remark", ""));
		friend.setGroupId(data.optLong("groupId", -1));
		friend.setSex(data.optString("sex", ""));
		friend.setHasPhoto("1".equals(data.optString("hasPhoto")));
		friend.setActivated("1".equals(data.optString("isActivated")));
		friend.setMobilePhone(data.optString("mobilePhone", ""));
		friend.setTelephone(data.optString("telePhone", ""));
		friend.setEmail(data.optString("email", ""));
		friend.setPinyin(data.optString("pinyin", ""));
		friend.setIconUrl(data.optString("iconUrl", ""));
		friend.setField4(data.optString("Field4", ""));
		friend.setOwnerId(ownerId);
		return friend;
	}
}
