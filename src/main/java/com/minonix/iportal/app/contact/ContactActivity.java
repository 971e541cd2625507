/*
 * Shows one level of the local address book. For a nonzero parentDept it lists that department's
 * child departments, then its members; for parentDept 0 it lists the top-level departments whose
 * ids are kept in preferences. initData fills the data list that the adapter shares and picks the
 * empty-view animation. It runs at creation and again when a ContactInitCompleteEvent reports
 * "ok", which arrives only while the activity is resumed. Returning from the detail or search page
 * reloads the general-contact ids that the adapter marks.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个部门的通讯录：先列子部门，再列部门里的人（本地库）。没有 parentDept 时（作为应用打开）列顶级部门。
 */
public class ContactActivity extends BaseActivity {

	/** 0：行上显示发消息图标；其他：显示添加到常用联系人 */
	public static int fromType = 0;

	/**
	 * 0 means the top level; the same value decides both the title lookup and the query branch in
	 * initData.
	 */
	private long parentDept;
	private String dataSource;
	/**
	 * This is the same list instance the adapter holds, so it is changed in place and each change
	 * is followed by notifyDataSetChanged.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ContactAdapter adapter;
	private GifMovieView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		parentDept = getIntent().getLongExtra("parentDept", 0);
		dataSource = getIntent().getStringExtra("dataSource");
		ListView listView = (ListView) findViewById(R.id.contact_listview);
		adapter = new ContactAdapter(this, data, generalContacts(), SeuMobileUtil.getLoginUserId(this));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemListener);
		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.iportal_loading);
		// The extras, adapter and empty view must already exist here, because initActionBar reads
		// dataSource and initData fills data and updates emptyView.
		initActionBar();
		initData();
	}

	private String generalContacts() {
		return PreferenceUtil.getInstance(this).queryPersistUserString("general_contact");
	}

	private void initActionBar() {
		// The title falls back to the dataSource extra, then to the default text, unless a
		// department row with id parentDept exists; for example, parentDept 0 keeps the fallback
		// whenever no department has id 0.
		String title = dataSource != null ? dataSource : "通讯录";
		try {
			Department dept = DBHelper.getInstance(this).getDeptDao().queryForId(parentDept);
			if (dept != null) {
				title = dept.getName();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(title, 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 3032 comes back through onActivityResult, which refreshes the
				// general-contact marks.
				startActivityForResult(new Intent(ContactActivity.this, SearchContactActivity.class), 3032);
			}
		});
		builder.rightImageViewOptions(R.drawable.search);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private void initData() {
		data.clear();
		try {
			DBHelper helper = DBHelper.getInstance(this);
			Dao<Department, Long> deptDao = helper.getDeptDao();
			if (parentDept == 0) {
				// 顶级部门的 id 存在 contact_toporgs（串或 JSON 数组）
				for (String id : topOrgIds()) {
					// Splitting on runs of non-digits leaves an empty first element when the
					// stored text starts with a non-digit; for example, "[12,34]" gives "", "12",
					// "34". The length check skips that element, and ids with no local department
					// row are dropped.
					Department dept = id.length() > 0 ? deptDao.queryForId(Long.parseLong(id)) : null;
					if (dept != null) {
						data.add(new ContactItem(dept));
					}
				}
			} else {
				// Subdepartments come first, then members, each ordered by its sort column;
				// membership rows whose user is missing locally are skipped.
				for (Department dept : deptDao.queryBuilder().orderBy("sort", true).where()
						.eq("parentDeptId", parentDept).query()) {
					data.add(new ContactItem(dept));
				}
				Dao<User, Long> userDao = helper.getUserDao();
				for (DepartmentUser du : helper.getDepartmentUserDao().queryBuilder().orderBy("sort", true)
						.where().eq("deptId", parentDept).query()) {
					User user = userDao.queryForId(du.getUserId());
					if (user != null) {
						data.add(new ContactItem(user));
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// With nothing to show, the loading animation stays while the contact sync is still
		// running and switches to the no-person image otherwise; onContactInit reruns this method
		// once the sync reports "ok".
		if (data.isEmpty()) {
			emptyView.setMovieResource(ContactUtilNew.isIniting ? R.drawable.iportal_loading : R.drawable.no_person);
		}
		adapter.notifyDataSetChanged();
	}

	private String[] topOrgIds() {
		// Any non-digit text separates ids, so both a plain list and a JSON array are accepted,
		// and trailing separators produce no empty element.
		return PreferenceUtil.getInstance(this).queryPersistUserString("contact_toporgs").split("[^0-9]+");
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ContactItem item = data.get(position);
			if (item.isDept()) {
				Intent intent = new Intent(ContactActivity.this, ContactActivity.class);
				// The child screen gets the same dataSource, so its fallback title matches this
				// one.
				intent.putExtra("parentDept", item.getId());
				intent.putExtra("dataSource", dataSource);
				startActivity(intent);
			} else {
				Intent intent = new Intent(ContactActivity.this, ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "ContactActivity");
				intent.putExtra("userName", item.getName());
				intent.putExtra("user", item.getId());
				startActivityForResult(intent, 3034);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// This runs for every request code, covering both 3032 (search) and 3034 (detail).
		super.onActivityResult(requestCode, resultCode, intent);
		// 详情页或搜索页可能改了常用联系人
		adapter.setIds(generalContacts());
		adapter.notifyDataSetChanged();
	}

	@Subscribe
	public void onContactInit(ContactInitCompleteEvent event) {
		// Any other message only swaps the loading animation for the no-person image, and only
		// when nothing is listed.
		if ("ok".equals(event.msg)) {
			initData();
		} else if (data.isEmpty()) {
			emptyView.setMovieResource(R.drawable.no_person);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen is registered only between onResume and onPause, so sync events posted while
		// it is hidden are not delivered; the list then keeps what the last initData found.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}
}
