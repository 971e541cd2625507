/*
 * Shows the signed-in user's chat conversations as a list, read from a local ORMLite table and
 * kept current through event-bus messages. onCreateView parses the user id from the persisted
 * login JSON and asks the server for conversations. onResume and each HttpQueryConvsEvent run
 * MyReadConversationTask, which filters by MainActivity.From_Type, refills fcons and the head-info
 * map, then calls render. Chat events move a conversation to the top, and push events query the
 * server again. A delete posts to the server first and removes local rows and the list entry only
 * when the reply's result is "1".
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.HttpQueryConvsEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.ReceivePushMsgEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays", "InflateParams" })
public class ConversationFragment extends BaseFragment{
	// newInstance stores each fragment it creates here.
	private static ConversationFragment msgFragment = null;
	// Backs the adapter built in onCreateView; it is cleared and refilled in place, never
	// reassigned, so the adapter keeps seeing the same list object.
	private List<Conversation> fcons = new ArrayList<Conversation>();
	private ConversationAdapter convAdapter;
	private SherlockFragmentActivity mCtx;
	private ListView listview;
	private LinearLayout searchLayout;
	// Stays 0 when the login entry is missing or its JSON fails to parse, so queries then filter
	// on Address("u", "0").
	private long userId = 0;
	// Head display results keyed by Long id; cleared in onPause and replaced after every local
	// read.
	public static Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
	private DBHelper dbHelper;
	private Dao<Conversation, Long> conDao;
	
	public static ConversationFragment newInstance()
	{
		msgFragment = new ConversationFragment();
		return msgFragment;
	}

	// Lazily fetched, so it depends on mCtx having been set in onAttach first.
	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(mCtx);
		return dbHelper;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msg, null);
		// The stored login entry is a JSON object whose "userId" field gives the numeric user id.
		String _userId = PreferenceUtil.getInstance(mCtx).queryPersistSysString("login_user");
		if(_userId!=null&&_userId.length()>0){
			try {
				JSONObject userObj = new JSONObject(_userId);
				userId = Long.parseLong(userObj.get("userId").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// With no stored login, the user is told to log in, the app is marked logged out and
			// the login screen is started.
			Toast.makeText(mCtx, "非正常登录，请先登录", Toast.LENGTH_SHORT).show();
			MainActivity.isLogin = false;
			SeuMobileUtil.startLoginActivityForResult(mCtx);
		}

		listview = (ListView) view.findViewById(R.id.msgListView);
		convAdapter = new ConversationAdapter(mCtx, fcons, map);
		listview.setAdapter(convAdapter);
		listview.setOnItemClickListener(onItemClickListener);
		listview.setOnItemLongClickListener(onLongItemClickListener);
		emptyView = (GifMovieView) view.findViewById(R.id.msg_empty_view);
		emptyView.setMovieResource(R.drawable.iportal_loading);
		emptyLayout = (LinearLayout) view.findViewById(R.id.msg_empty_layout);
		searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
		searchLayout.setOnClickListener(seachFriendListener);
		// The server query runs on every view creation, using the user id as a decimal string.
		this.getMsgFromNet();
		return view;
	}

	private void initData() {
		// On API 16 and later the read runs on its own cached thread pool instead of the default
		// AsyncTask executor.
		if(Build.VERSION.SDK_INT >= 16){
			new MyReadConversationTask().executeOnExecutor(Executors.newCachedThreadPool());
		}else{
			new MyReadConversationTask().execute();
		}
	}
	@Override
	public void onResume() {
		// Reloads the list from the database on every resume, so rows changed while away are
		// picked up.
		initData();
		MNotification.clearNotification(mCtx);
		MessageSaveUtil.setCurrentConversation("", "");
		// Registered here and unregistered in onPause, so bus events reach this fragment only
		// while it is resumed.
		BusProvider.getInstance().register(this);
		ImageLoader.getInstance().resume();
		searchLayout.setVisibility(View.VISIBLE);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Emptied on pause; the next local read rebuilds it.
		map.clear();
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Cancels outstanding HTTP requests that were started with this activity as context.
		SeuHttpClient.getClient().cancelByContext(mCtx);
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		// Resets the filter to 1, which makes the next local read return every conversation of the
		// user.
		MainActivity.From_Type = 1;
		super.onDestroyView();
	}

	// 监听是否有聊天信息进入
	@Subscribe
	public void onReciveChat(ReceiveChatMsgEvent event) {
		Conversation conv = event.conv;

		boolean pass = false;
		// Mirrors the task's From_Type filters: mode 2 accepts targets not starting "u:" other
		// than "b:0", mode 3 rejects "b:" targets, and both require the user's own address; other
		// modes accept all.
		if(MainActivity.From_Type == 2){
			if(!conv.getTargetId().startsWith("u:") && !conv.getTargetId().equals("b:0") && conv.getUserId().equals(new Address("u",String.valueOf(userId)).toString())){
				pass = true;
			}
		}else if(MainActivity.From_Type == 3){
			if (conv.getTargetId().startsWith("b:") || !conv.getUserId().equals(new Address("u", String.valueOf(userId)).toString()))
				return;
			pass = true;
		}else{
			pass = true;
		}
		if (pass == false)
			return;

		// Searches for an existing row with the same target and owner; if found it is removed, and
		// the event's conversation goes first. Example: [A, B, C] with an event for C gives index
		// 2 and [C, A, B].
		int index = 0;
		boolean isIn = false;
		for (Conversation con : fcons) {
			if (con.getTargetId().equals(conv.getTargetId())
					&& con.getUserId().equals(conv.getUserId())) {
				isIn = true;
				break;
			}
			index++;
		}

		if (isIn)
			fcons.remove(index);
		fcons.add(0, conv);
		render();
	}

	@Subscribe
	public void onReciveChat(ReceivePushMsgEvent event) {
		// Drops push events that arrive while an earlier one is still waiting for its runnable to
		// run on the UI thread.
		if (isRequesting)
			return;
		isRequesting = true;
		mCtx.runOnUiThread(new Runnable() {
			public void run() {
				getMsgFromNet();
				isRequesting = false;
			}
		});
	}

	@Subscribe
	public void onReciveChat(HttpQueryConvsEvent event) {
		// Unlike initData, this always uses the default executor.
		new MyReadConversationTask().execute();
	}

	// Posts to the UI thread because bus handlers and HTTP callbacks call it; an empty list swaps
	// the loading animation for the no-conversation image.
	public void render() {
		mCtx.runOnUiThread(new Runnable() {
			public void run() {
				if (fcons == null || fcons.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
					emptyView.setMovieResource(R.drawable.no_conv);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
				convAdapter.notifyDataSetChanged();
			}
		});
	}

	private View.OnClickListener seachFriendListener = new View.OnClickListener() {
		public void onClick(View view) {
			searchLayout.setVisibility(View.GONE);
			Intent intent = new Intent(mCtx, MsgConversationSearchActivity.class);
			startActivity(intent);
			mCtx.overridePendingTransition(R.anim.push_bottom_in,
					R.anim.hold);
		}
	};

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Bounds check guards against the list shrinking between layout and click.
			if (fcons.size() > position) {
				Conversation con = fcons.get(position);
				// Target "b:1" opens the request screen, a group-box flag of 1 opens the group
				// dialog, and anything else opens the one-to-one dialog; each gets the same three
				// extras.
				if(con.getTargetId().equals("b:1")){
					Intent intent = new Intent(mCtx,
							DialogRequestActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());
					startActivity(intent);
				}
				else if (con.getIsGroupBox() == 1) {
					Intent intent = new Intent(mCtx,
							DialogClusterActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());
					startActivity(intent);
				} else {
					Intent intent = new Intent(mCtx,
							DialogPersonActivity.class);
					intent.putExtra("userId", con.getUserId());
					intent.putExtra("targetId", con.getTargetId());
					intent.putExtra("targetName", con.getTargetName());
					startActivity(intent);
				}
			}
		}
	};

	AdapterView.OnItemLongClickListener onLongItemClickListener = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Single-choice dialog with one delete item; position is the row captured at the long
			// press.
			AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
			builder.setTitle("操作");
			builder.setSingleChoiceItems(
					new String[] { "删除聊天" }, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

							if (which == 0) {
								// The list can change while the dialog is open, so the position is
								// rechecked before use.
								if (fcons != null && fcons.size() > 0)
									if (fcons.size() > position) {
										Conversation con = fcons
												.get(position);
										deleteMsgFromNet(con.getUserId(),
												con.getTargetId());
									}
							}
							dialog.dismiss();
						}

					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			builder.show();
			return true;
		}
	};

	// Server-side delete; on a result other than "1" only the reason is logged and nothing local
	// changes, and a JSON parse error is logged likewise.
	private void deleteMsgFromNet(final String _userId, final String _targetId) {
		RequestParams params = new RequestParams();
		params.put("ownerId", _userId);
		params.put("targetId", _targetId);
		SeuHttpClient.getClient().post(Urls.DELETE_SESSION_URL, params,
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
								if (response.getString("result")
										.equals("1")) {
									deleteConFromLocal(_userId, _targetId);
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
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

	// Removes the conversation row, then its chats, then the list entry, then re-renders.
	private void deleteConFromLocal(String _userId, String _targetId) {
		try {
			conDao = getHelper().getConversationDao();
			conDao.executeRaw(
					"delete from t_m_conversation where userId=? and targetId=? ",
					_userId, _targetId);
			deleteMsgFromLocal(_userId, _targetId);
			// index holds i + 1 so that 0 means no match; a match at i = 2 gives index 3 and
			// removes element 2.
			int index = 0;
			for (int i = 0; i < fcons.size(); i++) {
				Conversation conv = fcons.get(i);
				if (conv.getUserId().equals(_userId)
						&& conv.getTargetId().equals(_targetId)) {
					index = i + 1;
					break;
				}
			}
			if (fcons.size() > 0 && index > 0) {
				fcons.remove(index - 1);
			}
			render();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// Chats are matched by chatterId equal to the target and myId equal to the owner.
	private void deleteMsgFromLocal(String _userId, String _targetId) {
		try {
			Dao<Chat, String> chatDao = getHelper().getChatDao();
			conDao = getHelper().getConversationDao();
			chatDao.executeRaw(
					"delete from t_m_chat where " + "chatterId=?"
							+ " and myId=?", _targetId, _userId);
			// Tells the main activity to refresh after the chats are gone.
			BusProvider.getInstance().post(new RefreshMainActivityEvent());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private boolean isRequesting = false;
	private GifMovieView emptyView;
	private LinearLayout emptyLayout;

	// Starts the server query for this user's conversations, passing the id as a decimal string.
	private void getMsgFromNet() {
		ChatOperationUtil.httpQueryCons(mCtx, userId + "");
	}



	// Reads the user's conversations newest first by timeStamp in the background, then replaces
	// the list on the UI thread.
	class MyReadConversationTask extends AsyncTask<Object, Integer, List<Conversation>> {

		@Override
		protected List<Conversation> doInBackground(Object... params) {
			List<Conversation> cons = new ArrayList<Conversation>();
			try {
				conDao = getHelper().getConversationDao();
				QueryBuilder<Conversation, Long> builder = conDao
						.queryBuilder();
				builder.orderBy("timeStamp", false);
				// Mode 2 keeps "b:" targets except "b:0", mode 3 keeps "u:" targets, and modes 1
				// and others keep all; every mode limits rows to the user's own address.
				if(MainActivity.From_Type == 2){
					builder.where().like("targetId", "b:%")
							.and().ne("targetId", new Address("b", "0").toString()).and()
							.eq("userId", new Address("u",String.valueOf(userId)).toString());
				}else if(MainActivity.From_Type == 1){
					builder.where().eq("userId", new Address("u",String.valueOf(userId)).toString());
				}else if(MainActivity.From_Type == 3){
					builder.where().like("targetId", "u:%")
							.and().eq("userId", new Address("u",String.valueOf(userId)).toString());
				}else{
					builder.where().eq("userId", new Address("u", String.valueOf(userId)).toString());
				}
				cons = builder.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return cons;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Conversation> cons) {
			fcons.clear();
			for (Conversation _con : cons) {
				fcons.add(_con);
			}
			// Builds one id per row from the path of its target address, so head info is fetched
			// for every listed conversation in one call.
			String[] ids = new String[fcons.size()];
			for (int i = 0; i < fcons.size(); i++) {
				ids[i] = new Address(fcons.get(i).getTargetId()).getPath();
			}
			map = ShowHeadUtil.getInstance(mCtx).queryShowHeadResult(ids);

			render();
			super.onPostExecute(cons);
		}

	}
}
