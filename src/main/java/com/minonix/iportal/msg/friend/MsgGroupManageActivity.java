/*
 * Shows a single-choice list of the user's friend groups and returns the picked one to the caller.
 * onResume rebuilds groups from the database on every resume, in this order: the row with id -1,
 * then the logged-in user's own groups with positive ids, then the row with id -10 unless the
 * needBlack extra is "0". The names list is built in the same order as groups, so the click
 * handler can use the list position as an index into groups. The result intent carries groupId as
 * a long and groupName.
 */
package com.minonix.iportal.msg.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择好友分组：我的好友、自建分组、黑名单（needBlack 为 "0" 时不列）。groupId 为当前分组；
 * 选中后返回 groupId（long）和 groupName。"管理"打开分组管理（GroupManageActivity）。
 */
public class MsgGroupManageActivity extends BaseActivity {

	/**
	 * Parallel to the adapter's rows; onResume clears and refills it, and the click handler reads
	 * it.
	 */
	private List<Group> groups = new ArrayList<Group>();

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = new ListView(this);
		listView.setBackgroundResource(R.color.page_bg);
		setContentView(listView);
		initActionBar();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("groupId", groups.get(position).getId());
				intent.putExtra("groupName", groups.get(position).getName());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/** 每次回到本页都重读分组：分组管理里可能新建、改名、删除或调整了顺序 */
	@Override
	protected void onResume() {
		super.onResume();
		// A missing groupId extra reads as -1, which matches the id -1 row, so that row is
		// pre-checked by default.
		long current = getIntent().getLongExtra("groupId", -1);
		groups.clear();
		List<String> names = new ArrayList<String>();
		try {
			Dao<Group, Long> groupDao = DBHelper.getInstance(this).getGroupDao();
			// queryForId gives null when no row has that id; addGroup skips null, so a missing row
			// leaves no entry rather than a null element.
			addGroup(groupDao.queryForId(-1L));
			// With ascending set to false on both columns, higher sort values come first and ties
			// go to the higher id. Taking only ids above 0 keeps the -1 and -10 rows from
			// appearing twice.
			groups.addAll(groupDao.queryBuilder().orderBy("sort", false).orderBy("id", false).where()
					.eq("ownerId", SeuMobileUtil.getLoginUserId(this)).and().gt("id", 0).query());
			if (!"0".equals(getIntent().getStringExtra("needBlack"))) {
				addGroup(groupDao.queryForId(-10L));
			}
		} catch (SQLException e) {
			// On a database error the list still shows whatever rows were added before the
			// failure.
			e.printStackTrace();
		}
		for (Group group : groups) {
			names.add(group.getName());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Checks the row of the current group; if no id matches, nothing is checked.
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).getId() == current) {
				listView.setItemChecked(i, true);
			}
		}
	}

	private void addGroup(Group group) {
		if (group != null) {
			groups.add(group);
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("选择分组", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens group management without waiting for a result; changes made there show up
				// because onResume reloads the list on return.
				startActivity(new Intent(MsgGroupManageActivity.this, GroupManageActivity.class));
			}
		});
		builder.rightTextViewOptions("管理", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
}
