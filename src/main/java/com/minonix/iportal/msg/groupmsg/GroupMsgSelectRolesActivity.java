/*
 * Browses departments and people level by level and adds them to the shared recipient list.
 * currentDept is static so that GroupMsgSelectReceiverActivity can reset it to the root before
 * opening this page. path is a stack of the departments passed through: a department click pushes
 * onto it and back pops from it. loadDept clears the rows and requests either the role's
 * departments (the root, id -1) or a department's sub-departments and users, dropping responses
 * for a level no longer shown. A row shows as added when it, the current department or any
 * department on path is already in the shared list.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按角色和部门选群发接收人。currentDept 为正在看的部门：id 为 -1 时是起点，列出我的角色可发的
 * 部门（RoleDepartment_URL，data 为 [{id, name}]）；其他部门列出其下级部门和人员（FetchOrgUser_URL，
 * 参数 ouId、type 同 QueryOrgUser_URL，data 为 {orgs:[{id, name}], users:[{userId, userName}]}）。
 * 部门行点击进入，"添加"把部门或人放进 GroupMsgSelectReceiverActivity.dataOption。
 */
public class GroupMsgSelectRolesActivity extends BaseActivity {

	/**
	 * Static, so it survives between launches; it is null only before the first launch, when
	 * onCreate falls back to the root.
	 */
	public static ContactItem currentDept;

	/** 走过的上级部门，返回时逐级退回 */
	private List<ContactItem> path = new ArrayList<ContactItem>();
	/**
	 * Rows of the level being shown: departments first, then users, each in response order.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ReceiverAdapter adapter;
	private GifMovieView emptyView;
	private SeuActionBarView barView;

	/** 起点：我的角色 */
	static ContactItem rootDept() {
		Department root = new Department();
		root.setId(-1);
		root.setName("按角色选择");
		// loadDept and onSuccess test the id -1 to choose the role request and its array-shaped
		// data.
		return new ContactItem(root);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		listView.setBackgroundResource(R.color.page_bg);
		setContentView(listView);
		if (currentDept == null) {
			currentDept = rootDept();
		}
		// Must run before loadDept, which updates the title through barView; adapter and emptyView
		// must also exist before the first load.
		initActionBar();
		adapter = new ReceiverAdapter();
		listView.setAdapter(adapter);
		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactItem item = data.get(position);
				// Clicking a person row does nothing; people are added only with the add button.
				if (item.isDept()) {
					path.add(currentDept);
					currentDept = item;
					loadDept();
				}
			}
		});
		loadDept();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(currentDept.getName(), 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GroupMsgSelectRolesActivity.this, GroupMsgOrgUserSerarchActivity.class));
			}
		});
		builder.rightImageViewOptions(R.drawable.search);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	@Override
	public void onBackPressed() {
		if (path.isEmpty()) {
			finish();
		} else {
			// Going back re-requests the parent level instead of restoring its earlier rows.
			currentDept = path.remove(path.size() - 1);
			loadDept();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 搜索页可能加了接收人
		adapter.notifyDataSetChanged();
	}

	private void loadDept() {
		barView.updateCenterTextView(currentDept.getName());
		// Clearing first and showing the loading image leaves an empty list with a spinner while
		// the request is pending.
		data.clear();
		adapter.notifyDataSetChanged();
		emptyView.setMovieResource(R.drawable.iportal_loading);
		// Captured so the callback can compare it with currentDept when the response arrives.
		final ContactItem dept = currentDept;
		RequestParams params = new RequestParams();
		String url = Urls.RoleDepartment_URL;
		if (dept.getId() != -1) {
			url = Urls.FetchOrgUser_URL;
			// Only non-root levels send type and ouId; the root request carries no parameters
			// besides the login flag.
			params.put("type", 1);
			params.put("ouId", String.valueOf(dept.getId()));
		}
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Identity comparison: if the user moved to another level before this response
				// arrived, it is dropped and the newer request fills the list.
				if (dept != currentDept) {
					return;
				}
				try {
					if (response != null && response.getString("result").equals("1")) {
						if (dept.getId() == -1) {
							// For the root, data is itself the department array.
							addDepts(response.getJSONArray("data"), dept.getId());
						} else {
							JSONObject obj = response.getJSONObject("data");
							addDepts(obj.optJSONArray("orgs"), dept.getId());
							JSONArray users = obj.optJSONArray("users");
							// optJSONArray gives null for a missing key, and the loop condition
							// checks for that; a missing userId still throws JSONException.
							for (int i = 0; users != null && i < users.length(); i++) {
								User user = new User();
								user.setId(users.getJSONObject(i).getLong("userId"));
								user.setUserName(users.getJSONObject(i).optString("userName"));
								user.setOrgId(dept.getId());
								data.add(new ContactItem(user));
							}
						}
					} else if (response != null) {
						SeuLogUtil.error(TAG, response.optString("reason"));
					}
				} catch (JSONException e) {
					// Rows parsed before the error stay in data and are shown.
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				}
				showResult();
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				showResult();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	private void addDepts(JSONArray depts, long parentId) throws JSONException {
		for (int i = 0; depts != null && i < depts.length(); i++) {
			Department dept = new Department();
			dept.setId(depts.getJSONObject(i).getLong("id"));
			dept.setName(depts.getJSONObject(i).optString("name"));
			// parentId is the id of the level being shown, -1 for the root's departments.
			dept.setParentDeptId(parentId);
			data.add(new ContactItem(dept));
		}
	}

	private void showResult() {
		// The loading image switches to the empty image only when nothing was loaded. A failed
		// request also ends here with the list that loadDept already cleared.
		if (data.isEmpty()) {
			emptyView.setMovieResource(R.drawable.no_person);
		}
		adapter.notifyDataSetChanged();
	}

	/** 已选：本身已选，或所在部门（一路向上）已整体选中 */
	private boolean isAdded(ContactItem item) {
		List<ContactItem> selected = GroupMsgSelectReceiverActivity.dataOption;
		// Example: path is [root, A] and currentDept is B; if A is in the list, every row under B
		// shows as added.
		if (selected.contains(item) || selected.contains(currentDept)) {
			return true;
		}
		for (ContactItem dept : path) {
			if (selected.contains(dept)) {
				return true;
			}
		}
		return false;
	}

	private class ReceiverAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids; rows are looked up in data by position.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are reused, so the text, image, visibility and click listener are set
			// again for every position.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_group_message_receiver, parent, false);
			}
			final ContactItem item = data.get(position);
			((TextView) view.findViewById(R.id.contacter_name)).setText(item.getName());
			ImageView head = (ImageView) view.findViewById(R.id.contacter_img);
			if (item.isDept()) {
				head.setImageResource(R.drawable.group_round);
			} else {
				ShowHeadUtil.getInstance(GroupMsgSelectRolesActivity.this).showListHead((ShowHeadResult) null, head, item.getId());
			}
			// The arrow marks department rows, which open on click.
			view.findViewById(R.id.contacter_add_arrow).setVisibility(item.isDept() ? View.VISIBLE : View.GONE);
			boolean added = isAdded(item);
			View addView = view.findViewById(R.id.group_msg_add_view);
			addView.setVisibility(added ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.group_msg_added_view).setVisibility(added ? View.VISIBLE : View.GONE);
			addView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Notifying this adapter switches the row to the added view at once; the
					// selection page picks up the new entry in its onResume.
					item.setAdd(true);
					GroupMsgSelectReceiverActivity.dataOption.add(item);
					notifyDataSetChanged();
				}
			});
			return view;
		}
	}
}
