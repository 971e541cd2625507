/*
 * Shows a contact directory with two tabs, each of which lists the child departments and members
 * of one root department found by name. onCreateView starts a network contact sync through
 * ContactUtilNew and then runs MyReadTask. MyReadTask reads rows from the local ORMLite database
 * in the background, and its onPostExecute replaces the shared data list that ContactAdapter
 * renders. A tab switch, an "ok" ContactInitCompleteEvent or the retry dialog's negative button
 * each rerun the same task. The fragment receives bus events only between onResume and onPause,
 * and a failed sync raises a retry dialog at most once per fragment instance.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactAdapter;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class ContactsFragmentTeacher extends BaseFragment {
	private View teacherView;
	private View parentsView;

	private TextView teacherTextview;
	private TextView parentsTextview;

	private String identity;// 用户的身份判断字符串
	private ListView listView;
	private LinearLayout emptyLayout;
	private GifMovieView emptyView;
	/**
	 * Backing list shared by reference with contactAdapter and the item click listener.
	 * onPostExecute clears and refills it in place, so the adapter sees updates without being
	 * rebuilt, and row positions index straight into it.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private Dao<Department, Long> deptDao = null;
	private String idsNames;
	private long myId;
	private ContactAdapter contactAdapter;
	private Department currentDept;
	/**
	 * Name of the root department whose children and members are listed. The tab listeners set it,
	 * doInBackground reads it, and it is passed to ContactActivity when drilling into a
	 * department. The default selects the teacher_textview tab's department.
	 */
	String dataSource = "教师";

	private SherlockFragmentActivity mCtx;

	public static ContactsFragmentTeacher newInstance() {
		ContactsFragmentTeacher fragment = new ContactsFragmentTeacher();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a SherlockFragmentActivity, or this cast throws
		// ClassCastException.
		this.mCtx = (SherlockFragmentActivity) activity;
	}

	private final AdapterView.OnItemClickListener itemListerner = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// arg2 is the clicked row position. It matches an index in data because the adapter
			// was built over this same list.
			ContactItem item = data.get(arg2);
			if (item.isDept()) {
				Intent i = new Intent(mCtx, ContactActivity.class);

				i.putExtra("parentDept", item.getId());
				i.putExtra("dataSource", dataSource);
				startActivity(i);
			} else {
				Intent intent = new Intent(mCtx,
						ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "ContactActivity");
				intent.putExtra("userName", data.get(arg2).getName());
				intent.putExtra("user", data.get(arg2).getId());
				// onActivityResult matches request code 3034 to reload the frequent-contact string
				// after the detail screen returns RESULT_OK.
				startActivityForResult(intent, 3034);
			}
		}
	};

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact_teacher, null);
		initView(view);
		// The sync runs alongside the local read below. initData shows whatever is already stored,
		// and the ContactInitCompleteEvent sent when the sync ends triggers a reload.
		ContactUtilNew.initContactFomeNet(mCtx, false);
		initData();
		return view;
	}

	private boolean hasShow = false;

	private void initView(View view) {
		// identity and myId must be set before any MyReadTask runs, because doInBackground
		// compares identity and queries by myId. onCreateView calls initView before initData to
		// keep that order.
		identity = SystemConfigUtil.getInstance(mCtx).getType();
		idsNames = PreferenceUtil.getInstance(mCtx).queryPersistUserString(
				"general_contact");
		myId = SeuMobileUtil.getLoginUserId(mCtx);

		teacherTextview = (TextView) view.findViewById(R.id.teacher_textview);
		parentsTextview = (TextView) view.findViewById(R.id.parents_textview);

		teacherTextview.setOnClickListener(detailOnlineListener);
		parentsTextview.setOnClickListener(historyConsumptionListener);
		teacherView = view.findViewById(R.id.teacher_view);
		parentsView = view.findViewById(R.id.parents_view);
		listView = (ListView) view.findViewById(R.id.listview_contact_teacher);
		// The adapter receives the stored general_contact string and the login user id.
		// onActivityResult later refreshes that string through setIds.
		contactAdapter = new ContactAdapter(mCtx, data, idsNames, myId);
		listView.setAdapter(contactAdapter);
		listView.setOnItemClickListener(itemListerner);
		view.findViewById(R.id.general_contact_entry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(mCtx, GeneralContactActivity.class));
			}
		});

		emptyView = (GifMovieView) view.findViewById(R.id.msg_empty_view);
		// The loading animation stays until the first read finishes; onPostExecute then hides the
		// layout or swaps the image.
		emptyView.setMovieResource(R.drawable.iportal_loading);
		emptyLayout = (LinearLayout) view.findViewById(R.id.msg_empty_layout);
		// A sync that failed before this view existed is shown at once instead of waiting for the
		// next bus event.
		if (ContactUtilNew.isErrorResult) {
			showDialog();
		}

	}

	private void showDialog() {
		// hasShow is never reset, so repeated errors show the dialog at most once per fragment
		// instance.
		if (!hasShow) {
			AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
			dialog.setTitle("提示");
			dialog.setMessage("网络原因更新通讯录失败，是否重试？");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
					editDiaologListener);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
					editDiaologListener);

			dialog.show();
			hasShow = true;
		}
	}

	private final DialogInterface.OnClickListener editDiaologListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The flag is cleared on either button so a recreated view does not prompt again.
			// Positive retries the sync, and its outcome arrives through the bus event. Negative
			// only reloads the local data.
			ContactUtilNew.isErrorResult = false;
			if (which == DialogInterface.BUTTON_POSITIVE) {
				ContactUtilNew.initContactFomeNet(mCtx, true);
			} else {
				dialog.dismiss();
				initData();
			}
		}
	};

	private final View.OnClickListener detailOnlineListener = new View.OnClickListener() {
		public void onClick(View v) {
			teacherFunction();
		}
	};
	private final View.OnClickListener historyConsumptionListener = new View.OnClickListener() {
		public void onClick(View v) {
			parentsFunction();
		}
	};

	private void teacherFunction() {
		dataSource = "教师";
		// The selected tab gets the highlight colours and the other tab is reset, then the list is
		// reloaded for the new dataSource.
		teacherView.setBackgroundColor(Color.parseColor("#34A7F9"));
		parentsView.setBackgroundColor(getResources().getColor(
				R.color.white_bg));
		teacherTextview.setTextColor(Color.parseColor("#5BB4F8"));
		parentsTextview.setTextColor(Color.parseColor("#909092"));
		initData();
	}

	private void parentsFunction() {
		dataSource = "家长";
		teacherView.setBackgroundColor(getResources().getColor(
				R.color.white_bg));
		parentsView.setBackgroundColor(Color.parseColor("#34A7F9"));
		teacherTextview.setTextColor(Color.parseColor("#909092"));
		parentsTextview.setTextColor(Color.parseColor("#5BB4F8"));
		initData();
	}

	private void initData() {
		// Each call starts a fresh task whose result replaces the whole list, so the last load to
		// complete decides what is shown.
		new MyReadTask().execute();
	}// ------------------initData()结束---------------------------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both request codes do the same refresh: re-read the frequent-contact string and redraw
		// the rows.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 3034) {
				idsNames = PreferenceUtil.getInstance(mCtx)
						.queryPersistUserString("general_contact");
				contactAdapter.setIds(idsNames);
				contactAdapter.notifyDataSetChanged();
			}
			if (requestCode == 3032) {
				idsNames = PreferenceUtil.getInstance(mCtx)
						.queryPersistUserString("general_contact");
				contactAdapter.setIds(idsNames);
				contactAdapter.notifyDataSetChanged();
			}

		}

	}

	class MyReadTask extends AsyncTask<Object, Integer, List<ContactItem>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<ContactItem> doInBackground(Object... params) {
			List<ContactItem> items = new ArrayList<ContactItem>();
			try {
				deptDao = DBHelper.getInstance(mCtx).getDeptDao();

				// Only when ContactShowType is 1, the teacher_textview tab's department is
				// selected and identity is "teacher" are the logged-in user's departments
				// prepended, one row per DepartmentUser found.
				if (Urls.ContactShowType == 1 && dataSource.equals("教师")
						&& identity.equals("teacher")) {
					try {
						Dao<DepartmentUser, Long> deptUserDao = DBHelper
								.getInstance(mCtx).getDepartmentUserDao();
						List<DepartmentUser> deptUsers = deptUserDao
								.queryBuilder()
								.where()
								.eq("userId", myId).query();
						for (DepartmentUser deptUser : deptUsers) {
							items.add(new ContactItem(deptDao
									.queryForId(deptUser.getDeptId())));
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}

				}
				try {
					// If several departments share the name, ordering by sort makes the lowest
					// sort value win. A null result adds no rows at all.
					currentDept = deptDao.queryBuilder()
							.orderBy("sort", true).where()
							.eq("name", dataSource)
							.queryForFirst();
					if (currentDept != null) {
						List<Department> depts = deptDao.queryBuilder()
								.orderBy("sort", true).where()
								.eq("parentDeptId", currentDept.getId())
								.query();
						for (Department dept : depts) {
							items.add(new ContactItem(dept));
						}
					}
					if (currentDept != null) {
						GenericRawResults<String[]> users;
						Dao<User, Long> userDao = DBHelper.getInstance(mCtx)
								.getUserDao();
						// For these configurations members keep their order within the department
						// (du.sort); otherwise they are sorted alphabetically by pinyin.
						if (Urls.TargetType == 701
								|| Urls.TargetType == 121
								|| Urls.NanWaiTeacher == 1) {

							users = userDao
									.queryRaw("select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by du.sort",
											currentDept.getId() + "");
						} else {

							users = userDao
									.queryRaw("select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by u.pinyin",
											currentDept.getId() + "");
						}

						// Each raw row is a String array in the select's column order: index 0 is
						// id and index 6 is isActivated. Flag columns are compared with 1, so "1"
						// becomes true and "0" becomes false.
						Iterator<String[]> iter = users.iterator();
						while (iter.hasNext()) {
							String[] result = iter.next();

							User user = new User();

							user.setId(Long.parseLong(result[0]));
							user.setUserName(result[1]);
							user.setIconUrl(result[2]);
							user.setHasPhoto(Integer.parseInt(result[3]) == 1);
							user.setSex(result[4]);
							user.setMobilePhone(result[5]);
							user.setActivated(Integer.parseInt(result[6]) == 1);
							items.add(new ContactItem(user));
						}
						// Closing releases the underlying database cursor.
						users.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return items;
		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			// An empty result shows the empty layout. It shows no_person when no sync is running,
			// or the loading animation while ContactUtilNew.isIniting is set, because the sync may
			// still fill the database.
			if (result == null || result.size() == 0) {

				emptyLayout.setVisibility(View.VISIBLE);
				if (!ContactUtilNew.isIniting) {
					emptyView.setMovieResource(R.drawable.no_person);
				} else {
					emptyView
							.setMovieResource(R.drawable.iportal_loading);
				}
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
			// This runs on the UI thread, so mutating the adapter's list here is followed directly
			// by notifyDataSetChanged.
			data.clear();
			data.addAll(result);
			contactAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	@Subscribe
	public void onReciveChat(ContactInitCompleteEvent event) {
		// "ok" reloads from the database and "error" offers the retry dialog; any other message is
		// ignored.
		if (event.msg.equals("ok")) {
			initData();
		} else if (event.msg.equals("error")) {
			showDialog();
		}
	}

	@Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		// Registration is paired with unregister in onPause, so bus events arrive only while the
		// fragment is resumed. Image loading pauses and resumes on the same schedule.
		BusProvider.getInstance().register(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}
}
