/*
 * Searches the local group tables and shows each matching group once, with its total member count
 * and one matching member's name; tapping a row opens that group's chat. Every change to the
 * search box runs the query again on the UI thread and refills the shared data list. The adapter
 * then renders that list. The starting text comes from the "searchContent" extra, and setting it
 * triggers the first search.
 */
package com.minonix.iportal.msg.cluster;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.GenericRawResults;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 在本地群里搜索：群名或某个成员的姓名/拼音含搜索词的群（一行一个群，带人数和匹配的成员），点开群聊。
 */
public class MsgCluster2MemberSearchActivity extends BaseActivity {

	private XListView listView;
	private EditText searchEdit;
	private GifMovieView emptyView;
	/**
	 * Filled only by search, which clears the list first; read by the adapter and by the click
	 * handler.
	 */
	private List<ClusterMember> data = new ArrayList<ClusterMember>();
	private ClusterAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orguser_search);
		SeuUtil.hideActionBar(this);
		listView = (XListView) findViewById(R.id.app_search_listview);
		// Pull-to-refresh is off, but the list may still carry header views, which is why click
		// positions are adjusted by the header count.
		listView.setPullRefreshEnable(false);
		adapter = new ClusterAdapter();
		listView.setAdapter(adapter);
		emptyView = SeuUtil.setListEmptyView(this, listView, R.drawable.no_data);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts header views, so with one header the first result arrives as
				// position 1 and maps to index 0.
				ClusterMember item = data.get(position - listView.getHeaderViewsCount());
				Intent intent = new Intent(MsgCluster2MemberSearchActivity.this, DialogClusterActivity.class);
				// The chat screen expects addresses with a protocol prefix: "u:" for the logged-in
				// user and "b:" followed by the box id for the group.
				intent.putExtra("userId", "u:" + SeuMobileUtil.getLoginUserId(MsgCluster2MemberSearchActivity.this));
				intent.putExtra("targetId", "b:" + item.getBoxId());
				intent.putExtra("targetName", item.getBoxName());
				startActivity(intent);
			}
		});
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.setHint("搜索群、群成员");
		final View clearView = findViewById(R.id.clear_sc);
		clearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while there is text, including text that is only
				// spaces.
				clearView.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				// The text is trimmed first, so input made only of spaces gives an empty query and
				// an empty list.
				search(s.toString().trim());
			}
		});
		findViewById(R.id.search_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(searchEdit.getText().toString().trim());
			}
		});
		findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String content = getIntent().getStringExtra("searchContent");
		// setText fires afterTextChanged, so a passed-in search term is searched at once, and an
		// empty one shows the empty state.
		searchEdit.setText(content == null ? "" : content);
	}

	private void search(String text) {
		data.clear();
		if (text.length() > 0) {
			// The term is wrapped as a substring pattern; "li" becomes "%li%" and matches any name
			// containing "li".
			String like = "%" + text + "%";
			try {
				// The member join keeps only members whose name or pinyin matches, so cm.userName
				// is null when only the group name matched. GROUP BY collapses each group to one
				// row. The subquery counts all of the group's members, not only the matching ones.
				GenericRawResults<String[]> rows = DBHelper.getInstance(this).getClusterDao().queryRaw(
						"SELECT c.boxId, c.groupName, cm.userName,"
								+ " (SELECT COUNT(*) FROM t_m_cluster_member m WHERE m.boxId=c.boxId)"
								+ " FROM t_m_cluster c LEFT JOIN t_m_cluster_member cm ON cm.boxId=c.boxId"
								+ " AND (cm.userName LIKE ? OR cm.pinyin LIKE ?)"
								+ " WHERE c.groupName LIKE ? OR cm.boxId IS NOT NULL GROUP BY c.boxId",
						like, like, like);
				// Columns come back as strings in SELECT order: box id, group name, matched member
				// name or null, member count.
				for (String[] row : rows) {
					ClusterMember item = new ClusterMember();
					item.setBoxId(row[0]);
					item.setBoxName(row[1]);
					item.setUserName(row[2]);
					item.setCount(Integer.parseInt(row[3]));
					data.add(item);
				}
				// Skipped if an exception is thrown while reading rows; the catch only logs, so
				// the rows read so far stay in the list.
				rows.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The empty view shows the no-data image after every search, whether or not the search
		// found anything.
		emptyView.setMovieResource(R.drawable.no_data);
		adapter.notifyDataSetChanged();
	}

	private class ClusterAdapter extends BaseAdapter {
		/**
		 * The same placeholder is used while a group icon loads and when loading fails; images are
		 * cached in memory and on disk.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.group_round).showImageOnFail(R.drawable.group_round)
				.cacheInMemory(true).cacheOnDisk(true).build();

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
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_msg_cluster_search, parent, false);
			}
			ClusterMember item = data.get(position);
			((TextView) view.findViewById(R.id.group_name)).setText(item.getBoxName() + "(" + item.getCount() + ")");
			TextView memberView = (TextView) view.findViewById(R.id.member_name);
			// A null member name means the row matched on the group name only, so no member line
			// is shown.
			memberView.setText(item.getUserName() == null ? "" : "包含：" + item.getUserName());
			// Each group icon is fetched by box id from the message-box URL.
			ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + item.getBoxId(),
					(ImageView) view.findViewById(R.id.cluster_img), options);
			return view;
		}
	}
}
