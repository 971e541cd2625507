/*
 * Runs a keyword search for organization users, posting one page at a time and showing the results
 * in a pull-to-refresh list that can also load more. The activity and its inner adapter share the
 * same data list and resultMap. Searching, refreshing and loading more all go through initData.
 * The needNet and isSearching flags block a new request until the current one answers. Each page
 * of results is checked against the static GroupMsgSelectReceiverActivity.dataOption list so that
 * rows already chosen show as added, and tapping add on a row appends it to that same list.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMsgOrgUserSerarchActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView listView;
	private GroupMessageSelectReceiverAdapter adapter;

	private List<ContactItem> data = new ArrayList<ContactItem>();

	/**
	 * The page number starts at 1 and goes up only when a response brings back at least one row,
	 * so the next load-more asks for the following page.
	 */
	private long page = 1;
	private long pageSize = 10;
	/**
	 * This acts as the in-flight guard: initData clears it before posting and both response
	 * callbacks set it again. While it is false, search clicks and load-more do nothing and a
	 * refresh only stops its indicator.
	 */
	private boolean needNet = true;
	/**
	 * Head display results keyed by user id, filled after each page and read by the adapter;
	 * entries are only added, never removed.
	 */
	private Map<Long, ShowHeadResult> resultMap = new HashMap<Long, ShowHeadResult>();

	private ImageView searchBack;

	private EditText searchEdit;

	private ImageView searchImg;

	private LinearLayout clearsell;

	private GifMovieView emptyView;

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().length() > 0) {
				clearsell.setVisibility(View.VISIBLE);
			} else {
				clearsell.setVisibility(View.GONE);
			}
		}
	};

	private long loginID;

	private View.OnClickListener clearListener =

	new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			searchEdit.setText("");
			data.clear();
			adapter.notifyDataSetChanged();
			if (emptyView != null) {
				emptyView.setMovieResource(R.drawable.no_person);
			}
		}
	};

	private String searchContent;

	private boolean isSearching = false;

	private View.OnClickListener searchListener =

	new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isSearching && needNet) {
				searchContent = searchEdit.getText().toString().trim();
				listView.setPullLoadEnable(true);
				page = 1;
				data.clear();
				adapter.notifyDataSetChanged();
				try {
					if (!searchContent.equals("")) {
						// The loading animation shows until a successful response with no rows
						// replaces it with no_person.
						emptyView = SeuUtil.setListEmptyView(
								getApplicationContext(), listView,
								R.drawable.iportal_loading);
						isSearching = true;
						initData();
					} else {
						Toast.makeText(getApplicationContext(), "请输入搜索内容",
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void loadView() {
		setContentView(R.layout.activity_orguser_search);
		SeuUtil.hideActionBar(this);
		listView = (XListView) findViewById(R.id.app_search_listview);
		adapter = new GroupMessageSelectReceiverAdapter(this, data);

		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(true);
		// Load-more stays off until a search turns it on, because there is no keyword yet.
		listView.setPullLoadEnable(false);
		listView.setAdapter(adapter);

		searchBack = (ImageView) findViewById(R.id.search_back);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchImg = (ImageView) findViewById(R.id.search_img);
		User user = SeuMobileUtil.getCurrentUser();
		loginID = user.getId();

		searchBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getCurrentFocus returns null when no view has focus, so the keyboard is hidden
				// only when one does.
				if (GroupMsgOrgUserSerarchActivity.this.getCurrentFocus() != null) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									GroupMsgOrgUserSerarchActivity.this
											.getCurrentFocus().getWindowToken(),
									0);
				}
				finish();
			}
		});
		searchImg.setOnClickListener(searchListener);
		clearsell = (LinearLayout) findViewById(R.id.clear_sc);
		clearsell.setOnClickListener(clearListener);
		clearsell.setVisibility(View.GONE);

		searchEdit.addTextChangedListener(textWatcher);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadView();
	}

	private void initData() {
		// Clearing needNet first turns a second call made before the response arrives into a
		// no-op.
		if (needNet) {
			needNet = false;
			searchOrgUserFromNet();
		}
	}

	private void searchOrgUserFromNet() {
		// currentDept is read from a static field of GroupMsgSelectRolesActivity and must be set
		// before a search. An id of -1 sends the login user id with type 0. Any other id is sent
		// itself with type 1; for example, dept 42 gives ouId "42" and type 1.
		final long deptId = GroupMsgSelectRolesActivity.currentDept.getId();
		String commitDeptId;
		if (deptId == -1) {
			commitDeptId = String.valueOf(SeuMobileUtil
					.getLoginUserId(getApplicationContext()));
		} else {
			commitDeptId = String.valueOf(deptId);
		}
		RequestParams params = new RequestParams();
		String url = Urls.QueryOrgUser_URL;

		params.put("pageSize", String.valueOf(pageSize));
		params.put("page", String.valueOf(page));
		params.put("type", deptId == -1 ? 0 : 1);
		params.put("ouId", new StringBuilder().append(commitDeptId).toString());
		params.put("keyWord", searchContent);

		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Both flags are reset so the user can retry; page and list stay as they
						// were.
						isSearching = false;
						needNet = true;
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								isSearching = false;
								needNet = true;
								String result = response.getString("result");
								// The string "1" marks success; any other result only logs the
								// server's reason.
								if (result.equals("1")) {
									JSONArray jArray = response
											.getJSONArray("data");

									// Rows pass through a HashSet, which drops repeats as
									// ContactItem's equals and hashCode define them and does not
									// keep the server's order.
									Set<ContactItem> set = new HashSet<ContactItem>();
									if (jArray.length() > 0) {
										page++;
										for (int i = 0; i < jArray.length(); i++) {
											JSONObject obj = jArray
													.getJSONObject(i);
											// userId and orgId are parsed from toString, so both
											// numeric and string JSON values are accepted.
											long id = Long.parseLong(obj.get(
													"userId").toString());
											String name = obj
													.getString("userName");
											String headUrl = obj
													.getString("headUrl");

											User user = new User();
											user.setId(id);
											user.setUserName(name);
											user.setIconUrl(headUrl);
											user.setOrgId(Long.parseLong(obj
													.get("orgId").toString()));
											ContactItem item = new ContactItem(
													user);
											set.add(item);
										}
									}

									data.addAll(set);

									// The last page is detected by count after duplicates are
									// removed. With pageSize 10, a page of 7 turns load-more off
									// and a page of 10 leaves it on.
									if (set.size() < pageSize) {

										listView.setPullLoadEnable(false);
									} else {
										listView.setPullLoadEnable(true);
									}

									// The ids cover every row loaded so far, not just this page,
									// so head results are queried again for earlier rows too.
									String[] ids = new String[data.size()];
									for (int i = 0; i < data.size(); i++) {
										ids[i] = new StringBuilder()
												.append(data.get(i).getId())
												.toString();
									}

									Map<Long, ShowHeadResult> _resultMap = ShowHeadUtil.getInstance(
											GroupMsgOrgUserSerarchActivity.this
													.getApplicationContext())
											.queryShowHeadResult(ids);
									resultMap.putAll(_resultMap);

									if (data.size() > 0) {
										// A row counts as already chosen only when the ids match
										// and both entries are the same kind, both users or both
										// depts, so a user and a dept that share an id don't
										// match.
										if (GroupMsgSelectReceiverActivity.dataOption != null
												&& data != null
												&& GroupMsgSelectReceiverActivity.dataOption
														.size() > 0
												&& data.size() > 0) {
											for (ContactItem item : data) {
												for (ContactItem item2 : GroupMsgSelectReceiverActivity.dataOption) {
													if (item2.getId() == item
															.getId()
															&& !item2.isDept()
															&& !item.isDept()) {
														item.setAdd(true);
													} else if (item2.getId() == item
															.getId()
															&& item2.isDept()
															&& item.isDept()) {
														item.setAdd(true);
													}
												}
											}
										}

										// 判断user是否已包含在dept中
										if (data != null && data.size() > 0) {
											// A user whose parent dept is already in the selection
											// is also shown as added.
											for (ContactItem item : data) {
												if (!item.isDept()) {
													long id = item
															.getParentDeptId();
													if (contain(
															id,
															GroupMsgSelectReceiverActivity.dataOption)) {
														item.setAdd(true);
													}
												}
											}
										}

										adapter.notifyDataSetChanged();

									} else if (emptyView != null) {

										emptyView
												.setMovieResource(R.drawable.no_person);
									}

									// Both indicators are stopped because this response may answer
									// either a refresh or a load-more.
									listView.stopLoadMore();
									listView.stopRefresh();
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(TAG, "解析json数据失败", e);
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

	/**
	 * Holds the activity's own list by reference, so the activity's clear and addAll calls show up
	 * after notifyDataSetChanged.
	 */
	private class GroupMessageSelectReceiverAdapter extends BaseAdapter {

		private class ViewHolder {
			TextView contacterName;
			TextView addView;
			TextView addedView;
			ImageView headImg;
			ImageView contacterAddArrow;
		}

		private Context ctx;
		private List<ContactItem> data;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		public GroupMessageSelectReceiverAdapter(Context ctx,
				List<ContactItem> data) {
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(this.ctx);
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.nologon_my)
					.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
					.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
					.build();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(final int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			View view = null;
			ViewHolder holder = null;
			final ContactItem item = (ContactItem) getItem(position);
			if (convertView == null) {
				view = inflater.inflate(R.layout.item_group_message_receiver,
						null);

				holder = new ViewHolder();
				holder.contacterName = (TextView) view
						.findViewById(R.id.contacter_name);
				holder.addView = (TextView) view
						.findViewById(R.id.group_msg_add_view);
				holder.addedView = (TextView) view
						.findViewById(R.id.group_msg_added_view);
				holder.headImg = (ImageView) view
						.findViewById(R.id.contacter_img);
				holder.contacterAddArrow = (ImageView) view
						.findViewById(R.id.contacter_add_arrow);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// The arrow is always hidden on this screen.
			holder.contacterAddArrow.setVisibility(View.GONE);

			// Exactly one of the add and added labels is visible, chosen by the item's isAdd flag.
			if (!item.isAdd()) {
				holder.addView.setVisibility(View.VISIBLE);
				holder.addedView.setVisibility(View.GONE);
			} else {
				holder.addedView.setVisibility(View.VISIBLE);
				holder.addView.setVisibility(View.GONE);
			}

			// The listener is rebuilt on every bind and captures this row's item, so a recycled
			// view never acts on an earlier item. The isAdd check keeps the same item from being
			// appended to dataOption twice. If dataOption is null, the row is still marked added
			// locally.
			holder.addView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!item.isAdd()) {

						item.setAdd(true);
						if (GroupMsgSelectReceiverActivity.dataOption != null) {
							GroupMsgSelectReceiverActivity.dataOption.add(data
									.get(position));
						}

						notifyDataSetChanged();
					}
				}
			});
			holder.contacterName.setText(item.getName());

			if (!item.isDept()) {
				// A user's head comes from the cached resultMap entry, which is null if that id
				// has not been queried yet; a dept gets the fixed group icon.
				ShowHeadUtil.getInstance(ctx).showListHead(
						resultMap.get(Long.valueOf(item.getId())),
						holder.headImg, item.getId());
			} else {
				holder.headImg.setImageResource(R.drawable.group_round);
			}

			return view;
		}

	}

	@Override
	protected void onResume() {
		// Image loading is paused while the screen is in the background and resumed when it
		// returns.
		ImageLoader.getInstance().resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		searchEdit.removeTextChangedListener(textWatcher);
		super.onDestroy();
	}

	private void loadMore() {
		initData();
	}

	@Override
	public void onRefresh() {
		// A refresh that arrives while a request is running only closes its indicator. Otherwise
		// it reloads from page 1 with the last searched keyword.
		if (!needNet) {
			listView.stopRefresh();
			return;
		}
		page = 1;
		data.clear();
		adapter.notifyDataSetChanged();
		loadMore();
	}

	@Override
	public void onLoadMore() {
		loadMore();
	}

	/**
	 * Returns true when the list holds a dept whose id equals the given id; users with that id are
	 * ignored, and the flag check ends the loop after the first match.
	 */
	private boolean contain(long id, List<ContactItem> list) {
		boolean flag = false;
		for (ContactItem i : list) {
			if (flag) {
				break;
			}
			if (i.isDept() && id == i.getId()) {
				flag = true;
			}
		}
		return flag;
	}

}
