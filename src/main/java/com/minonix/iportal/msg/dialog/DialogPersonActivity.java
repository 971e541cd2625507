/*
 * Shows one chat conversation between the logged-in user and a target id, loading messages in
 * pages from the local ORMLite chat table and filling them in from the message-list endpoint. It
 * sends text, photos, voice, documents, map positions and links. An outgoing message is first
 * stored with a random local id and delivery status 1, uploaded over HTTP when it carries a file,
 * and then sent over XMPP, whose reply can replace the local id with the server one. The paging
 * cursors (lastMsgTime, newMsgTime, messageId, useNetMethod, length) are shared by the async read
 * tasks and the network callbacks, and the adapter reads chatData and map directly. Otto bus
 * events carry upload progress, resends from the adapter and incoming messages back into the list.
 */
package com.minonix.iportal.msg.dialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.samsung.sample.lame4android.LameActivity;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.MsgAdapterEvent;
import com.minonix.iportal.events.ProgressEvent;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.FileMetaUtil;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.HtmlUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.RecordHelper;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.util.ZipUtil;
import com.minonix.iportal.view.DialogContentView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.DownMoreListView;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the list's pull-to-load-more callback; onLoadMore starts the read of the next older
 * page.
 */
@SuppressLint("UseSparseArrays")
public class DialogPersonActivity extends BaseActivity implements DownMoreListView.IDListViewListener {
	/**
	 * targetId comes from the launching intent. userId is built from the stored login JSON and
	 * stays empty when that JSON is missing or fails to parse, which makes getMsgDataFromNet skip
	 * its request.
	 */
	private String targetId = "", userId = "", userName = "";
	private String targetName = "";
	/**
	 * Rows the adapter shows, kept in ascending time order: older pages are inserted at index 0,
	 * and new, received and sent messages are appended at the end.
	 */
	private List<Chat> chatData = new ArrayList<Chat>();
	private Dao<Chat, String> chatDao;
	private TextView otherMsgView;
	private DBHelper dbHelper;
	private Dao<Friend, Long> friendDao;
	private DialogPersonAdapter dialogAdapter;
	private ImageView voiceImage;
	private TextView voiceTip, rightText;
	private GifMovieView emptyView;
	private GifMovieView rightImage;
	private LinearLayout emptyLayout, areaCancel;
	/**
	 * Age in milliseconds (50 000) after which initData rewrites rows still at delivery status 1
	 * to status 3.
	 */
	private static final long timeout = 1000 * 50;
	/**
	 * Set by the touch-down handler and cleared by stopRecording; the writer thread and mPollTask
	 * keep looping only while it is true.
	 */
	public static boolean isRecording = false;
	/**
	 * Static so that the download progress callback, an instance field, can look up progress bars
	 * by tag through it.
	 */
	private static DownMoreListView listView;
	/**
	 * Rebuilt in every render from the rows whose content type is 1 or 10.
	 */
	public static ArrayList<Chat> photoChatList = new ArrayList<Chat>();
	/**
	 * Makes stopRecording run once per recording; startRecording clears it again.
	 */
	private boolean isStopped;

	/**
	 * Lazily fetches the shared DBHelper instance the first time it is needed.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * Registered with FileDownMngr between onResume and onPause. The progress bar for a message is
	 * the view tagged with its id, so a row that is not currently laid out yields null and is
	 * skipped.
	 */
	FileDownMngr.ProgressChange progressChange = new FileDownMngr.ProgressChange() {
		@Override
		public void onSuccess(String id) {
			ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(id);
			if (fileDownloadProcess != null) {
				fileDownloadProcess.setVisibility(View.GONE);
			}
		}

		@Override
		public void onProgressChange(String id, int progress) {
			ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(id);
			if (fileDownloadProcess != null) {
				fileDownloadProcess.setVisibility(View.VISIBLE);
				fileDownloadProcess.setProgress(progress);
			}
		}

		@Override
		public void onFailure(String id) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		// Keeps the keyboard closed on entry and lets the window resize when it opens, so the
		// input panel stays above it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		Intent intent = getIntent();
		targetId = intent.getStringExtra("targetId");
		targetName = intent.getStringExtra("targetName");
		String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		// The length check skips an empty or one-character value before parsing. A JSON failure
		// leaves userId and userName empty.
		if (userJson != null && userJson.length() > 1) {
			try {
				JSONObject object = new JSONObject(userJson);
				userId = new Address("u", object.get("userId").toString()).toString();
				userName = object.getString("username").toString();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		initActionBar();

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getApplicationContext(), "内存卡不可用,部分消息无法发送！", Toast.LENGTH_SHORT).show();
		}
		listView = (DownMoreListView) findViewById(R.id.dialogListView);
		listView.setPullLoadMoreEnable(true);
		listView.setDListViewListener(this);
		dialogAdapter = new DialogPersonAdapter(this, chatData, map);
		listView.setAdapter(dialogAdapter);
		emotionView = (DialogContentView) findViewById(R.id.dialog_content_layout);
		emotionView.setActivity(this);
		// The input panel starts hidden for "b:0", for any other "b:" target and for any "u:"
		// target; for "u:" targets checkUserBlack decides whether to show it.
		if (targetId.equals("b:0")) {
			emotionView.setVisibility(View.GONE);
		} else if (targetId.startsWith("u:")) {
			emotionView.setVisibility(View.GONE);
			checkUserBlack();
		} else if (targetId.startsWith("b:") && !targetId.equals("b:0")) {
			emotionView.setVisibility(View.GONE);
		}

		emotionView.setSendListerner(new DialogContentView.SendListerner() {
			@Override
			public void sendClick(String msg) {
				// Text that is only whitespace is refused with a toast instead of being stored.
				if (msg.trim().length() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_gmsg_nocontent), 0).show();
				} else {
					// saveChat stores the row and appends it to the list before sendChat hands it
					// to XMPP.
					Chat myChat = saveChat(msg, 0);
					sendChat(myChat, "");
				}
			}
		});

		emotionView.setVoiceListener(new DialogContentView.VoiceListener() {
			@Override
			public void setUp(View view, MotionEvent motionEvent, boolean needSend) {
				areaCancel.setVisibility(View.INVISIBLE);
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					return;
				}
				stopRecording(needSend);
			}

			@Override
			public void setMove(View view, MotionEvent motionEvent, boolean needSend) {
				// Swaps the tip text and background between the send prompt and the cancel prompt
				// while the finger moves.
				if (needSend) {
					voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
					voiceTip.setBackgroundDrawable(null);
				} else {
					voiceTip.setText(getResources().getString(R.string.chat_sound_tip_2));
					voiceTip.setBackgroundResource(R.drawable.corner_view_dialog_tip_cancel);
				}
			}

			@Override
			public void setDown(View view, MotionEvent motionEvent) {
				// Stops any voice message that is playing before recording starts. The isRecording
				// check keeps a repeated touch-down from starting a second recorder.
				if (mRecorder == null) {
					mRecorder = RecordHelper.getInstance();
				}
				mRecorder.stopPlayback();
				voiceTip.setText(getResources().getString(R.string.chat_sound_tip_1));
				voiceTip.setBackgroundDrawable(null);
				areaCancel.setVisibility(View.VISIBLE);
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(getApplicationContext(), "内存卡不可用！", 0).show();
					return;
				}
				if (!isRecording) {
					isRecording = true;
					startRecording();
				}
			}
		});

		areaCancel = (LinearLayout) findViewById(R.id.dialog_cancel_layout);
		voiceImage = (ImageView) findViewById(R.id.dilaog_voice_volumn_img);
		voiceTip = (TextView) findViewById(R.id.chat_sound_tip);
		emptyView = (GifMovieView) findViewById(R.id.dialog_empty_view);
		emptyView.setMovieResource(R.drawable.native_app_state_loading);
		emptyLayout = (LinearLayout) findViewById(R.id.dialog_empty_layout);
		otherMsgView = (TextView) findViewById(R.id.other_msg_tip);
		initRecorder();

		// Starts the 20-second backfill loop in r, then the box settings request for non-user
		// targets.
		handler = new Handler();
		handler.postDelayed(r, 1000 * 20);
		httpQueryBox();
		// refChat, a chat handed over to be sent again, is read only on a fresh start. It is sent
		// two seconds later by refSend, with isNative choosing the path.
		if (savedInstanceState == null) {
			refChat = (Chat) getIntent().getExtras().get("refChat");
		}
		if (refChat != null) {
			isNative = getIntent().getExtras().getInt("isNative");
			new Handler().postDelayed(refSend, 2000);
		}
	}

	/**
	 * Microphone capture at 16 kHz, mono, 16-bit PCM. mBuffer gets one short for each unit of the
	 * minimum buffer size that AudioRecord reports.
	 */
	private void initRecorder() {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT);
		mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
		mBuffer = new short[bufferSize];
	}

	/**
	 * For "u:" targets, the title is the friend's remark when a Friend row matches both the target
	 * path and the owner path and the remark is non-empty; otherwise it is targetName. Query
	 * errors fall back to targetName.
	 */
	private void initActionBar() {
		String _targetName = targetName;
		try {
			friendDao = DBHelper.getInstance(this).getFriendDao();
			if (targetId.startsWith("u:")) {
				List<Friend> queryResult = friendDao.queryBuilder().where().eq("userId", new Address(targetId).getPath()).and().eq("ownerId", new Address(userId).getPath()).query();
				if (queryResult != null && queryResult.size() > 0) {
					if (queryResult.get(0).getRemark() != null && queryResult.get(0).getRemark().length() > 0) {
						_targetName = queryResult.get(0).getRemark();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		SeuActionBarView.ActionBarBuilder actionBuilder = new SeuActionBarView.ActionBarBuilder(this);
		actionBuilder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		actionBuilder.centerViewOptions(0, null);
		actionBuilder.centerTextViewOptions(_targetName, 0);
		actionBuilder.rightViewOptions(R.drawable.app_bg, rightListener);
		actionBuilder.rightTextViewOptions("全部已读", 0);
		actionBuilder.rightImageViewOptions(R.drawable.person_head_icon);
		actionBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(actionBuilder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
		rightText = (TextView) findViewById(R.id.right_actionbar_text_base);
		rightImage = (GifMovieView) findViewById(R.id.right_actionbar_icon_base);
		// Only "u:" targets show the head icon, which opens the detail screen. The read-all text
		// starts hidden here, and httpQueryBox may show it for other targets.
		if (targetId.startsWith("u:")) {
			rightText.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
		} else {
			rightText.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onLoadMore() {
		if (!isLoadingMore) {
			isLoadingMore = true;
			isLastRow = false;
			useNetMethod = false;
			new MyReadChatTask().execute();
		}
	}

	/**
	 * Example: with the clock at 1 000 000 ms, rows with delivery status 1 and a timeStamp below
	 * 950 000 become status 3. For "b:0", the stored chat with id "-1" is marked dealt before the
	 * first page is read.
	 */
	private void initData() {
		chatData.clear();
		try {
			chatDao = getHelper().getChatDao();
			chatDao.executeRaw("update t_m_chat set deliverStatus = ? where deliverStatus = ? and timeStamp < ?", String.valueOf(3), String.valueOf(1), String.valueOf(System.currentTimeMillis() - timeout));
			if (targetId.equals("b:0")) {
				Chat systemChat = chatDao.queryForId("-1");
				if (systemChat != null) {
					systemChat.setDeal(true);
					chatDao.update(systemChat);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		new MyReadChatTask().execute();
	}

	@Override
	public void onBackPressed() {
		// Hides the keyboard before leaving so it does not stay open over the next screen.
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		exitActivity();
	}

	public void exitActivity() {
		// Returns to MainActivity with showType set to 1, rather than just finishing back to
		// whatever screen is below.
		Intent intent = new Intent(this, MainActivity.class);
		MainActivity.showType = 1;
		startActivity(intent);
		finish();
	}

	/**
	 * Receives a page ordered newest first, and inserting each chat at index 0 reverses it: [t9,
	 * t8, t7] ends as t7, t8, t9 above the rows already shown. position becomes the page size so
	 * render can scroll to the old top rows. A page shorter than SettingManager.PageSize turns
	 * pull-to-load-more off. An empty page also stops the loading footer.
	 */
	private void handlerChats(List<Chat> chats) {
		if (chats.size() != 0) {
			for (Chat chat : chats) {
				chatData.add(0, chat);
			}
			position = chats.size();
			if (position != 0) {
				render();
			}
			if (chats.size() < SettingManager.PageSize) {
				listView.setPullLoadMoreEnable(false);
			} else {
				listView.setPullLoadMoreEnable(true);
			}
			needToPosition = true;
		} else {
			listView.setSelection(0);
			dialogAdapter.notifyDataSetChanged();
			listView.setPullLoadMoreEnable(false);
			listView.stopLoadMore();
		}
	}

	/**
	 * useNetMethod is set before the request, so the MyReadChatTask that runs after the insert, or
	 * after a failure, takes the branch that does not call the server again.
	 */
	private void getMsgDataFromNet(final String _messageId) {
		useNetMethod = true;
		if (!userId.equals("")) {
			RequestParams params = new RequestParams();
			params.put("ownerId", userId);
			params.put("targetId", targetId);
			params.put("count", SettingManager.PageSize);
			params.put("messageId", _messageId);
			SeuHttpClient.getClient().post(Urls.QUERY_MSG_LIST_URL, params, new SudyJsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
					if (jsonObject != null) {
						try {
							if (jsonObject.getString("result").equals("1")) {
								JSONArray jsonoArray = jsonObject.getJSONArray("data");
								List<Chat> chats = new ArrayList<Chat>();
								// Each chat's preMessageId is the messageId of the next element in
								// the array, and the last element gets an empty value.
								// checkPreMessage later treats empty values as gaps to fill from
								// the server.
								for (int j = 0; j < jsonoArray.length(); j++) {
									Chat chat = new Chat();
									JSONObject chatJson = jsonoArray.getJSONObject(j);
									String preMsgId;
									if (j + 1 < jsonoArray.length()) {
										preMsgId = jsonoArray.getJSONObject(j + 1).getString("messageId");
									} else {
										preMsgId = "";
									}
									chat.setPreMessageId(preMsgId);
									chat.setContent(chatJson.getString("content"));
									chat.setContentType(Integer.parseInt(chatJson.getString("contentType")));
									chat.setDeliverStatus(2);
									chat.setId(chatJson.getString("messageId"));
									// A missing business type arrives as the text "null" and maps
									// to 0.
									chat.setBusinessType((chatJson.getString("businessType") != null && !chatJson.getString("businessType").equals("null")) ? Integer.parseInt(chatJson.getString("businessType")) : 0);
									if (chatJson.has("businessTypeName")) {
										chat.setBusinessTypeName(chatJson.getString("businessTypeName"));
									}
									if (chatJson.has("messageType")) {
										chat.setMessageType(chatJson.getInt("messageType"));
									} else {
										chat.setMessageType(0);
									}
									// isRecent "0" marks the row as dealt; any other value leaves
									// it undealt.
									chat.setDeal((chatJson.getString("isRecent") != null && chatJson.getString("isRecent").equals("0")));
									int inout = Integer.parseInt(chatJson.getString("inout"));
									chat.setInOut(inout);
									// inout 0 means an incoming message, so the owner is toUserId
									// and the chatter is fromUserId; any other value swaps the
									// two.
									if (inout == 0) {
										chat.setMyId((chatJson.getString("toUserId")));
										chat.setChatterId(chatJson.getString("fromUserId"));
										if (chatJson.has("fromName")) {
											chat.setChatterName(chatJson.getString("fromName"));
										}
									} else {
										chat.setMyId(chatJson.getString("fromUserId"));
										chat.setChatterId(chatJson.getString("toUserId"));
										if (chatJson.has("toUserName")) {
											chat.setChatterName(chatJson.getString("toUserName"));
										}
									}
									if (chatJson.has("attributes")) {
										chat.setAttributes(chatJson.getString("attributes"));
									}
									if (chatJson.has("contentVersion")) {
										chat.setVersion(chatJson.get("contentVersion").toString());
									}
									// Rows from the server count as uploaded (upload state 1) and
									// delivered (status 2).
									chat.setUploadState(1);
									chat.setTimeStamp(Long.parseLong(chatJson.getString("timeStamp")));
									chats.add(chat);
								}
								// The insert runs off the UI thread, and its task then reloads the
								// list, choosing the reload by comparing _messageId with the
								// current cursor.
								new MyInsertChatDBTask().execute(chats, _messageId);
							} else {
								SeuLogUtil.error(TAG, jsonObject.getString("reason"));
							}
						} catch (JSONException e) {
							SeuLogUtil.error(TAG, "解析json数据失败", e);
						}
					}
					super.onSuccess(statusCode, headers, jsonObject);
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// Falls back to the local rows. useNetMethod is already true, so this read
					// does not ask the server again.
					new MyReadChatTask().execute();
					super.onFailure(statusCode, headers, throwable, errorResponse);
				}
			});
		}
	}

	/**
	 * Runs in one ORMLite batch. When the messageId field is non-empty, the stored row with id
	 * _messageId gets the first fetched chat's id as its preMessageId, linking that loaded row to
	 * the fetched page. For each fetched chat, a non-empty preMessageId already stored for the
	 * same id wins over the one taken from the response, and then the row is created or updated by
	 * id.
	 */
	private void insertChatDB(final List<Chat> chats, final String _messageId) throws Exception {
		chatDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				if (messageId.length() > 0) {
					Chat preChat = chatDao.queryForId(_messageId);
					if (preChat != null && chats.size() > 0) {
						preChat.setPreMessageId(chats.get(0).getId());
						chatDao.update(preChat);
					}
				}
				for (Chat chat : chats) {
					Chat queryChat = chatDao.queryForId(chat.getId());
					if (queryChat != null) {
						if (queryChat.getPreMessageId() != null && queryChat.getPreMessageId().length() > 0) {
							chat.setPreMessageId(queryChat.getPreMessageId());
						}
					}
					chatDao.createOrUpdate(chat);
				}
				return null;
			}
		});
	}

	/**
	 * A non-empty resId is attached to the message as its file reference. Attributes that are not
	 * valid JSON are logged and left unset.
	 */
	private void sendChat(final Chat chat, String resId) {
		Message msg = new Message();
		msg.setId(String.valueOf(chat.getId()));
		msg.setFrom(chat.getMyId());
		msg.setTo(chat.getChatterId());
		msg.setFromName(userName);
		msg.setToName(chat.getChatterName());
		msg.setMessageType(chat.getMessageType());
		msg.setBusinessType(chat.getBusinessType());
		msg.setBusinessTypeName(chat.getBusinessTypeName());
		msg.setContentType(chat.getContentType());
		msg.setContent(chat.getContent());
		msg.setTimeStamp(chat.getTimeStamp());
		msg.setContentVersion(1);
		if (resId != null && !resId.equals("")) {
			msg.addAttachment(resId);
		}
		try {
			msg.setAttributes(new JSONObject(chat.getAttributes()));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		XMPPManager.getInstance().sendMessage(msg, new IQResponseHandler() {
			protected void onRecieveResponse(String content) {
				try {
					JSONObject object = new JSONObject(content);
					if (object != null && object.length() != 0) {
						String result = object.getString("result");
						// Result "1" records status 2 and the server timestamp. Otherwise, reason
						// 20005 maps to status 6, 20004 to 2, 20001 to 7 and any other reason to
						// 3; the local clock is stamped, and preMessageId is set to "failed".
						if (result.equals("1")) {
							chat.setDeliverStatus(2);
							if (object.getString("timeStamp") != null) {
								chat.setTimeStamp(Long.parseLong(object.getString("timeStamp")));
							} else {
								chat.setTimeStamp(System.currentTimeMillis());
							}
						} else {
							if (object.getString("reason").equals("20005")) {
								chat.setDeliverStatus(6);
								chat.setTimeStamp(System.currentTimeMillis());
							} else if (object.getString("reason").equals("20004")) {
								chat.setDeliverStatus(2);
								chat.setTimeStamp(System.currentTimeMillis());
							} else if (object.getString("reason").equals("20001")) {
								chat.setDeliverStatus(7);
								chat.setTimeStamp(System.currentTimeMillis());
							} else {
								chat.setDeliverStatus(3);
								chat.setTimeStamp(System.currentTimeMillis());
							}
							chat.setPreMessageId("failed");
						}
						chatDao.createOrUpdate(chat);
						if (result.equals("1")) {
							String messageId = "";
							if (object.getString("messageid") != null) {
								messageId = object.getString("messageid");
							}
							// The row, its cached file and the in-memory rows are renamed from the
							// local id to the server messageid. chat.setId runs last because the
							// raw update and the file renames still look up the old id. A
							// messageid of "0" keeps the local id.
							if (messageId != null && !messageId.equals("0")) {
								chatDao.executeRaw("update t_m_chat set id=? where id=?", messageId, chat.getId() + "");
								if (chat.getContentType() == 11) {
									// Voice and image caches are named <id>.mp3 and <id>.jpg under
									// the app folder on /sdcard, so they must follow the id
									// change.
									ZipUtil.renameFile("/sdcard/com.minonix.iportal/voice/" + chat.getId() + ".mp3", "/sdcard/com.minonix.iportal/voice/" + messageId + ".mp3");
								} else if (chat.getContentType() == 10) {
									ZipUtil.renameFile("/sdcard/com.minonix.iportal/image/" + chat.getId() + ".jpg", "/sdcard/com.minonix.iportal/image/" + messageId + ".jpg");
								}
								for (Chat chat1 : chatData) {
									if (chat1.getId().equals(chat.getId())) {
										chat1.setId(messageId);
									}
								}
								chat.setId(messageId);
							}
						}
						// Updates the conversation entry with the final status, id and timestamp
						// of the sent chat.
						ChatOperationUtil.updateThisConversation(DialogPersonActivity.this, chat);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Transport failure: the list row is marked status 3, while the stored row is not
			// rewritten here.
			protected void failure(int code, String message) {
				ChatOperationUtil.updateThisConversation(DialogPersonActivity.this, chat);
				onSendChat(chat, 3);
			}

			// Passes to onSendChat the status the chat object holds when this runs: 3, 6 and 7
			// pass through, and anything else is shown as 2.
			protected void success(String content) {
				if (chat.getDeliverStatus() == 3) {
					onSendChat(chat, 3);
				} else if (chat.getDeliverStatus() == 6) {
					onSendChat(chat, 6);
				} else if (chat.getDeliverStatus() == 7) {
					onSendChat(chat, 7);
				} else {
					onSendChat(chat, 2);
				}
			}
		});
	}

	/**
	 * The local id is a random long as text; sendChat replaces it when the XMPP reply carries a
	 * server messageid.
	 */
	private Chat saveChat(String content, int _type) {
		String productId = Long.valueOf(RandomUtils.nextLong()).toString();
		return saveChat(content, productId, _type);
	}

	/**
	 * Every message built here starts as outgoing (inOut 1) with delivery status 1 and upload
	 * state 0. onSendChat appends it to chatData and scrolls to it before the row is written, and
	 * a write error is only logged.
	 */
	private Chat saveChat(String content, String productId, int _type) {
		Chat chat = new Chat();
		chat.setId(productId);
		chat.setContentType(_type);
		chat.setInOut(1);
		chat.setMyId(userId);
		chat.setChatterId(targetId);
		chat.setChatterName(targetName);
		chat.setDeliverStatus(1);
		chat.setTimeStamp(System.currentTimeMillis());
		chat.setMessageType(1);
		chat.setVersion("1");
		chat.setContent(content);
		chat.setImReadtype("0");
		chat.setImLinkUrl("");
		chat.setUploadState(0);
		try {
			onSendChat(chat, 1);
			chatDao.createOrUpdate(chat);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		return chat;
	}

	/**
	 * A resume after onPause loads only rows newer than newMsgTime; the first resume runs
	 * initData's full load. The bus is registered here and unregistered in onPause, so incoming
	 * chat and progress events reach this screen only while it is in front.
	 */
	@Override
	protected void onResume() {
		MessageSaveUtil.setCurrentConversation(userId, targetId);
		FileDownMngr.getInstance().addListenner(progressChange);
		MNotification.clearNotification(getApplicationContext());
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		if (fromPause) {
			new MyReadNewChatTask().execute();
		} else {
			initData();
		}
		fromPause = false;
		stop = false;
		if (handler == null) {
			handler = new Handler();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Clears the current conversation so MessageSaveUtil no longer treats this pair as open,
		// then stops any voice playback.
		MessageSaveUtil.setCurrentConversation("", "");
		FileDownMngr.getInstance().removeListenner(progressChange);
		BusProvider.getInstance().unregister(this);
		ImageLoader.getInstance().pause();
		fromPause = true;
		if (mRecorder == null) {
			mRecorder = RecordHelper.getInstance();
		}
		mRecorder.stopPlayback();
		stop = true;
		super.onPause();
	}

	/**
	 * Status 1 appends a new outgoing row. Any other status updates the delivery and upload state
	 * of every row with the same id. Both cases set isLastRow, so render scrolls to the bottom.
	 */
	public void onSendChat(Chat chat, int status) {
		if (status == 1) {
			chatData.add(chat);
		} else {
			for (Chat chat1 : chatData) {
				if (chat1.getId().equals(chat.getId())) {
					chat1.setDeliverStatus(status);
					chat1.setUploadState(chat.getUploadState());
				}
			}
		}
		newMsgTime = chat.getTimeStamp();
		needToPosition = true;
		position = chatData.size();
		isLastRow = true;
		render();
	}

	@Subscribe
	public void onReciveChat(final ReceiveChatMsgEvent event) {
		final Chat chat = event.chat;
		needToPosition = false;
		if (chat.getMyId().equals(userId) && chat.getChatterId().equals(targetId)) {
			chatData.add(chat);
			newMsgTime = chat.getTimeStamp();
			render();
		} else {
			if (!ChatOperationUtil.checkTroubleFree(chat)) {
				hideHandler.removeCallbacks(runnable);
				final CharSequence tip = ChatOperationUtil.getOtherMsgTip(this, chat);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						otherMsgView.setText(tip);
						otherMsgView.setVisibility(View.VISIBLE);
					}
				});
				otherMsgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ChatOperationUtil.startDialog(DialogPersonActivity.this, chat);
					}
				});
				hideHandler.postDelayed(runnable, 5000);
			}
		}
	}

	/**
	 * Scrolling: isLastRow jumps to the last row. Otherwise, after a page is prepended, rows
	 * position and position+1 are compared, and row position+1 is placed 90 dp from the top when
	 * DateUtil finds them within fifteen minutes, or 60 dp when it does not. Example: a 20-row
	 * page over 5 rows compares rows 20 and 21.
	 */
	public void render() {
		MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
		listView.stopLoadMore();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialogAdapter.notifyDataSetChanged();
				if (isLastRow) {
					listView.setSelection(chatData.size() - 1);
				} else {
					if (needToPosition) {
						if (position + 1 < chatData.size()) {
							long littleTime = chatData.get(position).getTimeStamp();
							long bigTime = chatData.get(position + 1).getTimeStamp();
							int plusHeight;
							if (DateUtil.isInFifteenMinutes(littleTime, bigTime)) {
								plusHeight = UICommonUtil.dp2px(DialogPersonActivity.this, 90);
							} else {
								plusHeight = UICommonUtil.dp2px(DialogPersonActivity.this, 60);
							}
							listView.setSelectionFromTop(position + 1, plusHeight);
						} else {
							listView.setSelection(chatData.size() - 1);
						}
					}
				}
				emptyLayout.setVisibility(View.GONE);
				// The static photo list is rebuilt from scratch so it matches the rows just shown.
				photoChatList.clear();
				for (Chat photoChat : chatData) {
					if (photoChat.getContentType() == 1 || photoChat.getContentType() == 10) {
						photoChatList.add(photoChat);
					}
				}
			}
		});
		// Cleared here, outside the posted runnable, so the next pull is accepted as soon as
		// render is called.
		isLoadingMore = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 1000 brings a picked image path in realUrl. The thumbnail is resized by
		// ImageUtil.resizeImage with 200 and embedded as base64 with its size. The full file is
		// moved to image/<id>.jpg once saveChat has assigned the id, and checkFileExist then
		// chooses between a full upload and a signature-only one. A decode failure or an exception
		// ends in a toast.
		if (resultCode == RESULT_OK && requestCode == 1000) {
			if (intent != null && intent.getStringExtra("realUrl") != null) {
				filePath = intent.getStringExtra("realUrl");
				try {
					final ChatPhoto chatPhoto = new ChatPhoto();
					final ChatThumb thumb = new ChatThumb();
					Bitmap bitmap = BitmapFactory.decodeFile(filePath);
					if (bitmap == null) {
						Toast.makeText(getApplicationContext(), "获取图片失败", 0).show();
						return;
					}
					Bitmap bitmap2 = ImageUtil.resizeImage(bitmap, 200);
					String data = ImageUtil.imgToBase64(bitmap2);
					thumb.setEmbed(data);
					thumb.setWidth(bitmap2.getWidth());
					thumb.setHeight(bitmap2.getHeight());
					chatPhoto.setThumb(thumb);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Chat chat = saveChat(ReflectUtil.toJsonString(chatPhoto), 10);
							File file = ZipUtil.renameFile(filePath, "/sdcard/com.minonix.iportal/image/" + chat.getId() + ".jpg");
							thumb.setPath("/sdcard/com.minonix.iportal/image/" + chat.getId() + ".jpg");
							chat.setChatPhoto(chatPhoto);
							try {
								chatDao.createOrUpdate(chat);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							checkFileExist(chat, file);
						}
					});
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "手机内存不够，获取图片失败", 0).show();
				}
			}
		} else if (resultCode == RESULT_OK && requestCode == 999) {
			// Request 999 returns the selected files, and each is sent as its own document
			// message.
			@SuppressWarnings("unchecked")
			ArrayList<ChatFile> fileItemSelectList = (ArrayList<ChatFile>) intent.getSerializableExtra("fileItemSelectList");
			for (ChatFile chatFile : fileItemSelectList) {
				Log.e("RESULT_OK", JSON.toJSONString(chatFile));
				sendFiles(chatFile);
			}
		} else if (requestCode == 3031) {
			dialogAdapter.notifyDataSetChanged();
		} else if (requestCode == 5013 && resultCode == RESULT_OK) {
			chatData.clear();
			dialogAdapter.notifyDataSetChanged();
		} else if (requestCode == 5019 && resultCode == RESULT_OK) {
			filePath = intent.getStringExtra("realUrl");
			try {
				ChatPosition chatPosition = (ChatPosition) intent.getExtras().get("chatPosition");
				String chatId = intent.getStringExtra("chatId");
				ChatThumb thumb = new ChatThumb();
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inSampleSize = 2;
				Bitmap bitmap = BitmapFactory.decodeFile(filePath, o);
				if (bitmap == null) {
					Toast.makeText(getApplicationContext(), "获取地图照片失败", 0).show();
					return;
				}
				String data = ImageUtil.imgToBase64(bitmap);
				thumb.setEmbed(data);
				thumb.setWidth(bitmap.getWidth());
				thumb.setHeight(bitmap.getHeight());
				chatPosition.setThumb(thumb);
				Chat chat = saveChat(ReflectUtil.toJsonString(chatPosition), chatId, 13);
				chat.setChatPosition(chatPosition);
				try {
					chatDao.createOrUpdate(chat);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				sendChat(chat, "");
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "手机内存不够，获取地图照片失败", 0).show();
			}
		} else if (requestCode == 5020 && resultCode == RESULT_OK) {
			String linkUrl = intent.getStringExtra("linkUrl");
			String productId = Long.valueOf(RandomUtils.nextLong()).toString();
			Chat chat = saveChat(ReflectUtil.toJsonString(new HtmlUtil(linkUrl).grabLink()), productId, 14);
			try {
				chatDao.createOrUpdate(chat);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			sendChat(chat, "");
		}
	}

	/**
	 * getLocalNet 0 means a file on the device, which is stored and then uploaded through
	 * checkFileExist. Otherwise the file is already on the server and is sent by reference: a
	 * non-empty resId not starting with "ref" gets "ref:<chatId>:" put in front, so chatId 55 and
	 * resId abc give "ref:55:abc".
	 */
	private void sendFiles(ChatFile item) {
		if (item.getLocalNet() == 0) {
			String filePath = item.getPath();
			File file = new File(filePath);
			item.setPath(filePath);
			ChatDocument document = new ChatDocument();
			document.setFile(item);
			document.setName(file.getName());
			Chat chat = saveChat(ReflectUtil.toJsonString(document), 12);
			try {
				chatDao.createOrUpdate(chat);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			checkFileExist(chat, file);
		} else {
			ChatDocument document = new ChatDocument();
			if (item.getResId().length() > 0 && !item.getResId().startsWith("ref")) {
				item.setResId("ref:" + item.getChatId() + ":" + item.getResId());
			}
			document.setFile(item);
			document.setName(item.getName());
			Chat chat = saveChat(ReflectUtil.toJsonString(document), 12);
			chat.setUploadState(1);
			sendChat(chat, item.getResId());
		}
	}

	/**
	 * SeuMobileUtil decides between a full upload and a signature-only upload, which it reports
	 * with a resId that is stored on the chat first.
	 */
	private void checkFileExist(final Chat chat, final File file) {
		SeuMobileUtil.checkFileExist(file, new SeuMobileUtil.CheckFileExistListener() {
			@Override
			public void doUpload() {
				uploadToServer(chat, file);
			}

			@Override
			public void doSecondUpload(String resId) {
				ChatOperationUtil.setResId(chat, resId);
				secondUploadToServer(chat, file);
			}
		});
	}

	/**
	 * Types 10, 11 and 12 attach the file, and photos also send the base64 thumbnail and its size.
	 * format is the text after the first dot: "a.b.pdf" gives "b.pdf", and a name without a dot
	 * sends "". A FileNotFoundException is logged, and the request still goes out without the
	 * file.
	 */
	private void uploadToServer(final Chat chat, final File file) {
		final int type = chat.getContentType();
		RequestParams params = new RequestParams();
		try {
			if (type == 10) {
				params.put("upload", file, "application/octet-stream");
				ChatPhoto chatPhoto = chat.getChatPhoto();
				ChatThumb thumb = chatPhoto.getThumb();
				params.put("thumb", thumb.getEmbed());
				params.put("thumbFormat", "jpg");
				params.put("thumbWidth", thumb.getWidth());
				params.put("thumbHeight", thumb.getHeight());
			} else if (type == 11) {
				params.put("upload", file, "application/octet-stream");
			} else if (type == 12) {
				params.put("upload", file, "application/octet-stream");
			}
			int index = file.getName().indexOf(".");
			if (index != -1) {
				params.put("format", file.getName().substring(index + 1));
			} else {
				params.put("format", "");
			}
			params.put("fileName", file.getName());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				// The stored percentage is dropped once the server answers, so later progress
				// lookups fall back to 100.
				if (SettingManager.FILE_PROCESS.containsKey(chat.getId())) {
					SettingManager.FILE_PROCESS.remove(chat.getId());
				}
				if (jsonObject != null) {
					try {
						if (jsonObject.getString("result").equals("1")) {
							JSONObject data = jsonObject.getJSONObject("data");
							String resId = data.getString("resId");
							String thumbId = data.getString("thumbId");
							ChatOperationUtil.setResId(chat, resId);
							ChatOperationUtil.setThumbResId(chat, thumbId);
							// The embedded thumbnail is cleared after the upload.
							// ProgressEvent(chat, 1) then makes acceptProgressEvent call sendChat
							// with the resId just stored.
							if (chat.getContentType() == 10) {
								ChatPhoto chatPhoto = chat.getChatPhoto();
								ChatThumb thumb = chatPhoto.getThumb();
								thumb.setEmbed("");
								chatPhoto.setThumb(thumb);
								chat.setChatPhoto(chatPhoto);
							}
							BusProvider.getInstance().post(new ProgressEvent(chat, 1));
						} else {
							chat.setDeliverStatus(3);
							try {
								chatDao.createOrUpdate(chat);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							DialogPersonActivity.this.dialogAdapter.notifyDataSetChanged();
							SeuLogUtil.error(TAG, jsonObject.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, jsonObject);
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				if (type==12) {
					// Multiplying by 100L first keeps the product in long range: 1 500 000 of 3
					// 000 000 bytes gives 50.
					int process = (int) (bytesWritten * 100L / totalSize);
					SettingManager.FILE_PROCESS.put(chat.getId(), process);
					BusProvider.getInstance().post(new ProgressEvent(chat.getId(),0));
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}

			// HTTP failure marks the chat with status 3, refreshes the list and stores the row.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				chat.setDeliverStatus(3);
				DialogPersonActivity.this.dialogAdapter.notifyDataSetChanged();
				try {
					chatDao.createOrUpdate(chat);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	/**
	 * Sends only a signature, made of the full, head and tail MD5 from FileMetaUtil plus the name
	 * and format, with an empty thumb. Here format keeps the dot, so "a.b.pdf" gives ".b.pdf". The
	 * reply is handled the same way as in uploadToServer.
	 */
	private void secondUploadToServer(final Chat chat, final File file) {
		final int type = chat.getContentType();
		RequestParams params = new RequestParams();
		String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
		String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
		String footMd5 = FileMetaUtil.getFileMeta(file).getTail();
		JSONObject fileSign = new JSONObject();
		try {
			fileSign.put("fullMD5", fullMd5);
			fileSign.put("headMD5", headMd5);
			fileSign.put("tailMD5", footMd5);
			int index = file.getName().indexOf(".");
			if (index != -1) {
				fileSign.put("format", file.getName().substring(index));
			} else {
				fileSign.put("format", "");
			}
			fileSign.put("name", file.getName());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		params.put("fileSign", fileSign.toString());
		params.put("thumb", "{}");
		SeuHttpClient.getClient().post(Urls.MSG_FILE_SECOND_UPLOAD_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				if (SettingManager.FILE_PROCESS.containsKey(chat.getId())) {
					SettingManager.FILE_PROCESS.remove(chat.getId());
				}
				if (jsonObject != null) {
					try {
						if (jsonObject.getString("result").equals("1")) {
							JSONObject data = jsonObject.getJSONObject("data");
							String resId = data.getString("resId");
							String thumbId = data.getString("thumbId");
							ChatOperationUtil.setResId(chat, resId);
							ChatOperationUtil.setThumbResId(chat, thumbId);
							if (chat.getContentType() == 10) {
								ChatPhoto chatPhoto = chat.getChatPhoto();
								ChatThumb thumb = chatPhoto.getThumb();
								thumb.setEmbed("");
								chatPhoto.setThumb(thumb);
								chat.setChatPhoto(chatPhoto);
							}
							BusProvider.getInstance().post(new ProgressEvent(chat, 1));
						} else {
							chat.setDeliverStatus(3);
							try {
								chatDao.createOrUpdate(chat);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							DialogPersonActivity.this.dialogAdapter.notifyDataSetChanged();
							SeuLogUtil.error(TAG, jsonObject.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, jsonObject);
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				if (type==12) {
					int process = (int) (bytesWritten * 100L / totalSize);
					SettingManager.FILE_PROCESS.put(chat.getId(), process);
					BusProvider.getInstance().post(new ProgressEvent(chat.getId(),0));
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				chat.setDeliverStatus(3);
				DialogPersonActivity.this.dialogAdapter.notifyDataSetChanged();
				try {
					chatDao.createOrUpdate(chat);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	/**
	 * Runs the stop on a background thread because it waits for the writer thread. An exception
	 * from stopping the recorder ends the method before any mp3 is checked.
	 */
	private void stopRecording(final boolean needSend) {
		if (isStopped) {
			return;
		}
		isStopped = true;
		AsyncUtil.execute(new Runnable() {
			@Override
			public void run() {
				endTime = System.currentTimeMillis();
				voiceLength = (endTime - startTime);
				// The thread is read before isRecording is cleared. Clearing it ends the writer's
				// loop, and join then waits until the raw file is flushed and closed.
				Thread t = writeThread;
				isRecording = false;
				if (t != null) {
					try {
						t.join();
					} catch (InterruptedException e) {
						Log.e(SeuUtil.SUDY_TAG, "stopRecording" + e.getMessage());
					}
				}
				try {
					if (mAudioRecorder != null) {
						mAudioRecorder.stop();
						mAudioRecorder.release();
					}
				} catch (Exception e) {
					Log.e(SeuUtil.SUDY_TAG, "stopRecording" + e.getMessage());
					return;
				}
				// Nulled so the next startRecording builds a new AudioRecord.
				mAudioRecorder = null;
				// LameActivity.init receives the raw path; the code after it expects
				// voice/recording.mp3 to exist.
				LameActivity la = new LameActivity();
				la.init(fullPath);
				final File directory = new File("/sdcard/com.minonix.iportal/voice/");
				if (!directory.exists()) {
					directory.mkdirs();
				}
				final File f = new File(directory, "recording" + ".mp3");
				// voiceLength is wall time from touch-down, so a 900 ms press ends in a toast and
				// recording.mp3 is deleted.
				if (voiceLength < 1000) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "录音时间太短！", 0).show();
						}
					});
					if (f.exists()) {
						f.delete();
					}
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only an existing mp3 is used. When needSend is false the file is
							// deleted and nothing is stored.
							if (f.exists()) {
								if (needSend) {
									ChatSound chatSound = new ChatSound();
									ChatAudio audio = new ChatAudio();
									audio.setTimeLength((int)voiceLength);
									chatSound.setAudio(audio);
									// The voice length in milliseconds goes into the content JSON
									// before the file is renamed.
									Chat chat = saveChat(ReflectUtil.toJsonString(chatSound), 11);
									// The renamed file's absolute path becomes the audio path that
									// is kept with the stored chat.
									File file = ZipUtil.renameFile(f, chat.getId()+".mp3");
									audio.setPath(file.getAbsolutePath());
									try {
										chat.setChatSound(chatSound);
										chatDao.createOrUpdate(chat);
									} catch (SQLException e) {
										e.printStackTrace();
									}
									// Voice skips checkFileExist and is always uploaded in full.
									uploadToServer(chat, file);
								} else {
									f.delete();
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Raw PCM goes to voice/<millis>.raw. Any exception while starting ends in a toast, and no
	 * writer thread is started.
	 */
	private void startRecording() {
		try {
			isStopped = false;
			startTime = System.currentTimeMillis();
			if (mAudioRecorder == null) {
				initRecorder();
			}
			mAudioRecorder.startRecording();
			String fileName = String.valueOf(System.currentTimeMillis());
			audioFileName = fileName + ".raw";
			fullPath = "/sdcard/com.minonix.iportal/voice/" + audioFileName;
			File f = new File(fullPath);
			f.getParentFile().mkdirs();
			startBufferedWrite(f);
		} catch (Exception e) {
			Log.e(SeuUtil.SUDY_TAG, "startRecording" + e.getMessage());
			Toast.makeText(getApplicationContext(), "获取录音权限失败，无法录音", 0).show();
		}
	}

	/*****************************
	 * 录音
	 *****************************/
	private static final int SAMPLE_RATE_IN_HZ = 16000;
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;

	private RecordHelper mRecorder;
	private AudioRecord mAudioRecorder;
	private String audioFileName;
	private String fullPath;
	private double dB;
	private short[] mBuffer;
	private Thread writeThread;
	private Handler mHandler = new Handler();
	private long voiceLength = 0;
	private long startTime = 0;
	private long endTime = 0;

	/**
	 * Maps the level so that 40 dB gives 0. Example: 52 dB gives |52 − 40| / 2 = 6, as does 28 dB,
	 * and 20 dB gives 10. It reposts itself every 500 ms while isRecording holds.
	 */
	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = Math.abs(dB - 40) / 2;
			updateDisplay(amp);
			if (isRecording) {
				mHandler.postDelayed(mPollTask, 500);
			}
		}
	};

	/**
	 * Each pair of levels from 0 to 11 selects one image, and levels of 12 and above use the last
	 * one.
	 */
	private void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
		case 0:
		case 1:
			voiceImage.setImageResource(R.drawable.recordingbkg0012x);
			break;
		case 2:
		case 3:
			voiceImage.setImageResource(R.drawable.recordingbkg0022x);
			break;
		case 4:
		case 5:
			voiceImage.setImageResource(R.drawable.recordingbkg0032x);
			break;
		case 6:
		case 7:
			voiceImage.setImageResource(R.drawable.recordingbkg0042x);
			break;
		case 8:
		case 9:
			voiceImage.setImageResource(R.drawable.recordingbkg0052x);
			break;
		case 10:
		case 11:
			voiceImage.setImageResource(R.drawable.recordingbkg0062x);
			break;
		default:
			voiceImage.setImageResource(R.drawable.recordingbkg0072x);
			break;
		}
	}

	/**
	 * Each read computes dB as 10·log10 of the mean square. Example: samples 100 and −100 give v =
	 * 20 000, a mean of 10 000 and 40 dB. DataOutputStream writes each sample as two bytes, high
	 * byte first. A negative read count shows a toast and calls stopRecording(false), unless a
	 * stop is already under way.
	 */
	private void startBufferedWrite(final File file) {
		writeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
					// Removing the poll before reposting keeps a single meter loop running when a
					// new recording starts.
					mHandler.removeCallbacks(mPollTask);
					mHandler.postDelayed(mPollTask, 500);
					while (isRecording) {
						int readSize = 0;
						if (mAudioRecorder != null) {
							readSize = mAudioRecorder.read(mBuffer, 0, mBuffer.length);
						}
						if (readSize < 0) {
							throw new IOException("录制失败");
						}
						int v = 0;
						for (int i = 0; i < readSize; i++) {
							v += mBuffer[i] * mBuffer[i];
						}
						dB = 10 * Math.log10(Math.abs(v / (double) readSize));
						for (int i = 0; i < readSize; i++) {
							output.writeShort(mBuffer[i]);
						}
					}
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(DialogPersonActivity.this, "录音失败，请打开录音权限再试", 0).show();
						}
					});
					stopRecording(false);
					e.printStackTrace();
				} finally {
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		writeThread.start();
	}

	/**
	 * A local Friend row for the target whose group id is -10 sets isBlack, and the panel stays
	 * hidden without any request.
	 */
	private void checkUserBlack() {
		boolean isBlack = false;
		try {
			Dao<Friend, Long> friendDao = getHelper().getFriendDao();
			QueryBuilder<Friend, Long> queryBuilder = friendDao.queryBuilder();
			Friend queryFriend = queryBuilder.where().eq("userId", new Address(targetId).getPath()).queryForFirst();
			if (queryFriend != null && queryFriend.getGroupId() == -10) {
				isBlack = true;
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		if (!isBlack) {
			// The time of the last server check is cached per user and target pair. When
			// DateUtil.isInOneDay finds it within a day of now, the panel is shown without asking
			// again.
			long lastTime = PreferenceUtil.getInstance(getApplicationContext()).queryCacheSysLong("check_user_in_black" +  userId + "_" + targetId);
			if (DateUtil.isInOneDay(lastTime, System.currentTimeMillis())) {
				emotionView.setVisibility(View.VISIBLE);
			} else {
				RequestParams params = new RequestParams();
				params.put("userId", new Address(targetId).getPath());
				params.setNeedLogin(true);
				SeuHttpClient.getClient().post(Urls.CheckBlack_URL, params, new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
						// Any successful response refreshes the cached check time. The panel is
						// hidden only when data.isBlack is "1"; errors and failures show it.
						PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys("check_user_in_black" + userId + "_" +targetId, System.currentTimeMillis());
						if (jsonObject != null) {
							try {
								if (jsonObject.getString("result").equals("1")) {
									String isBlack = jsonObject.getJSONObject("data").getString("isBlack");
									if (isBlack != null && isBlack.equals("1")) {
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_friend_is_black), 0).show();
										emotionView.setVisibility(View.GONE);
									} else {
										emotionView.setVisibility(View.VISIBLE);
									}
								} else {
									emotionView.setVisibility(View.VISIBLE);
								}
							} catch (JSONException e) {
								SeuLogUtil.error(TAG, "解析json数据失败", e);
								emotionView.setVisibility(View.VISIBLE);
							}
						} else {
							emotionView.setVisibility(View.VISIBLE);
						}
						super.onSuccess(statusCode, headers, jsonObject);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						emotionView.setVisibility(View.VISIBLE);
					}
				});
			}
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_friend_is_black), 0).show();
			emotionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Only box targets, meaning not "u:" and not "b:0", are handled. When both the package name
	 * and the show flag are cached, the flag is used directly; otherwise the box attributes are
	 * fetched and cached.
	 */
	private void httpQueryBox() {
		if (!targetId.startsWith("u:") && !targetId.equals("b:0")) {
			final String chatterId = new Address(targetId).getPath();
			String boxPackageName = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("APP_PACKAGE_NAME_" + chatterId);
			String show = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("APP_SHOW_READALL_" + chatterId);
			if (boxPackageName != null && boxPackageName.length() > 0 && (show != null && show.length() > 0)) {
				if (show.equals("1")) {
					isVisible = true;
					rightText.setVisibility(View.VISIBLE);
				} else {
					isVisible = false;
					rightText.setVisibility(View.GONE);
				}
			} else {
				RequestParams params = new RequestParams();
				params.put("boxId", chatterId);
				params.setNeedLogin(true);
				SeuHttpClient.getClient().post(Urls.GET_MESSAGE_BOX_URL, params, new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
						if (jsonObject != null) {
							try {
								if (jsonObject.getString("result").equals("1")) {
									JSONObject activeJson = jsonObject.getJSONObject("data").getJSONObject("attributes");
									if (activeJson.has("im_box_appName")) {
										String appPackageName = activeJson.getString("im_box_appName");
										PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("APP_PACKAGE_NAME_" + chatterId, appPackageName);
										// The id list is kept with commas on both ends so indexOf
										// matches whole ids: "" becomes ",", adding 42 gives
										// ",42,", and then 7 gives ",42,7,".
										String cacheIds = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("APP_PACKAGE_NAME_ID");
										if (cacheIds.length() == 0) {
											cacheIds = ",";
										}
										if (cacheIds.indexOf("," + chatterId + ",") == -1) {
											cacheIds = cacheIds + chatterId + ",";
										}
										PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("APP_PACKAGE_NAME_ID", cacheIds);
									}
									if (activeJson.has("im_box_showReadALLBtn")) {
										String show = activeJson.getString("im_box_showReadALLBtn");
										if (show.equals("1")) {
											// isVisible decides whether tapping the right text
											// sends the read-all request.
											isVisible = true;
											rightText.setVisibility(View.VISIBLE);
										} else {
											isVisible = false;
											rightText.setVisibility(View.GONE);
										}
										PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("APP_SHOW_READALL_" + chatterId, show);
									}
								} else {
									Log.e("onSuccess", "JSON_FAILREASON:" + jsonObject.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(TAG, "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, jsonObject);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
				});
			}
		}
	}

	/**
	 * When the server returns result "1", every stored row for this owner and target is marked
	 * dealt, and so is every row in the list.
	 */
	private void httpReadMessage() {
		RequestParams params = new RequestParams();
		params.put("ownerId", userId);
		params.put("targetId", targetId);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SET_SESSION_READ_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				try {
					if (jsonObject != null) {
						if (jsonObject.getString("result").equals("1")) {
							try {
								chatDao = getHelper().getChatDao();
								QueryBuilder<Chat, String> queryChatBuilder = chatDao.queryBuilder();
								queryChatBuilder.where().eq("myId", userId).and().eq("chatterId", targetId);
								List<Chat> queryResultList = queryChatBuilder.query();
								for (Chat chat : queryResultList) {
									if (!chat.isDeal()) {
										chat.setDeal(true);
										chatDao.update(chat);
									}
								}
								MessageSaveUtil.updateCurrentConversation(userId, targetId, getApplicationContext());
								for (Chat chat : chatData) {
									chat.setDeal(true);
								}
								dialogAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				}
				super.onSuccess(statusCode, headers, jsonObject);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
		// Repeats the check on restore so the input panel's visibility matches the target's
		// current state.
		if (targetId.startsWith("u:")) {
			checkUserBlack();
		}
	}

	@Override
	protected void onStop() {
		// Nulling handler stops r: its next run finds no handler and does not repost. onResume
		// creates a new Handler but does not post r again.
		super.onStop();
		r = null;
		handler = null;
	}

	@Subscribe
	public void acceptAdapterEvent(MsgAdapterEvent event) {
		if (event.type==0) {
			newMsgTime=event.timeStamp;
		} else if (event.type==1) {
			String filePath = event.filePath;
			Chat item = event.chat;
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if (item.getContentType() == 11) {
					uploadToServer(item, file);
				} else {
					checkFileExist(item, file);
				}
			} else {
				sendChat(item, "");
			}
		}
	}

	@Subscribe
	public void acceptProgressEvent(ProgressEvent event) {
		if (event.state==0) {
			String chatId = event.id;
			int process = 100;
			if (SettingManager.FILE_PROCESS.containsKey(chatId)) {
				process = SettingManager.FILE_PROCESS.get(chatId);
			}
			ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(chatId);
			if (fileDownloadProcess != null) {
				fileDownloadProcess.setVisibility(View.VISIBLE);
				fileDownloadProcess.setProgress(process);
			}
		} else if (event.state==1) {
			Chat chat = event.chat;
			String resId = null;
			if (chat.getContentType() == 12) {
				resId = chat.getChatDocument().getFile().getResId();
			} else if (chat.getContentType() == 10) {
				resId = chat.getChatPhoto().getPic().getResId();
			} else if (chat.getContentType() == 11) {
				resId = chat.getChatSound().getAudio().getResId();
			}
			sendChat(chat, resId);
		} else if (event.state==2) {
			String chatId = event.id;
			ProgressBar fileDownloadProcess = (ProgressBar) listView.findViewWithTag(chatId);
			if (fileDownloadProcess != null) {
				fileDownloadProcess.setVisibility(View.GONE);
			}
		} 
	}
	
	// /////////////////////////async
	// task-//////////////////////////
	
	class MyReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {
		/**
		 * Reads the newest PageSize rows older than lastMsgTime for this pair, newest first.
		 * lastMsgTime starts at the time the field was set, so the first page is the latest one.
		 */
		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> chatList = new ArrayList<Chat>();
			try {
				chatDao = getHelper().getChatDao();
				QueryBuilder<Chat, String> queryChatBuilder = chatDao.queryBuilder();
				queryChatBuilder.limit((long) SettingManager.PageSize);
				queryChatBuilder.orderBy("timeStamp", false);
				queryChatBuilder.where().lt("timeStamp", lastMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
				chatList = queryChatBuilder.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return chatList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Chat> chatlist) {
			// First pass: with the network up and either a short page or no cursor yet, the local
			// rows are shown, their count is kept in length, and the server is asked. After the
			// insert, the next pass has useNetMethod set and takes the else branch.
			if (!useNetMethod && NetWorkHelper.isNetworkAvailable(getApplicationContext()) && (chatlist.size() < SettingManager.PageSize || messageId.equals(""))) {
				length = chatlist.size();
				if (chatlist.size() > 0) {
					emptyLayout.setVisibility(View.GONE);
				}
				handlerChats(chatlist);
				getMsgDataFromNet(messageId);
			} else {
				if (useNetMethod) {
					// Removes the length rows that the first pass showed, because the same window
					// is read again with the server rows merged in.
					for (int i = 0; i < length; i++) {
						if (chatData.size() > 0) {
							chatData.remove(0);
						}
					}
				}
				emptyLayout.setVisibility(View.GONE);
				handlerChats(chatlist);
				String[] ids = new String[chatData.size()];
				for (int i = 0; i < chatData.size(); i++) {
					ids[i] = new Address(chatData.get(i).getChatterId()).getPath();
				}
				// Head info is looked up by the path of each row's chatter id. The result is put
				// into `map`, the one the adapter holds.
				map.clear();
				map.putAll(ShowHeadUtil.getInstance(getApplicationContext()).queryShowHeadResult(ids));
				// The page's oldest row becomes the cursor for the next older page, and the last
				// list row sets newMsgTime.
				if (chatlist != null && chatlist.size() > 0 && chatData != null && chatData.size() > 0) {
					lastMsgTime = chatlist.get(chatlist.size() - 1).getTimeStamp();
					messageId = chatlist.get(chatlist.size() - 1).getId();
					newMsgTime = chatData.get((chatData.size() - 1)).getTimeStamp();
				}
			}
			super.onPostExecute(chatlist);
		}
	}

	/**
	 * Inserts a fetched page off the UI thread and returns the id it was fetched for.
	 */
	class MyInsertChatDBTask extends AsyncTask<Object, Integer, String> {
		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(Object... params) {
			final List<Chat> chats = (List<Chat>) params[0];
			final String _messageId = (String) params[1];
			try {
				chatDao = getHelper().getChatDao();
				insertChatDB(chats, _messageId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return _messageId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// The result equals messageId when the fetch was for the current page cursor. Ids
			// coming from r's gap fill reload the whole window instead.
			if (result.equals(messageId)) {
				new MyReadChatTask().execute();
			} else {
				new BackReadChatTask().execute();
			}
			super.onPostExecute(result);
		}
	}

	class BackReadChatTask extends AsyncTask<Object, Integer, List<Chat>> {
		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> chatList = new ArrayList<Chat>();
			try {
				chatDao = getHelper().getChatDao();
				QueryBuilder<Chat, String> queryChatBuilder = chatDao.queryBuilder();
				// Reloads as many of the newest rows as the list holds now, so the window keeps
				// its size after the gap is filled.
				long pageSize = chatData.size();
				queryChatBuilder.limit(pageSize);
				queryChatBuilder.orderBy("timeStamp", false);
				queryChatBuilder.where().lt("timeStamp", System.currentTimeMillis()).and().eq("myId", userId).and().eq("chatterId", targetId);
				chatList = queryChatBuilder.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return chatList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Chat> result) {
			// The list is cleared before rows are reversed into it. When nothing comes back, it
			// stays empty and loading more is turned off.
			chatData.clear();
			if (result.size() != 0) {
				for (Chat chat : result) {
					chatData.add(0, chat);
				}
				dialogAdapter.notifyDataSetChanged();
				if (result != null && result.size() > 0 && chatData != null && chatData.size() > 0) {
					lastMsgTime = result.get(result.size() - 1).getTimeStamp();
					messageId = result.get(result.size() - 1).getId();
					newMsgTime = chatData.get((chatData.size() - 1)).getTimeStamp();
				}
				super.onPostExecute(result);
			} else {
				listView.setSelection(0);
				dialogAdapter.notifyDataSetChanged();
				listView.setPullLoadMoreEnable(false);
				listView.stopLoadMore();
			}
		}
	}

	class MyReadNewChatTask extends AsyncTask<Object, Integer, List<Chat>> {
		@Override
		protected List<Chat> doInBackground(Object... params) {
			List<Chat> chatList = new ArrayList<Chat>();
			try {
				chatDao = getHelper().getChatDao();
				QueryBuilder<Chat, String> queryChatBuilder = chatDao.queryBuilder();
				// Reads every row newer than newMsgTime in ascending order, so appending keeps the
				// list in time order.
				queryChatBuilder.orderBy("timeStamp", true);
				queryChatBuilder.where().gt("timeStamp", newMsgTime).and().eq("myId", userId).and().eq("chatterId", targetId);
				chatList = queryChatBuilder.query();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return chatList;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<Chat> result) {
			for (Chat chat : result) {
				chatData.add(chat);
			}
			if (chatData != null && chatData.size() > 0) {
				newMsgTime = chatData.get((chatData.size() - 1)).getTimeStamp();
			}
			// needToPosition is false, so render moves the view only when isLastRow is set.
			needToPosition = false;
			if (result.size() != 0) {
				render();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Walks from the newest row down to index 1; index 0 is never tested. Example: with 10 rows
	 * whose rows 3 and 7 have an empty preMessageId, index becomes 7 and true is returned.
	 */
	private boolean checkPreMessage() {
		boolean hasNull = false;
		for (int i = (chatData.size() - 1); i > 0; i--) {
			Chat chat = chatData.get(i);
			if (chat.getPreMessageId() == null || chat.getPreMessageId().equals("")) {
				hasNull = true;
				index = i;
				break;
			}
		}
		return hasNull;
	}
	
	/**
	 * Sends the handed-over chat to this target. With isNative 1, the document is re-sent from its
	 * local file. A chat already at status 2 is re-sent with its existing resId. Any other chat is
	 * uploaded again from its local path by sendMsg.
	 */
	Runnable refSend = new Runnable() {
		public void run() {
			refChat.setMyId(userId);
			refChat.setChatterId(targetId);
			refChat.setChatterName(targetName);
			if (isNative == 1) {
				ChatFile file = refChat.getChatDocument().getFile();
				if (file != null) {
					file.setLocalNet(0);
				}
				sendFiles(file);
			} else {
				if (refChat.getDeliverStatus() == 2) {
					refChat.setUploadState(1);
					onSendChat(refChat, 1);
					String resId = "";
					if (refChat.getContentType() == 10) {
						resId = refChat.getChatPhoto().getPic().getResId();
					} else if (refChat.getContentType() == 11) {
						resId = refChat.getChatSound().getAudio().getResId();
					} else if (refChat.getContentType() == 12) {
						resId = refChat.getChatDocument().getFile().getResId();
					}
					sendChat(refChat, resId);
				} else {
					onSendChat(refChat, 1);
					if (refChat.getContentType() == 10) {
						sendMsg(refChat, refChat.getChatPhoto().getThumb().getPath());
					} else if (refChat.getContentType() == 11) {
						sendMsg(refChat, refChat.getChatSound().getAudio().getPath());
					} else if (refChat.getContentType() == 12) {
						sendMsg(refChat, refChat.getChatDocument().getFile().getPath());
					} else {
						sendMsg(refChat, "");
					}
				}
			}
		}
	};
	
	// Every 20 seconds, refetches history from the server while a loaded message still lacks its predecessor id.
	Runnable r = new Runnable() {
		public void run() {
			// The loop reposts itself before doing any work, so a fetch that throws does not end
			// it.
			if (handler != null) {
				handler.postDelayed(this, 1000 * 20);
				// stop is true between onPause and onResume, so no backfill request goes out while
				// the screen is hidden.
				if (checkPreMessage() && !stop) {
					Chat chat = chatData.get(index);
					String messageId = chat.getId();
					getMsgDataFromNet(messageId);
				}
			}
		}
	};
	
	/**
	 * A path naming a missing file ends in a toast and nothing is sent. Voice is uploaded
	 * directly, other files go through checkFileExist, and an empty path sends the chat as it is.
	 */
	private void sendMsg(Chat item, String filePath) {
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (!file.exists()) {
				Toast.makeText(this, "获取文件失败", 0).show();
				return;
			}
			if (item.getContentType() == 11) {
				uploadToServer(item, file);
			} else {
				checkFileExist(item, file);
			}
		} else {
			sendChat(item, "");
		}
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getCurrentFocus() != null) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			exitActivity();
		}
	};

	/**
	 * For "u:" targets, refreshes friends from the server and opens the detail screen for result
	 * 5013. For other targets, it sends the read-all request only when httpQueryBox has enabled
	 * it.
	 */
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (targetId.startsWith("u:")) {
				FriendUtil.initFriendFomeNet(DialogPersonActivity.this);
				Intent intent = new Intent(DialogPersonActivity.this, DialogPersonDetailActivity.class);
				intent.putExtra("targetId", targetId);
				intent.putExtra("targetName", targetName);
				startActivityForResult(intent, 5013);
			} else {
				if (isVisible) {
					httpReadMessage();
				}
			}
		}
	};
	
	private int isNative;
	private Chat refChat;
	private DialogContentView emotionView;
	/**
	 * Older pages are read below lastMsgTime, and resumes read above newMsgTime. Both start at the
	 * time the fields are set.
	 */
	private long lastMsgTime = System.currentTimeMillis();
	private long newMsgTime = System.currentTimeMillis();
	private boolean needToPosition = true;
	private int position = 0;
	private boolean isLastRow = true;
	private boolean fromPause = false;
	/**
	 * Id of the oldest row loaded, sent as the paging cursor to the server. An empty value means
	 * no page has been loaded yet.
	 */
	private String messageId = "";
	private boolean useNetMethod = false;
	
	private Handler handler;
	private boolean stop = false;
	private int index = 0;
	private boolean isVisible = false;
	private boolean isLoadingMore = false;
	/**
	 * Number of local rows shown before the server fetch, which the second read removes again.
	 */
	private int length = 0;
	private String filePath;
	
	/**
	 * Posts the hide of the other-message banner; onReciveChat cancels and reposts it.
	 */
	private Handler hideHandler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			otherMsgView.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Head results by id, filled after each read and read by the adapter, which was given this
	 * same map.
	 */
	private Map<Long, ShowHeadResult> map = new HashMap<Long, ShowHeadResult>();
}
