/*
 * Lets the logged-in user rename, create, delete and drag-reorder their friend groups, keeping a
 * local ORMLite table and a remote server in step. Each change is posted to the server first; only
 * when the reply has result "1" does the code bump the stored "friend_list_version" counter, write
 * the same change to the local group table and reload the list from it through initData. The
 * adapter holds the very same list object as groupsData, so a drag reorders groupsData directly. A
 * changed order is sent only when the user leaves the screen, and the screen closes once the
 * server accepts it.
 */
package com.minonix.iportal.msg.friend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.RequestParams;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManageActivity extends BaseActivity {

	private DragSortListView groupListView;
	/**
	 * Built over groupsData itself, not a copy, so adapter edits and initData reloads act on one
	 * shared list.
	 */
	private GroupManageAdapter groupManageAdapter;
	private DBHelper dbHelper;
	private Dao<Group, Long> groupDao;
	/** 组数据 **/
	private List<Group> groupsData = new ArrayList<Group>();
	/** 记录删除分组 **/
	private List<Group> groupListForDelete = new ArrayList<Group>();

	private GifMovieView emptyView;

	private long ownerId;
	/**
	 * Id of the group whose delete icon was tapped last; the confirm dialog reads it after the
	 * click handler returns.
	 */
	private long currentGroupId;
	/**
	 * Static, so the flag belongs to the class and not to one screen instance; it is set by a drop
	 * and cleared by exitActivity.
	 */
	public static boolean sortHasChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_manage);
		ownerId = SeuMobileUtil.getLoginUserId(this);
		initActionBar();
		groupListView = (DragSortListView) findViewById(R.id.group_listview);

		// The adapter and drop listener must be attached before onResume, because onResume calls
		// initData, which notifies this adapter.
		groupManageAdapter = new GroupManageAdapter(this, groupsData);
		groupListView.setAdapter(groupManageAdapter);
		groupListView.setDropListener(onDrop);
		groupListView.setChoiceMode(DragSortListView.CHOICE_MODE_SINGLE);
		groupListView.setOnItemClickListener(editGroupListener);
		// Shows a loading animation until initData finds no rows and swaps it for the no-data
		// image.
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(),
				groupListView, R.drawable.iportal_loading);
	}

	private OnItemClickListener editGroupListener = new OnItemClickListener() {

		@SuppressLint("InflateParams")
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Rows with id -1 get no rename dialog; a tap on them does nothing.
			if (groupsData.get(arg2).getId() != -1) {

				View textEntryView = LayoutInflater.from(
						GroupManageActivity.this).inflate(
						R.layout.item_msg_group_dialog, null);
				final EditText etCon = (EditText) textEntryView
						.findViewById(R.id.edittext_edit);
				final Group group= groupsData.get(arg2);
				etCon.setText(group.getName());
				// Puts the cursor after the current name so the user can edit its end at once.
				etCon.setSelection(group.getName().length());
				((TextView) textEntryView.findViewById(R.id.edittext_view))
						.setText("编辑分组名称");
				TextView m_btnConfirm = (TextView) textEntryView
						.findViewById(R.id.plsBtnConfirm);
				TextView m_btnCancel = (TextView) textEntryView
						.findViewById(R.id.plsBtnCancel);
				final AlertDialog m_currDlg = new AlertDialog.Builder(
						GroupManageActivity.this).create();

				m_currDlg.setView(textEntryView);
				m_currDlg.show();
				// 设置点击屏幕Dialog不消失
				m_currDlg.setCancelable(false);

				OnClickListener clickListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						if (id == R.id.plsBtnConfirm) {
							String str = etCon.getText().toString().trim();
							// A blank or all-space entry is replaced by a fixed fallback name
							// rather than rejected.
							if (str.length() == 0) {
								str = "我的分组";
							}
							// Names over 20 characters only raise a toast; the dialog stays open
							// so the user can shorten the text.
							if(str.length()>20){
								Toast.makeText(getApplicationContext(), "输入的长度超过最大长度" ,
										Toast.LENGTH_LONG).show();
							}else{
								m_currDlg.cancel();
								// 执行网络请求
								updateGroupNameOnLine(str, group.getId());
							}
						} else if (id == R.id.plsBtnCancel) {
							m_currDlg.cancel();
						}
					}
				};
				m_btnConfirm.setOnClickListener(clickListener);
				m_btnCancel.setOnClickListener(clickListener);
			}

		}
	};
	private DropListener onDrop = new DropListener() {
		/** 分组调整排序 **/
		@Override
		public void drop(int from, int to) {
			// For [A,B,C] with from 0 and to 2, A is removed to give [B,C], then inserted at 2 to
			// give [B,C,A]; because the adapter list is groupsData, that is now the order that
			// will be saved.
			if (from != to) {
				sortHasChange = true;
				Group item = (Group) groupManageAdapter.getItem(from);
				groupManageAdapter.remove(item);
				groupManageAdapter.insert(item, to);
				// Moves the single-choice check mark along with the row so it stays on the same
				// group.
				groupListView.moveCheckState(from, to);
			}

		}
	};

	/**
	 * 修改分组名称
	 * 
	 */
	void updateGroupNameOnLine(final String groupName, final long groupId) {
		// Posts the new name with the group id; the local row changes only after the server
		// reports result "1".
		String url = Urls.Update_Group_Name_URL;
		RequestParams params = new RequestParams();
		params.put("groupName", groupName);
		params.put("groupId", groupId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									String version = PreferenceUtil
											.getInstance(getApplicationContext())
											.queryPersistUserString(
													"friend_list_version");
									// An empty stored version counts as 0, so the first bump
									// stores "1"; a stored "4" becomes "5".
									if (version.equals("")) {
										version = "0";
									}
									String tempm = (Integer.parseInt(version) + 1)
											+ "";
									PreferenceUtil
											.getInstance(getApplicationContext())
											.savePersistUser(
													"friend_list_version",
													tempm);
									Toast.makeText(getApplicationContext(),
											"修改成功", Toast.LENGTH_SHORT).show();
									try {
										// Updates only the row matching both the group id and the
										// logged-in owner, then reloads the list so the new name
										// shows.
										getHelper()
												.getGroupDao()
												.executeRaw(
														"update t_m_group set name=? where  id=? and ownerId=?",
														groupName,
														groupId + "",
														getLoginUserId() + "");
										initData();
									} catch (SQLException e) {
										e.printStackTrace();
									}
								} else {
									// A reply whose result is not "1" only logs its "reason"
									// field; neither the local data nor the list changes.
									SeuLogUtil.error(getApplicationContext()
											.toString(), response
											.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(getApplicationContext()
										.toString(), "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Hardware back and the action bar back button both go through exitActivity, so an unsaved
		// order is never silently dropped.
		exitActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from the local table on every resume, so changes stored elsewhere show when the
		// screen returns to view.
		initData();
	}

	public void exitActivity() {
		// 提交修改排序
		if (sortHasChange) {
			sortGroups();
			// Cleared before the reply arrives, so a second back press finishes the screen at once
			// instead of posting the order again.
			sortHasChange = false;
		} else {
			finish();
			overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);

		}

	}

	private void sortGroups() {
		JSONArray array = new JSONArray();
		for (int i = 0; i < groupsData.size(); i++) {
			JSONObject obj = new JSONObject();
			Group group = groupsData.get(i);
			try {
				obj.put("groupId", group.getId() + "");
				// Sort values count down from the top, so three groups get 2, 1 and 0; initData
				// orders by sort descending, which rebuilds the same top-to-bottom order.
				obj.put("sort", groupsData.size() - i - 1 + "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(obj);
		}
		final String url = Urls.AdjustFriendGroup_URL;
		RequestParams params = new RequestParams();
		// The whole list goes as one JSON string of {groupId, sort} pairs, with both values as
		// strings.
		params.put("groupAdjust", array.toString());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {

						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									String version = PreferenceUtil
											.getInstance(getApplicationContext())
											.queryPersistUserString(
													"friend_list_version");
									if (version.equals("")) {
										version = "0";
									}
									String tempm = (Integer.parseInt(version) + 1)
											+ "";
									PreferenceUtil
											.getInstance(getApplicationContext())
											.savePersistUser(
													"friend_list_version",
													tempm);
									try {
										groupDao = getHelper().getGroupDao();
									} catch (SQLException e1) {
										e1.printStackTrace();
									}
									// Writes the same countdown values into the local rows so a
									// later initData shows the order the server accepted.
									for (int i = 0; i < groupsData.size(); i++) {
										Group c = groupsData.get(i);
										c.setSort(groupsData.size() - i - 1);
										try {
											groupDao.createOrUpdate(c);
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}

									// Finishes only on result "1"; on any other reply the screen
									// stays open with the new order still shown.
									finish();
									overridePendingTransition(R.anim.hold,
											R.anim.push_bottom_out);
								} else {
									SeuLogUtil.error("RssColumnSelectActivity",
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error("RssColumnSelectActivity",
										"解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

				});
	}

	private void initData() {
		try {
			// Clears first so repeated calls rebuild the list instead of appending duplicates.
			groupsData.clear();
			groupDao = getHelper().getGroupDao();
			// Orders by sort descending and breaks ties by id descending, keeping only the
			// logged-in owner's groups and leaving out ids -10 and -1.
			Where<Group, Long> where = groupDao.queryBuilder()
					.orderBy("sort", false).orderBy("id", false).where();
			where.eq("ownerId", getLoginUserId()).and().ne("id", -10).and()
					.ne("id", -1);
			List<Group> rs = where.query();
			if (rs == null || rs.size() == 0) {
				// A null or empty result switches the empty view to the no-data image; the rows
				// are still added and the adapter notified.
				emptyView.setMovieResource(R.drawable.no_data);
			}
			// rs is passed to addAll even when the empty-view branch ran, so this relies on the
			// query returning a list rather than null.
			groupsData.addAll(rs);
			groupManageAdapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private long getLoginUserId() {
		// Returns 0 when no login user is stored, when the stored value is "0", or when its JSON
		// cannot be parsed.
		long ownerId = 0;
		String userJson = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("login_user");
		// The stored value is a JSON object, and its "userId" field is read as text, then parsed
		// as a long.
		if (userJson != null && userJson.length() > 0 && !userJson.equals("0")) {
			try {
				ownerId = Long.parseLong(new JSONObject(userJson).get("userId")
						.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ownerId;
	}

	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};

	private void initActionBar() {
		ActionBarBuilder builder = new ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("分组管理", 0);
		// The right action bar button opens the create-group dialog in rigClickListener.
		builder.rightViewOptions(R.drawable.app_bg, rigClickListener);
		builder.rightImageViewOptions(R.drawable.addfriend);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView mActionBarView = new SeuActionBarView(this, null);
		mActionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(
				this,
				mActionBarView,
				getResources()
						.getDrawable(R.drawable.actionbar_bg_app));
	}

	private OnClickListener rigClickListener = new OnClickListener() {
		@SuppressLint("InflateParams")
		@Override
		public void onClick(View arg0) {
			View textEntryView = LayoutInflater.from(GroupManageActivity.this)
					.inflate(R.layout.item_msg_group_dialog, null);
			final EditText etCon = (EditText) textEntryView
					.findViewById(R.id.edittext_edit);
			etCon.setHint("请输入分组名称");
			// The field starts empty, so this puts the cursor at position 0; the hint text only
			// shows while the field is empty.
			CharSequence text = etCon.getText();
			// 让光标到文字末尾
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

			((TextView) textEntryView.findViewById(R.id.edittext_view))
					.setText("创建分组");
			TextView m_btnConfirm = (TextView) textEntryView
					.findViewById(R.id.plsBtnConfirm);
			TextView m_btnCancel = (TextView) textEntryView
					.findViewById(R.id.plsBtnCancel);
			final AlertDialog m_currDlg = new AlertDialog.Builder(
					GroupManageActivity.this).create();

			m_currDlg.setView(textEntryView);
			m_currDlg.show();
			// 设置点击屏幕Dialog不消失
			m_currDlg.setCancelable(false);

			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (id == R.id.plsBtnConfirm) {
						String str = etCon.getText().toString().trim();
						// Same checks as renaming: a blank entry takes the fallback name, and over
						// 20 characters keeps the dialog open with a toast.
						if (str.length() == 0)
							str = "我的分组";
						if (str.length() > 20) {
							Toast.makeText(getApplicationContext(),
									"输入的长度超过最大长度", Toast.LENGTH_LONG).show();
						} else {
							m_currDlg.cancel();
							addDataToNet(str);
						}

					} else if (id == R.id.plsBtnCancel) {
						m_currDlg.cancel();
					}
				}
			};
			m_btnConfirm.setOnClickListener(clickListener);
			m_btnCancel.setOnClickListener(clickListener);

		}
	};

	/**
	 * 新建分组
	 * 
	 */
	private void addDataToNet(String groupName) {
		String url = Urls.AddGroup_URL;
		RequestParams params = new RequestParams();
		// Only the name is sent; the server's reply supplies the new group's id and sort.
		params.add("groupName", groupName);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							String info;
							try {
								if (response.getString("result").equals("1")) {
									String version = PreferenceUtil
											.getInstance(getApplicationContext())
											.queryPersistUserString(
													"friend_list_version");
									if (version.equals("")) {
										version = "0";
									}
									String tempm = (Integer.parseInt(version) + 1)
											+ "";
									PreferenceUtil
											.getInstance(getApplicationContext())
											.savePersistUser(
													"friend_list_version",
													tempm);
									info = "添加成功";
									JSONObject object = response
											.getJSONObject("data");
									Group group = new Group();
									// The local row is built from the reply's "data" object, and
									// its id, name and sort are read as strings and trimmed before
									// parsing.
									group.setId(Long.parseLong(object.get("id")
											.toString().trim()));
									group.setName(object.get("name").toString()
											.trim());
									group.setSort(Integer.parseInt(object
											.get("sort").toString().trim()));
									group.setSelected(false);
									group.setSystem(false);
									group.setBlackList(false);
									// Uses the ownerId field filled in onCreate, while initData
									// filters by getLoginUserId, so both must name the same user
									// for the new group to show.
									group.setOwnerId(ownerId);
									getHelper().getGroupDao().createOrUpdate(
											group);
									// Reloads from the table so the new group takes the place its
									// server-given sort value puts it in.
									initData();
									Toast.makeText(getApplicationContext(),
											info, Toast.LENGTH_SHORT).show();
								} else {
									info = response.getString("reason");
									SeuLogUtil.error(TAG, info);
								}
							} catch (JSONException e) {
								info = "解析json数据失败";
								SeuLogUtil.error(TAG, info);
							} catch (SQLException e) {
								info = "添加数据失败";
								SeuLogUtil.error(TAG, info);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	public class GroupManageAdapter extends BaseAdapter {
		private List<Group> data;
		private LayoutInflater inflater;
		private Context ctx;

		class ViewHolder {
			ImageView imgDelete;
			TextView txtgroupName;
		}

		public GroupManageAdapter(Context ctx, List<Group> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			// Reads the shared list directly, so any change to groupsData counts here once
			// notifyDataSetChanged is called.
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			// Row ids are group ids, not positions.
			return data.get(arg0).getId();
		}

		/**
		 * Both remove methods and insert notify the list view at once, so the drop listener needs
		 * no further refresh.
		 */
		public void remove(int arg0) {
			if (data != null && data.size() > 0) {
				data.remove(arg0);
			}
			notifyDataSetChanged();
		}

		public void remove(Group obj) {
			if (data != null && data.size() > 0) {
				data.remove(obj);
			}
			notifyDataSetChanged();
		}

		public void insert(Group obj, int arg0) {
			if (data != null) {
				data.add(arg0, obj);
			}
			notifyDataSetChanged();

		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Group item = (Group) getItem(position);
			ViewHolder holder;
			View view = convertView;
			// A new view gets a fresh holder; a recycled view carries the holder stored by setTag
			// at the end of an earlier getView call.
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.item_group_manage, null);
				holder.imgDelete = (ImageView) view
						.findViewById(R.id.img_delete_group);
				holder.txtgroupName = (TextView) view
						.findViewById(R.id.txt_group_name);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Ids -1 and -10 show a gray delete icon, and the click handler below ignores them.
			if (item.getId() == -1 || item.getId() == -10) {
				holder.imgDelete.setImageResource(R.drawable.rss_delete_gray);
			} else {
				holder.imgDelete.setImageResource(R.drawable.rss_delete);
			}
			holder.txtgroupName.setText(item.getName());
			// A new listener is bound on each getView so it always refers to the group now shown
			// in this row.
			holder.imgDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (item.getId() != -1 && item.getId() != -10) {
						List<Friend> list = null;
						try {
							// Counts the group's friends for the owner field; if the query throws,
							// list stays null and the group is then deleted with no prompt.
							list = getHelper().getFriendDao().queryBuilder()
									.where().eq("groupId", item.getId()).and()
									.eq("ownerId", ownerId).query();
						} catch (SQLException e) {
							e.printStackTrace();
						}
						// Holds exactly one group, which both the direct delete and the dialog
						// listener pass on.
						groupListForDelete.clear();
						currentGroupId = item.getId();
						groupListForDelete.add(item);
						if (list == null || list.size() == 0) {
							// 执行网络请求
							deleteDataFromNet(currentGroupId + "",
									groupListForDelete);

						} else {
							String msg = "删除分组后，该分组的人员会移动到默认分组，确认继续？";
							// With only one group left, a different warning message is shown.
							if (groupsData.size() == 1) {
								msg = "已是最后一个导航，确定删除？";
							}
							AlertDialog dialog = new AlertDialog.Builder(
									GroupManageActivity.this).create();
							dialog.setMessage(msg);
							dialog.setTitle("提示");
							dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
									"取消", deleteGroupListener);
							dialog.setButton(DialogInterface.BUTTON_POSITIVE,
									"确认", deleteGroupListener);
							dialog.show();
						}
					}
				}
			});

			view.setTag(holder);
			return view;
		}

		/**
		 * The dialog closes itself on either button; a negative press only dismisses it again.
		 */
		private DialogInterface.OnClickListener deleteGroupListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					deleteDataFromNet(currentGroupId + "", groupListForDelete);
				} else {
					dialog.dismiss();
				}
			}
		};

		private void deleteDataFromNet(String selectedIds,
				final List<Group> data) {
			String url = Urls.DeleteGroups_URL;
			RequestParams params = new RequestParams();
			JSONArray userIdsAry = new JSONArray();
			// Turns a comma-separated id string into a JSON array of strings, so "12" gives ["12"]
			// and "12,15" gives ["12","15"].
			String[] str = selectedIds.split(",");
			for (String st : str) {
				userIdsAry.put(st);
			}
			params.add("groupIds", userIdsAry.toString());
			params.setNeedLogin(true);
			SeuHttpClient.getClient().post(url, params,
					new SudyJsonHttpResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// A failed request only refreshes the rows, since nothing local has
							// been removed yet.
							groupManageAdapter.notifyDataSetChanged();
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (response != null) {
								String info;
								try {
									if (response.getString("result").equals("1")) {
										String version = PreferenceUtil
												.getInstance(
														getApplicationContext())
												.queryPersistUserString(
														"friend_list_version");
										if (version.equals("")) {
											version = "0";
										}
										String tempm = (Integer
												.parseInt(version) + 1) + "";
										PreferenceUtil.getInstance(
												getApplicationContext())
												.savePersistUser(
														"friend_list_version",
														tempm);
										info = "删除成功";
										// Removes each group locally and moves its friends to
										// group id -1, limited to the logged-in owner's rows.
										for (Group group : data) {
											getHelper().getGroupDao().delete(
													group);
											getHelper()
													.getFriendDao()
													.executeRaw(
															"update t_m_friend set groupId=-1 where  groupId=?and ownerId=?",
															group.getId() + "",
															getLoginUserId()
																	+ "");
										}

										// Reloads so the deleted groups drop out of both
										// groupsData and the view.
										initData();
										Toast.makeText(
												getApplicationContext(), info,
												Toast.LENGTH_SHORT).show();
									} else {
										info = response.getString("reason");
										SeuLogUtil.error(TAG, info);
									}
								} catch (JSONException e) {
									info = "解析json数据失败";
									SeuLogUtil.error(TAG, info);
								} catch (SQLException e) {
									info = "删除数据失败";
									SeuLogUtil.error(TAG, info);
								}
							}
							super.onSuccess(statusCode, headers, response);
						}
					});
		}
	}

	private DBHelper getHelper() {
		// Made on first use and then cached, so every database call in this screen shares one
		// helper.
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(this);
		return dbHelper;
	}
}
