/*
 * Searches the local database as the user types and shows three short result sections: friends,
 * message groups that have a matching member, and users. Each text change clears the three shared
 * lists and runs initFriendData, initFriendData1 and initFriendData2. It fills the avatar maps for
 * the friend and user rows, cuts each list down, and notifies the three inner adapters that read
 * those same list objects. A section's "more" layout appears when it has more than three hits and
 * opens a fuller search screen with the trimmed query; tapping a row opens a contact detail screen
 * or a group dialog.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.msg.cluster.MsgCluster2MemberSearchActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.friend.MsgFriendsSearchActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MsgContactsSearchActivity extends BaseActivity{
	
	/**
	 * Created on first use by getHelper and reused by all three query methods.
	 */
	private DBHelper dbHelper;
	
	private Dao<Friend,Long> friendDao;
	
	private EditText searchEditText;
	private ImageView cancelSearchImageView;
	private SimpleScrollListView friendSearchListView;
	private SimpleScrollListView friendSearchListView1;
	private SimpleScrollListView friendSearchListView2;
	private MsgFriendsSearchAdapter msgFriendsSearchAdapter;
	private MsgFriendsSearchAdapter1 msgFriendsSearchAdapter1;
	private MsgFriendsSearchAdapter2 msgFriendsSearchAdapter2;
	
	private LinearLayout clearsell;
	
	/**
	 * The adapter built in onCreate holds this exact list object, so the search clears and refills
	 * it in place; assigning a new list here would leave the adapter showing the old rows.
	 */
	private List<Friend> friendList = new ArrayList<Friend>();
	private TextView emptyView;
	private LinearLayout haveDataLayout;
	//头像
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private LinearLayout friendBodyLayout;
	private LinearLayout friendBodyLayout1;
	private LinearLayout friendBodyLayout2;
	
	/**
	 * Shared with msgFriendsSearchAdapter1 the same way as friendList, so it is only ever cleared
	 * and refilled in place.
	 */
	private List<ClusterMember> friendList1 = new ArrayList<ClusterMember>();
	private Map<Long, ShowHeadResult> map1 = new HashMap<Long, ShowHeadResult>();

	/**
	 * Shared with msgFriendsSearchAdapter2; cleared and refilled in place on each search.
	 */
	private List<User> friendList2 = new ArrayList<User>();
	private Map<Long, ShowHeadResult> map2 = new HashMap<Long, ShowHeadResult>();
	
	private LinearLayout friendMoreLayout;
	private Dao<User,Long> userDao;
	private LinearLayout friendMoreLayout1;
	private LinearLayout friendMoreLayout2;

	/**
	 * Lazily fetches the DBHelper instance once and caches it in dbHelper for later calls.
	 */
	private DBHelper getHelper() {
        if (dbHelper == null) {
        	dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_msg_contacts_search);
		SeuUtil.hideActionBar(this);
		
		searchEditText = (EditText)findViewById(R.id.search_editText);
		friendSearchListView = (SimpleScrollListView)findViewById(R.id.friend_search_listview);
		friendSearchListView1 = (SimpleScrollListView)findViewById(R.id.friend_search_listview_1);
		friendSearchListView2 = (SimpleScrollListView)findViewById(R.id.friend_search_listview_2);
		msgFriendsSearchAdapter  = new MsgFriendsSearchAdapter(this,friendList);
		msgFriendsSearchAdapter1  = new MsgFriendsSearchAdapter1(this,friendList1);
		msgFriendsSearchAdapter2  = new MsgFriendsSearchAdapter2(this,friendList2);
		friendSearchListView.setAdapter(msgFriendsSearchAdapter);
		friendSearchListView1.setAdapter(msgFriendsSearchAdapter1);
		friendSearchListView2.setAdapter(msgFriendsSearchAdapter2);
		
		emptyView = (TextView)findViewById(R.id.empty_friend_search);
		friendBodyLayout = (LinearLayout)findViewById(R.id.friend_body_layout);
		friendBodyLayout1 = (LinearLayout)findViewById(R.id.friend_body_layout_1);
		friendBodyLayout2 = (LinearLayout)findViewById(R.id.friend_body_layout_2);
		cancelSearchImageView = (ImageView)findViewById(R.id.cancel_search_img);
		
		friendMoreLayout = (LinearLayout)findViewById(R.id.friend_more_layout);
		friendMoreLayout1 = (LinearLayout)findViewById(R.id.friend_more_layout_1);
		friendMoreLayout2 = (LinearLayout)findViewById(R.id.friend_more_layout_2);
		
		haveDataLayout = (LinearLayout)findViewById(R.id.have_data_layout);
		
		// The screen starts in the empty state until the first non-empty query produces results.
		emptyView.setVisibility(View.VISIBLE);
		haveDataLayout.setVisibility(View.GONE);
		
		clearsell = (LinearLayout)findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);
		
		
		cancelSearchImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The length test uses the untrimmed text, but the queries use the trimmed text:
				// typing "  " passes this test, trims to "", and the three query methods return
				// empty lists, so the empty view is shown.
				if(s.toString().length()>0){
					clearsell.setVisibility(View.VISIBLE);
					// The lists are emptied before querying so rows from the previous keystroke
					// never mix with the new results.
					friendList.clear();
					friendList1.clear();
					friendList2.clear();
					String searchContent = searchEditText.getText().toString().trim();
					List<Friend> data = initFriendData(searchContent);
					List<ClusterMember> data1 = initFriendData1(searchContent);
					List<User> data2 = initFriendData2(searchContent);
					// No section has hits, so the whole results area is hidden and emptyView is
					// shown with whatever text it last held.
					if(data.size() == 0 && data1.size() == 0 && data2.size() == 0){
						emptyView.setVisibility(View.VISIBLE);
						haveDataLayout.setVisibility(View.GONE);
					}else{
						emptyView.setVisibility(View.GONE);
						// The text is set while the view is hidden, so it is in place the next
						// time a query finds nothing.
						emptyView.setText("无结果");
						haveDataLayout.setVisibility(View.VISIBLE);
						// initFriendData asks for at most 4 rows, so a size above 3 means exactly
						// 4 came back and there are more matches than this screen shows.
						if(data.size()>0){
							friendBodyLayout.setVisibility(View.VISIBLE);
							//更多
							if(data.size()>3){
								friendMoreLayout.setVisibility(View.VISIBLE);
							}else{
								friendMoreLayout.setVisibility(View.GONE);
							}
							
							// Friend rows are keyed by getUserId, so the avatar lookup uses those
							// ids as strings; the adapter later reads the map with the same
							// userId.
							String[] values = new String[data.size()];
							for(int i = 0 ;i < data.size() ;i++){
								values[i] = data.get(i).getUserId()+"";
							}
							// The map field is replaced rather than filled in place, which works
							// because the inner adapters read the outer field each time getView
							// runs.
							map = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(values);
						}else{
							friendBodyLayout.setVisibility(View.GONE);
						}
						
						if(data1.size()>0){
							friendBodyLayout1.setVisibility(View.VISIBLE);
							
							//更多
							if(data1.size()>3){
								friendMoreLayout1.setVisibility(View.VISIBLE);
							}else{
								friendMoreLayout1.setVisibility(View.GONE);
							}
						}else{
							friendBodyLayout1.setVisibility(View.GONE);
						}
						
						if(data2.size()>0){
							friendBodyLayout2.setVisibility(View.VISIBLE);
							//更多
							if(data2.size()>3){
								friendMoreLayout2.setVisibility(View.VISIBLE);
							}else{
								friendMoreLayout2.setVisibility(View.GONE);
							}
							
							// User rows are keyed by getId, matching the lookup in
							// MsgFriendsSearchAdapter2.
							String[] values = new String[data2.size()];
							for(int i = 0 ;i < data2.size() ;i++){
								values[i] = data2.get(i).getId()+"";
							}
							map2 = ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(values);
						}else{
							friendBodyLayout2.setVisibility(View.GONE);
						}
					
					}
					// Keeps at most three rows per section. With 4 friends returned, all 4 are
					// added and the 4th is removed, leaving 3 shown while the "more" layout is
					// visible. The same step is applied to the cluster list, whose query has no
					// row limit: with 6 groups, only the last is removed and 5 are shown.
					if(data.size()<4){
						friendList.addAll(data);
					}else{
						friendList.addAll(data);
						friendList.remove(friendList.size()-1);
					}
					
					if(data1.size()<4){
						friendList1.addAll(data1);
					}else{
						friendList1.addAll(data1);
						friendList1.remove(friendList1.size()-1);
					}
					
					if(data2.size()<4){
						friendList2.addAll(data2);
					}else{
						friendList2.addAll(data2);
						friendList2.remove(friendList2.size()-1);
					}
					
					// Called after both the lists and the avatar maps are updated, so the redrawn
					// rows find their avatar data.
					msgFriendsSearchAdapter.notifyDataSetChanged();
					msgFriendsSearchAdapter1.notifyDataSetChanged();
					msgFriendsSearchAdapter2.notifyDataSetChanged();
				}else{
					clearsell.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText("");
					haveDataLayout.setVisibility(View.GONE);
				}
			}
		});
		
		friendMoreLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MsgContactsSearchActivity.this,MsgFriendsSearchActivity.class);
				String searchContent = searchEditText.getText().toString().trim();
				// The fuller search screen receives the trimmed query under "searchContent", the
				// same text that produced the current results.
				intent.putExtra("searchContent", searchContent);
				startActivity(intent);
			}
		});
		
		friendMoreLayout1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MsgContactsSearchActivity.this,MsgCluster2MemberSearchActivity.class);
				String searchContent = searchEditText.getText().toString().trim();
				intent.putExtra("searchContent", searchContent);
				startActivity(intent);
				
			}
		});
		
		friendMoreLayout2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A static field on ContactActivity is set before starting SearchContactActivity,
				// so that screen sees fromType 0 when it opens.
				ContactActivity.fromType = 0;
				Intent intent = new Intent(MsgContactsSearchActivity.this,SearchContactActivity.class);
				String searchContent =searchEditText.getText().toString().trim();
				intent.putExtra("searchContent", searchContent);
				startActivity(intent);
			}
		});
		
		friendSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// position indexes straight into friendList, which holds exactly the rows the list
				// view shows.
				Intent intent = new Intent(MsgContactsSearchActivity.this,ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "friend");
				intent.putExtra("fromActivity", "friendManage");
				intent.putExtra("userName", friendList.get(position).getUserName());
				intent.putExtra("user", friendList.get(position).getUserId());
				startActivity(intent);
			}
			
		});
		
		
		friendSearchListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MsgContactsSearchActivity.this,DialogClusterActivity.class);
				// The dialog screen gets the logged-in user id prefixed with "u:" and the group's
				// boxId prefixed with "b:".
				intent.putExtra("userId","u:"+SeuMobileUtil.getLoginUserId(MsgContactsSearchActivity.this));
				intent.putExtra("targetId","b:"+friendList1.get(position).getBoxId());
				intent.putExtra("targetName",friendList1.get(position).getBoxName());
				startActivity(intent);
			}
			
		});
		friendSearchListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent(MsgContactsSearchActivity.this,ContactSomeOneDetailActivity.class);
				intent.putExtra("fromActivity", "friendManage");
				intent.putExtra("userName", friendList2.get(position).getUserName());
				intent.putExtra("user", friendList2.get(position).getId());
				startActivity(intent);
				
			}
		});
		
		
		
		
	}
	
	/**
	 * Clearing the text fires afterTextChanged with an empty string, which hides the clear button
	 * and the results.
	 */
	private View.OnClickListener clearListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			searchEditText.setText("");
			
		}
	};
	
	/**
	 * Returns friends whose userName, pinyin, loginName or remark contains the term, capped at 4
	 * rows. On an empty term it returns an empty list without querying. On SQLException it logs
	 * the error and returns an empty list.
	 */
	private List<Friend> initFriendData(String accountOrName){
		List<Friend> data = new ArrayList<Friend>();
		try {
			dbHelper = getHelper();
			friendDao = dbHelper.getFriendDao();
			QueryBuilder<Friend, Long> fbuilder = friendDao.queryBuilder();
			List<Friend> fs = null;
			if(accountOrName.equals("")){
				return data;
				
			}else{
				// The four LIKE tests are joined by OR, and limit(4) fetches one row more than the
				// three shown so the caller can tell whether to show "more".
				fs = fbuilder.limit(4).where().like("userName", "%"+accountOrName+"%").or().like("pinyin", "%"+accountOrName+"%").or().like("loginName", "%"+accountOrName+"%").or().like("remark", "%"+accountOrName+"%").query();
			}
			
			if(fs != null && fs.size()>0){
				data.addAll(fs);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Builds one ClusterMember per group that has a member whose userName or pinyin contains the
	 * term, filling boxId, group name, one matching member name and the group's total member
	 * count. Two raw queries run on friendDao's connection. On SQLException the items built so far
	 * are returned.
	 */
	private List<ClusterMember> initFriendData1(String accountOrName){
		List<ClusterMember> items = new ArrayList<ClusterMember>();
		 
		try {
			dbHelper = getHelper();
			friendDao = dbHelper.getFriendDao();
			if(!accountOrName.equals("")){
				// GROUP BY c.boxId collapses several matching members of one group into a single
				// row. Columns come back in the order boxId, groupName, userName, which is why
				// result[0], result[1] and result[2] are read as such.
				GenericRawResults<String[]> results = friendDao.queryRaw("SELECT c.boxId,c.groupName,cm.userName FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND (cm.userName LIKE ? OR cm.pinyin LIKE ?)  GROUP BY c.boxId  ",
						"%"+accountOrName+"%","%"+accountOrName+"%");
				Iterator<String[]> iter = results.iterator();
				while(iter.hasNext()){
					ClusterMember item = new ClusterMember();
					String[] result = iter.next();
					item.setBoxId(result[0]);
					item.setBoxName(result[1]);
					item.setUserName(result[2]);
					items.add(item);
				}
				// The IN subquery picks the groups with any matching member, and the outer join
				// then counts every member of those groups. For example, a group of 5 where 1
				// member matches yields count 5, not 1.
				GenericRawResults<String[]> results1 = friendDao.queryRaw("SELECT c.boxId,COUNT(c.boxId) FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND c.boxId IN(SELECT c.boxId  FROM t_m_cluster c , t_m_cluster_member cm WHERE c.boxId=cm.boxId  AND (cm.userName LIKE ? OR cm.pinyin LIKE ?) ) GROUP BY c.boxId",
						"%"+accountOrName+"%","%"+accountOrName+"%");
				Iterator<String[]> iter1 = results1.iterator();
				while(iter1.hasNext()){
					String[] result = iter1.next();
					// Counts are matched back to items by comparing boxId strings; each count row
					// is checked against every item.
					for(ClusterMember item: items){
						if(item.getBoxId().equals(result[0])){
							// The raw count arrives as a string column and is parsed to an int
							// here.
							item.setCount(Integer.parseInt(result[1]));
						}
					}
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return items;
	}
	
	/**
	 * Same search as initFriendData, but over the User table: four OR'd LIKE tests capped at 4
	 * rows, an empty list for an empty term, and an empty list after a logged SQLException.
	 */
	private List<User> initFriendData2(String accountOrName){
		List<User> data = new ArrayList<User>();
		try {
			dbHelper = getHelper();
			userDao = dbHelper.getUserDao();
			QueryBuilder<User, Long> fbuilder = userDao.queryBuilder();
			List<User> fs = null;
			if(accountOrName.equals("")){
				return data;
			}else{
				fs = fbuilder.limit(4).where().like("userName", "%"+accountOrName+"%").or().like("pinyin", "%"+accountOrName+"%").or().like("loginName", "%"+accountOrName+"%").or().like("remark", "%"+accountOrName+"%").query();
			}
			
			if(fs != null && fs.size()>0){
				data.addAll(fs);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes image loading that onPause suspended while the activity was in the background.
		ImageLoader.getInstance().resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
	
	/**
	 * Renders friend rows from the shared friendList, showing the remark or user name and an
	 * avatar looked up in the outer map field.
	 */
	public class MsgFriendsSearchAdapter extends BaseAdapter {

		private Context ctx;
		private List<Friend> data;
		private LayoutInflater inflater;

		public MsgFriendsSearchAdapter(Context ctx, List<Friend> data) {
			this.ctx = ctx;
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);
		}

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
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Friend item = (Friend) getItem(position);
			View view = null;
			ViewHolder holder = null;
			// A new row view gets a fresh holder, while a recycled row reuses the holder stored in
			// its tag by an earlier getView call.
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ViewHolder();

				holder.selectButton = (ImageView) view
						.findViewById(R.id.selectButton);
				holder.friendImg = (ImageView) view
						.findViewById(R.id.friend_img);
				holder.friendName = (TextView) view
						.findViewById(R.id.friend_name);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.selectButton.setVisibility(View.GONE);
			// A non-empty remark wins over the user name. If both are null or empty, the text is
			// left as it was.
			if (item.getRemark() != null && !(item.getRemark().equals(""))) {
				holder.friendName.setText(item.getRemark());
			} else if (item.getUserName() != null
					&& !(item.getUserName().equals(""))) {
				holder.friendName.setText(item.getUserName());
			}
			// The avatar data comes from map, keyed by userId; it was filled for the current
			// results before notifyDataSetChanged.
			ShowHeadUtil.getInstance(ctx).showListHead(
					map.get(item.getUserId()), holder.friendImg, item.getUserId());

			// The tag is set on every call, which stores the holder for a newly inflated view so a
			// later recycle can find it.
			view.setTag(holder);
			return view;
		}

		private class ViewHolder {
			ImageView selectButton;
			ImageView friendImg;
			TextView friendName;
		}
	}
	
	/**
	 * Renders group rows with the group name, member count, one matching member name and a round
	 * icon fetched from the network.
	 */
	public class MsgFriendsSearchAdapter1 extends BaseAdapter {
		
		private List<ClusterMember> data;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		public MsgFriendsSearchAdapter1(Context ctx, List<ClusterMember> data) {
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);
			// The placeholder drawable is shown while an icon loads and when it fails. Icons are
			// cached in memory and on disk, so scrolling back does not fetch them again.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.nologon_my)
			.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new SimpleBitmapDisplayer()).build();

		}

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
			// ClusterMember rows have no numeric id used here, so the list position serves as the
			// row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClusterMember item = (ClusterMember) getItem(position);
			View view = null;
			ViewHolder holder = null;
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_cluster_search, null);
				holder = new ViewHolder();
				
				holder.clusterImg = (ImageView)view.findViewById(R.id.cluster_img);
				holder.groupName = (TextView)view.findViewById(R.id.group_name);
				holder.memberName = (TextView) view.findViewById(R.id.member_name);
				
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// The count shown in parentheses is the total member count set by the second query in
			// initFriendData1.
			holder.groupName.setText(item.getBoxName()+"("+item.getCount()+")");
			holder.memberName.setText("包含："+item.getUserName());
			// The icon URL is built per group by adding type=icon and that group's boxId to the
			// message box URL.
			String iconUrl = Urls.GET_MESSAGE_BOX_URL+ "?type=icon&boxId="+ item.getBoxId();
			ImageUtil.showNetWorkRoundImage(iconUrl, holder.clusterImg,
					options);
			view.setTag(holder);
			return view;
		}

		private class ViewHolder {
			ImageView clusterImg;
			TextView groupName;
			TextView memberName;
		}
	}
	
	
	/**
	 * Renders user rows the same way MsgFriendsSearchAdapter renders friends, but keyed by
	 * User.getId.
	 */
	public class MsgFriendsSearchAdapter2 extends BaseAdapter {

		private Context ctx;
		private List<User> data;
		private LayoutInflater inflater;

		public MsgFriendsSearchAdapter2(Context ctx, List<User> data) {
			this.ctx = ctx;
			this.data = data;
			this.inflater = LayoutInflater.from(ctx);

		}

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
			// The row id is the user's database id rather than the position.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			User item = (User) getItem(position);
			View view = null;
			ViewHolder holder = null;
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_msg_friendmanage, null);
				holder = new ViewHolder();

				holder.selectButton = (ImageView) view
						.findViewById(R.id.selectButton);
				holder.friendImg = (ImageView) view
						.findViewById(R.id.friend_img);
				holder.friendName = (TextView) view
						.findViewById(R.id.friend_name);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.selectButton.setVisibility(View.GONE);
			if (item.getRemark() != null && !(item.getRemark().equals(""))) {
				holder.friendName.setText(item.getRemark());
			} else if (item.getUserName() != null
					&& !(item.getUserName().equals(""))) {
				holder.friendName.setText(item.getUserName());
			}
			
			// Avatar data comes from map2, whose keys are the same getId values collected in
			// afterTextChanged.
			ShowHeadUtil.getInstance(ctx).showListHead(
					map2.get(item.getId()), holder.friendImg, item.getId());

			view.setTag(holder);
			return view;
		}

		private class ViewHolder {
			ImageView selectButton;
			ImageView friendImg;
			TextView friendName;
		}
	}
	

}
