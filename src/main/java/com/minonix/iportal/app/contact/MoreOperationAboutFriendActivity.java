/*
 * Lets the logged-in user change a friend's remark, move the friend to another group (including
 * out of the blacklist, group id -10), or delete the friend. onCreate reads the contact's user id
 * and the origin screen from the intent extras. onResume polls every 500 ms until
 * FriendUtil.initDone, then initData loads the friend and group rows from the local database; a
 * FriendInitCompleteEvent on the bus reloads them too. Edits go through child screens (request
 * codes 3003 and 3007), whose results start server posts. On a "result" of "1", the local friend
 * table and the labels are updated through the shared friend, groupId and groupName fields.
 */
package com.minonix.iportal.app.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.GeneralContactActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.friend.DealFriendRequestActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.msg.friend.MsgGroupManageActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友的更多操作：修改备注、移动分组、删除好友
 */
public class MoreOperationAboutFriendActivity extends BaseActivity {
	private long myId; // 当前登陆的用户id
	private long contactId;// 当期联系人id

	/**
	 * Created in onActivityResult just before a move request; dismissed by both move handlers on
	 * success and on failure.
	 */
	private ProgressDialog progressDialog;

	private TextView remarkTextview;
	private LinearLayout remarkLayout;
	private TextView deleteFriendTextView;
	private LinearLayout groupLayout;
	private TextView groupTextView;
	private ImageView markArrow;
	private GifMovieView centerImageView;
	/**
	 * Set only from the group picker's result and shown after a successful move.
	 */
	String groupName;

	/**
	 * Filled lazily by getHelper.
	 */
	private DBHelper dbHelper = null;
	/**
	 * Group of the loaded friend, 0 until data loads. -10 marks the blacklist: it hides the remark
	 * arrow, blocks remark editing and sends a move to the blacklist endpoint.
	 */
	private long groupId;
	/**
	 * Origin label from the intent; after a delete it picks which screen to bring back.
	 */
	private String fromActivity;
	/**
	 * Set once a remark edit returns OK, so exitActivity reports RESULT_OK to the caller.
	 */
	private boolean isChangeRemark = false;
	/**
	 * Null until initData or onReciveChat finds the row; remark editing, deleting and moving do
	 * nothing while it is null.
	 */
	Friend friend;
	Group group;

	private OnClickListener changeRemarkListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Checked at click time, so a friend moved out of the blacklist on this screen can be
			// edited without reloading.
			if (groupId == -10) {
				Toast.makeText(MoreOperationAboutFriendActivity.this, "黑名单人员无法修改别名！", Toast.LENGTH_SHORT).show();
				return;
			}
			if (friend != null) {
				Intent intent = new Intent(getApplicationContext(), ContactMarkEditActivity.class);
				// Passes the text currently shown, trimmed, as the starting remark; the reply
				// comes back under request code 3003 in onActivityResult.
				intent.putExtra("remark", remarkTextview.getText().toString().trim());
				intent.putExtra("userId", friend.getId());
				startActivityForResult(intent, 3003);
			}
		}
	};

	private OnClickListener changeGroupListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Sends the current group id; the choice comes back under request code 3007, where a
			// missing friend is checked.
			Intent intent = new Intent(getApplicationContext(), MsgGroupManageActivity.class);
			intent.putExtra("groupId", groupId);
			startActivityForResult(intent, 3007);
		}
	};

	private OnClickListener deleteListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Both buttons share deleteFriendListener, which tells them apart by the which
			// argument.
			AlertDialog dialog = new AlertDialog.Builder(MoreOperationAboutFriendActivity.this).create();
			dialog.setTitle("提示");
			dialog.setMessage(getResources().getString(R.string.tip_delete_friend_before));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", deleteFriendListener);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", deleteFriendListener);
			dialog.show();
		}
	};

	private DialogInterface.OnClickListener deleteFriendListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (friend != null) {
					// The user id goes as a string because deleteDataFromNet splits a comma list;
					// one id gives a one-element array.
					deleteDataFromNet(friend.getUserId() + "", friend.getGroupId());
				}
			} else {
				dialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_function_friendmange);
		initActionBar();
		centerImageView = (GifMovieView) findViewById(R.id.title_actionbar_icon_base);
		if (FriendUtil.initDone) {
			centerImageView.setVisibility(View.GONE);
		}
		myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		markArrow = (ImageView) findViewById(R.id.mark_arrow_imageview);
		remarkTextview = (TextView) findViewById(R.id.remark_textview);
		remarkLayout = (LinearLayout) findViewById(R.id.remark_layout);
		remarkLayout.setOnClickListener(changeRemarkListener);
		groupTextView = (TextView) findViewById(R.id.group_textview);
		groupLayout = (LinearLayout) findViewById(R.id.group_layout);
		groupLayout.setOnClickListener(changeGroupListener);
		deleteFriendTextView = (TextView) findViewById(R.id.delete_friend);
		centerImageView.setVisibility(View.GONE);

		// A "userId" extra is read through toString and trim, so it may arrive as a number or a
		// string; a non-numeric value throws NumberFormatException, and without it contactId stays
		// 0.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.get("userId") != null) {
					contactId = Long.parseLong(bundle.get("userId").toString().trim());
				}
				if (bundle.get("fromActivity") != null) {
					fromActivity = bundle.get("fromActivity").toString();
				}

			}
		}
	}

	/**
	 * 初始化界面数据
	 */
	private void initData() {
		try {
			// 获取当前好友的信息
			friend = getHelper().getFriendDao().queryBuilder().where().eq("userId", contactId).and().eq("ownerId", myId).queryForFirst();

			// No row means the friendship is gone. The caller gets RESULT_OK with notFriend=true,
			// and the screen closes.
			if (friend == null) {
				Intent intents = new Intent();
				intents.putExtra("notFriend", true);
				SeuUtil.showShortToast("你们已经不是好友了", getApplicationContext());
				setResult(RESULT_OK, intents);
				finish();
			} else {
				groupId = friend.getGroupId();
				if (groupId == -10) {
					markArrow.setVisibility(LinearLayout.INVISIBLE);
				} else {
					markArrow.setVisibility(LinearLayout.VISIBLE);
				}
				remarkTextview.setText(friend.getRemark().trim());
				// The delete listener is attached only once a friend row exists, so tapping delete
				// before loading does nothing.
				deleteFriendTextView.setOnClickListener(deleteListener);
				// The group lookup has its own try, so a failure here leaves the remark and delete
				// listener already set and only the group label empty.
				try {
					group = getHelper().getGroupDao().queryForId(friend.getGroupId());
					if (group != null) {
						groupTextView.setText(group.getName());
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches the shared DBHelper on first use and keeps it for later calls.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		// 构建部分Actionbar参数
		ActionBarBuilder builder = new ActionBarBuilder(this);

		// 构建左边按钮
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);

		// 构建中间按钮
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("更多", 0);

		// 构建Actionbar背景
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);

		// The builder's options are applied to a new view, which CommonActionBar installs with the
		// same background drawable.
		SeuActionBarView actionbarView = new SeuActionBarView(this, null);
		actionbarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionbarView, this.getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Goes through exitActivity so a changed remark is reported to the caller.
			exitActivity();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled; a cancelled child screen changes nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 3003) {
				if (data != null) {
					String remark = data.getStringExtra("remark");
					// Only the label changes here; the in-memory friend keeps its old remark, and
					// isChangeRemark flags the change for the caller.
					remarkTextview.setText(remark);
					isChangeRemark = true;
				}
			}
			if (requestCode == 3007) {
				// A user id of 0 is treated as no friend, so no request is sent.
				if (friend != null && friend.getUserId() != 0) {
					// Stays 0 when the picker returns no extras.
					long groupIdNew = 0;
					if (data != null && data.getExtras() != null) {
						if (data.getExtras().get("groupId") != null) {
							groupIdNew = Long.parseLong(data.getExtras().get("groupId").toString());
						}
						// groupId is parsed again here, so a name without an id throws a
						// NullPointerException.
						if (data.getExtras().get("groupName") != null) {
							groupName = data.getExtras().get("groupName").toString();
							groupIdNew = Long.parseLong(data.getExtras().get("groupId").toString());
						}
					}
					// 显示正在修改的提示
					if (!isFinishing()) {
						progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog, getResources().getString(R.string.tip_move_group_ing));
					}
					// Example: a friend in group -10 who picks group 5 goes to
					// moveGroupFromBlackListNet(id, 5); a friend in group 2 goes to
					// moveGroupFromNet instead.
					if (groupId == -10) {
						// 从黑名单转到好友
						moveGroupFromBlackListNet(friend.getUserId() + "", groupIdNew);
					} else {
						// 移动群组
						moveGroupFromNet(friend.getUserId() + "", groupIdNew);
					}
				}
			}
		}
	}

	/**
	 * 移出黑名单
	 * 
	 * @param selectedIds
	 *         当前选择的id
	 * @param newGroupId
	 *         新的群组id
	 */
	private void moveGroupFromBlackListNet(String selectedIds, final long newGroupId) {
		final RequestParams params = new RequestParams();
		String url = Urls.Move_Friend_From_Blacklist;
		// Sent as plain form fields, unlike the JSON object the other two requests build, and the
		// request needs a logged-in session.
		params.put("groupId", newGroupId);
		params.put("userId", selectedIds);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.tip_move_group_ed),
								Toast.LENGTH_SHORT).show();
							JSONObject dataObject = response
								.getJSONObject("data");
							// The server returns a new friend record id. The raw update rewrites
							// the local row's primary key to it along with the group, and friend
							// is reloaded by that id so a later delete targets the right row.
							String friendId = dataObject.getString("friendId");
							try {
								getHelper().getFriendDao().executeRaw("update t_m_friend set id=?, groupId=? where id=?", friendId,
									newGroupId + "",
									friend.getId() + "");
								groupTextView.setText(groupName);
								groupId = newGroupId;
								if (groupId == -10) {
									markArrow.setVisibility(LinearLayout.INVISIBLE);
								} else {
									markArrow.setVisibility(LinearLayout.VISIBLE);
								}
								friend = getHelper().getFriendDao().queryForId(Long.parseLong(friendId));
							} catch (SQLException e) {
								e.printStackTrace();
							}
						} else {
							// A reason starting with "1" opens the add-friends screen; any other
							// reason is only logged.
							if (response.getString("reason").startsWith("1")) {
								Intent intent = new Intent(getApplicationContext(), MsgFriendsAddActivity.class);
								startActivity(intent);
							} else {
								SeuLogUtil.error(TAG, response.getString("reason"));
							}
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败");
					}
				}
				// The base handler runs after this screen's own handling.
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * 删除好友
	 * 
	 * @param groupId
	 */
	private void deleteDataFromNet(String selectedIds, final long groupId) {
		// Builds {"groupId":g,"userId":[ids]} under the key friendDelete. Example: selectedIds
		// "42" and groupId 3 give {"groupId":3,"userId":["42"]}. The groupId parameter shadows the
		// field.
		final RequestParams params = new RequestParams();
		final JSONObject groupidObj = new JSONObject();
		JSONArray userIdsAry = new JSONArray();
		try {
			groupidObj.put("groupId", groupId);
			String[] ids = selectedIds.split(",");
			for (String id : ids) {
				userIdsAry.put(id);
			}
			groupidObj.put("userId", userIdsAry);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.put("friendDelete", groupidObj);
		params.setNeedLogin(true);
		// Delete shows no progress dialog, so there is none to dismiss here.
		SeuHttpClient.getClient().post(Urls.DeleteFriend_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_delete_friend_ed), Toast.LENGTH_SHORT)
								.show();
							try {
								// The local row is removed by its primary key id, not by the
								// contact's userId.
								getHelper().getFriendDao().executeRaw("delete from t_m_friend where id=?", String.valueOf(friend.getId()));
							} catch (SQLException e) {
								e.printStackTrace();
							}
							Intent intent = null;
							// The return screen comes from fromActivity. Both "friendManage" and
							// "MainActivity" lead to MainActivity, as does a null or unknown
							// label.
							if (fromActivity != null && fromActivity.equals("friendManage")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, MainActivity.class);
							} else if (fromActivity != null && fromActivity.equals("DialogNewActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, DialogPersonActivity.class);
							} else if (fromActivity != null && fromActivity.equals("MainActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, MainActivity.class);
							} else if (fromActivity != null && fromActivity.equals("DealFriendRequestActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, DealFriendRequestActivity.class);
							} else if (fromActivity != null && fromActivity.equals("GeneralContactActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, GeneralContactActivity.class);
							} else if (fromActivity != null && fromActivity.equals("ContactActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, ContactActivity.class);
							} else if (fromActivity != null && fromActivity.equals("SearchContactActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, SearchContactActivity.class);
							} else if (fromActivity != null && fromActivity.equals("MsgFriendsAddActivity")) {
								intent = new Intent(MoreOperationAboutFriendActivity.this, MsgFriendsAddActivity.class);
							} else {
								intent = new Intent(MoreOperationAboutFriendActivity.this, MainActivity.class);
							}
							if (intent != null) {
								// With CLEAR_TOP and SINGLE_TOP, an existing instance of the
								// target is brought to the front, and everything above it, this
								// screen included, is removed.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
								setResult(RESULT_OK);
								finish();
							}
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败");
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * 移动群组
	 * 
	 * @param selectedIds
	 * @param newGroupId
	 */
	private void moveGroupFromNet(String selectedIds, final long newGroupId) {
		// Same JSON shape as the delete request, under the key friendMove and holding the new
		// group id.
		final RequestParams params = new RequestParams();
		final JSONObject groupidObj = new JSONObject();
		JSONArray userIdsAry = new JSONArray();
		try {
			groupidObj.put("groupId", newGroupId);
			String[] ids = selectedIds.split(",");
			for (String id : ids) {
				userIdsAry.put(id);
			}
			groupidObj.put("userId", userIdsAry);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.put("friendMove", groupidObj);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.MoveFriend_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_move_group_ed), Toast.LENGTH_SHORT).show();
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// The in-memory friend is updated first, then saved with
							// createOrUpdate, so both stay in step.
							friend.setGroupId(newGroupId);
							try {
								getHelper().getFriendDao().createOrUpdate(friend);
								groupTextView.setText(groupName);
								// Later clicks and moves read the new group from this field; a
								// later move picks its endpoint by checking it for -10.
								groupId = newGroupId;
								if (groupId == -10) { // 黑名单
									markArrow.setVisibility(LinearLayout.INVISIBLE);
								} else {
									markArrow.setVisibility(LinearLayout.VISIBLE);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						} else {
							// On failure the label, field and local row keep the old group.
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败");
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}


	/**
	 * 退出当前activity
	 */
	public void exitActivity() {
		// Without a remark change, no result is set, so the caller gets the default cancelled
		// result.
		if (isChangeRemark) {
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// exitActivity runs first so the result is set before the default back handling closes the
		// screen.
		exitActivity();
		super.onBackPressed();
	}



	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	Handler handler = new Handler();

	@Override
	protected void onResume() {
		// 每500毫秒检查一次，好友数据初始化完成后再加载界面数据
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Until the flag is set, the runnable posts itself again 500 ms later. Each
				// onResume starts a new chain, and a chain keeps running until the flag is true.
				if (FriendUtil.initDone) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Called on the main thread, so runOnUiThread runs initData at once.
							initData();
						}
					});
				} else {
					handler.postDelayed(this, 500);
				}
			}
		}, 500);

		super.onResume();
		// Registered after super and unregistered in onPause, so events arrive only while the
		// screen is in front.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	@Subscribe
	public void onReciveChat(FriendInitCompleteEvent event) {
		// Only events whose msg is "1" are handled; any other value is ignored.
		if (event.msg.equals("1")) {
			try {

				// Reuses the friend already loaded by initData when there is one.
				if (friend == null) {
					friend = getHelper().getFriendDao().queryBuilder().where().eq("userId", contactId).and().eq("ownerId", myId).queryForFirst();
				}
				if (friend == null) {
					Intent intents = new Intent();
					intents.putExtra("notFriend", true);
					SeuUtil.showShortToast("你们已经不是好友了", getApplicationContext());
					setResult(RESULT_OK, intents);
					finish();
					return;
				}
				group = getHelper().getGroupDao().queryForId(friend.getGroupId());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Unlike initData, a missing group row here also ends the screen with notFriend=true.
			if (group == null) {
				Intent intents = new Intent();
				intents.putExtra("notFriend", true);
				SeuUtil.showShortToast("你们已经不是好友了", getApplicationContext());
				setResult(RESULT_OK, intents);
				finish();
			} else {
				groupTextView.setText(group.getName());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the static init flag so it can be put back when the screen is recreated, because a
		// static field does not survive the process being killed.
		outState.putBoolean("initDone", FriendUtil.initDone);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the flag; if friend data was ready, the loading icon stays hidden.
		FriendUtil.initDone = savedInstanceState.getBoolean("initDone");
		if (FriendUtil.initDone) {
			centerImageView.setVisibility(View.GONE);
		}
	}
}
