/*
 * Shows a one-to-one chat partner's details and lets the user change three things: whether
 * group-discussion notices from this user are on, which friend group the partner is in, and
 * whether the chat history is cleared. onCreate reads the target from the intent, builds the
 * views, looks the partner up in the local friend table and fetches the notice setting from the
 * server; listeners are attached last. Each change goes to the server first, and the local
 * database and views change only when the reply carries result "1". The clear flag records a
 * cleared history, so leaving the screen returns RESULT_OK to the caller.
 */
package com.minonix.iportal.msg.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.FriendInitCompleteEvent;
import com.minonix.iportal.events.RefreshMainActivityEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.msg.friend.MsgGroupManageActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天详情
 */
public class DialogPersonDetailActivity extends BaseActivity {
    private ImageView photoView;
    private TextView targetNameView;
    private LinearLayout photoLayout;
    private LinearLayout friendGroupLayout;
    private TextView groupNameView;
    private ToggleButton gmsgChannelToggle;
    private LinearLayout clearChatLayout;
    /**
     * Bare numeric user id taken from the part after the colon of the "targetId" extra; stays null
     * when that extra is missing.
     */
    private String targetId = null;
    private String targetName = null;
    /**
     * Id of the logged-in user, used with targetId to find the friend row and, with a "u:" prefix,
     * to address the conversation on the server.
     */
    private long ownerId;
    /**
     * Local friend row for the target, null when the target is not a friend; after a move out of
     * the blacklist it is reloaded, because that move changes the row id.
     */
    private Friend friend;
    /**
     * Id of the friend's current group, passed to the group picker and compared with -10 to choose
     * which move request to send; it changes only after a successful move.
     */
    private long groupId;
    private String groupName;
    private ProgressDialog progressDialog;
    /**
     * True while a notice-setting request is in flight; the toggle listener ignores changes until
     * that request's success or failure callback resets it.
     */
    private boolean gmsgChannelTag = false;
    //用户是否开启被讨论组消息通道的开关 0:关闭 ；1：开启
    private final int TYPE_ON = 1;
    private final int TYPE_OFF = 0;

    /**
     * Keeps a second confirmation dialog from opening while one is showing; the cancel paths reset
     * it.
     */
    private boolean deleting = false;
    /**
     * Set once the local conversation is deleted, so back navigation reports RESULT_OK.
     */
    private boolean clear = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_person_detail);
        // ownerId must be set before checkFriend queries by it.
        ownerId = SeuMobileUtil.getLoginUserId(this);
        // initIntent runs before initView because initView shows the head image and name for
        // targetId and targetName.
        initIntent();
        initView();
        // checkFriend needs the views found by initView, since it shows or hides the friend-group
        // row.
        checkFriend();
        getUserDisturbConfig();
        // Listeners are attached last, after every view has been looked up.
        initEvent();
    }

    /**
     * 获取与该用户的讨论组消息通道开关配置,并在详情中显示
     */
    private void getUserDisturbConfig() {
        // Asks the server for the notice setting toward targetId; a network failure shows a toast
        // and leaves the toggle unchanged.
        RequestParams params = new RequestParams();
        params.put("targetUserId", targetId);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GET_USER_DISTURB_CONFIG, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(getApplicationContext(), getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // For example {"result":"1","data":"1"} checks the toggle, while data "0"
                        // or any other string unchecks it; a result other than "1" only logs the
                        // reason.
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            String data = response.getString("data");
                            if (data == null) {
                                return;
                            }
                            //服务端返回1时  为开启消息通道，否则关闭
                            if (data.equals("1")) {
                                gmsgChannelToggle.setChecked(true);
                            } else {
                                gmsgChannelToggle.setChecked(false);
                            }

                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));

                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(TAG, "解析json数据失败", e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * 检查是否为好友,如果为好友添加设置分组移动管理
     */
    private void checkFriend() {
        try {
            // The lookup matches both ownerId and userId, so a row saved under another logged-in
            // account is not picked up.
            Dao<Friend, Long> friendDao = DBHelper.getInstance(this).getFriendDao();
            friend = friendDao.queryBuilder().where().eq("ownerId", ownerId)
                    .and().eq("userId", targetId).queryForFirst();
            if (friend != null) {
                friendGroupLayout.setVisibility(View.VISIBLE);
                Dao<Group, Long> groupDao = DBHelper.getInstance(this).getGroupDao();
                // The group name is shown only when the friend's group id matches a local group
                // row; otherwise groupId keeps its previous value and the label is left as it is.
                Group group = groupDao.queryBuilder().where().eq("id", friend.getGroupId()).queryForFirst();
                if (group != null) {
                    groupId = group.getId();
                    groupName = group.getName();
                    groupNameView.setText(groupName);
                }
                // Only friends get a clickable group row that opens the group picker.
                friendGroupLayout.setOnClickListener(changeGroupListener);
            } else {
                //非好友
                friendGroupLayout.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        initActionBar();
        photoView = (ImageView) findViewById(R.id.photo_view);

        ShowHeadUtil.getInstance(getApplicationContext()).showNormalDetailHead(targetId, photoView);

        targetNameView = (TextView) findViewById(R.id.target_name_view);
        // The name label keeps its layout text when no targetName extra was passed.
        if (targetName != null) {
            targetNameView.setText(targetName);
        }
        photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
        friendGroupLayout = (LinearLayout) findViewById(R.id.friend_group_layout);
        groupNameView = (TextView) findViewById(R.id.group_name_tview);
        gmsgChannelToggle = (ToggleButton) findViewById(R.id.gmsg_channel_toggle);
        clearChatLayout = (LinearLayout) findViewById(R.id.clear_chat_layout);
    }

    private void initEvent() {
        photoLayout.setOnClickListener(loadPhotoListener);
        gmsgChannelToggle.setOnCheckedChangeListener(gmsgChannelListener);
        clearChatLayout.setOnClickListener(clearChatListener);
    }

    //清空聊天记录
    private View.OnClickListener clearChatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the cancel paths reset the flag, so after confirming, further taps do nothing
            // until the screen is opened again.
            if (!deleting) {
                deleting = true;
                AlertDialog dialog = new AlertDialog.Builder(DialogPersonDetailActivity.this).create();
                dialog.setTitle("提示");
                dialog.setCancelable(false);
                dialog.setMessage("确定清空聊天记录吗？");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both ids are sent with a "u:" prefix, so owner 42 and target 123
                                // become "u:42" and "u:123"; the same strings are then used for
                                // the local deletes.
                                deleteMsgFromNet("u:" + ownerId, "u:" + targetId);
                            }
                        });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                deleting = false;
                            }
                        });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        deleting = false;
                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * Deletes the session on the server and, only when the reply's result is "1", removes the
     * local conversation and chat rows; a failed request changes nothing locally.
     */
    private void deleteMsgFromNet(final String _userId, final String _targetId) {
        RequestParams params = new RequestParams();
        params.put("ownerId", _userId);
        params.put("targetId", _targetId);
        SeuHttpClient.getClient().post(Urls.DELETE_SESSION_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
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

    /**
     * Removes every chat row between the two users, matching chatterId to the target and myId to
     * the owner, then posts RefreshMainActivityEvent so subscribers can reload their lists.
     */
    private void deleteMsgFromLocal(String _userId, String _targetId) {
        try {
            Dao<Chat, String> chatDao = DBHelper.getInstance(this).getChatDao();
            String sql = "delete from t_m_chat where chatterId=? and myId=?";
            // The arguments follow the placeholder order in the SQL, target first and owner
            // second.
            chatDao.executeRaw(sql, _targetId, _userId);
            BusProvider.getInstance().post(new RefreshMainActivityEvent());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the conversation row first and then its chat rows, with userId and targetId holding
     * prefixed strings such as "u:42" and "u:123". clear is set once the conversation delete
     * succeeds, even if the chat delete fails, since deleteMsgFromLocal catches its own exception.
     */
    private void deleteConFromLocal(final String _userId, final String _targetId) {
        try {
            Dao<Conversation, Long> conDao = DBHelper.getInstance(this).getConversationDao();
            String sql = "delete from t_m_conversation where userId=? and targetId=? ";
            conDao.executeRaw(sql, _userId, _targetId);
            deleteMsgFromLocal(_userId, _targetId);
            clear = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each toggle change sends the new state, 1 for on and 0 for off, unless a request is already
     * pending, in which case the change is only shown.
     */
    private CompoundButton.OnCheckedChangeListener gmsgChannelListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (!gmsgChannelTag) {
                gmsgChannelTag = true;
                // Setting the value just received does not change the button's state, so the
                // listener is not called again.
                gmsgChannelToggle.setChecked(b);
                int type = b ? TYPE_ON : TYPE_OFF;
                updateUserDisturbConfig(type);
            }

        }
    };
    /*
     * 打开被查看个人详情  头像所在区域点击事件
     */
    private View.OnClickListener loadPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the contact detail screen; targetId must be numeric here, since Long.parseLong
            // throws otherwise.
            Intent intent = new Intent(DialogPersonDetailActivity.this, ContactSomeOneDetailActivity.class);
            intent.putExtra("userName", targetName);
            intent.putExtra("user", Long.parseLong(targetId));
            startActivity(intent);
        }
    };

    /**
     * 开启或关闭用户在此聊天所在讨论组的消息提示
     */
    private void updateUserDisturbConfig(final int type) {
        // Sends targetUserId and isEnableGroupNotice ("1" or "0"). Both callbacks clear
        // gmsgChannelTag so the toggle accepts the next change; a result other than "1" is only
        // logged, and the toggle keeps the state the user chose.
        RequestParams params = new RequestParams();
        params.put("targetUserId", targetId);
        params.put("isEnableGroupNotice", String.valueOf(type));
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.SET_USER_DISTURB_CONFIG, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(getApplicationContext(), getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                gmsgChannelTag = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                gmsgChannelTag = false;
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            // 返回成功
                        } else {
                            String reason = response.getString("reason");
                            SeuLogUtil.error(getApplicationContext().getClass().getName(), reason);
                        }

                    } catch (JSONException e) {
                        SeuLogUtil.error(getApplicationContext().getClass().getName(), "解析json数据失败");
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });

    }


    /**
     * 设置顶部bar
     */
    private void initActionBar() {
        // Builds the top bar with a back icon bound to backListener and a centred title, then
        // installs it through CommonActionBar with the same background.
        SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
        builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("聊天详情", 0);
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
        SeuActionBarView barView = new SeuActionBarView(this, null);
        barView.init(builder);
        CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // RESULT_OK tells the caller the history was cleared; otherwise no result is set.
            if (clear) {
                setResult(RESULT_OK);
            }
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // Behaves like the back button in the bar, so both exits report a cleared history.
        if (clear) {
            setResult(RESULT_OK);
        }
        finish();
    }

    private void initIntent() {
        Intent intent = getIntent();

        // For example "u:123" becomes "123"; the extra must contain a colon, since index 1 of the
        // split is otherwise out of range.
        if (intent.getStringExtra("targetId") != null) {
            targetId = intent.getStringExtra("targetId").split(":")[1];
        }
        if (intent.getStringExtra("targetName") != null) {
            targetName = intent.getStringExtra("targetName");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The image loader is paused while the screen is hidden and resumed when it returns.
        ImageLoader.getInstance().resume();
        // Registration is paired with the unregister in onPause, so bus events arrive only while
        // the screen is in the foreground.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onReciveChat(FriendInitCompleteEvent event) {
        // When friend data finishes loading with msg "1", the friend lookup is repeated so the
        // group row can appear for a newly synced friend.
        if (event.msg.equals("1")) {
            checkFriend();
        }
    }

    /**
     * 移动分组
     */
    private View.OnClickListener changeGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Passes the current group id to the picker and waits for its answer under request
            // code 5013, which onActivityResult handles.
            Intent intent = new Intent(DialogPersonDetailActivity.this, MsgGroupManageActivity.class);
            intent.putExtra("groupId", groupId);
            startActivityForResult(intent, 5013);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent datas) {
        // Only the group picker's request code together with RESULT_OK starts a move.
        if (requestCode == 5013 && resultCode == RESULT_OK) {
            // groupIdNew stays 0 when the picker returns no groupId extra; groupName is replaced
            // here but shown only after a successful move.
            long groupIdNew = 0;
            if (datas != null && datas.getExtras() != null) {
                if (datas.getExtras().get("groupId") != null) {
                    groupIdNew = Long.parseLong(datas.getExtras().get("groupId").toString());
                }
                if (datas.getExtras().get("groupName") != null) {
                    groupName = datas.getExtras().get("groupName").toString();
                }
            }
            StringBuilder builder = new StringBuilder();
            // The string holds a single user id: for user 123 the builder first holds ",123" and
            // deleting the first character leaves "123".
            builder.append("," + friend.getUserId());
            builder.delete(0, 1);
            // The progress dialog is created only while the activity is not finishing; each move
            // callback dismisses it if present.
            if (!isFinishing()) {
                progressDialog = CommonProgressDialog.createCommonProgressDialog(this, progressDialog, getResources().getString(R.string.tip_move_group_ing));
            }
            // 当前分组为黑名单时从黑名单移出
            if (groupId == -10L) {
                moveGroupFromBlackListNet(builder.toString(), groupIdNew);
            } else {
                moveGroupFromNet(builder.toString(), groupIdNew);
            }
        }
    }

    /**
     * Moves the friend out of the blacklist into group gId. On result "1" the server returns a new
     * friendId, so the local row's primary key and groupId are rewritten in one update and the row
     * is reloaded under that new id.
     */
    private void moveGroupFromBlackListNet(final String selectedIds, final long gId) {
        RequestParams params = new RequestParams();
        String url = Urls.Move_Friend_From_Blacklist;
        params.put("groupId", gId);
        params.put("userId", selectedIds);
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            groupId = gId;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_move_group_ed), Toast.LENGTH_SHORT).show();
                            JSONObject jsonObject = response.getJSONObject("data");
                            String friendId = jsonObject.getString("friendId");
                            try {
                                DBHelper.getInstance(getApplicationContext()).getFriendDao().executeRaw("update t_m_friend set id=?, groupId=? where id=?"
                                        , friendId, String.valueOf(gId), String.valueOf(friend.getId()));
                                groupNameView.setText(groupName);
                                friend = DBHelper.getInstance(getApplicationContext()).getFriendDao().queryForId(Long.parseLong(friendId));
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else {
                            String reason = response.getString("reason");
                            // A reason starting with "1" opens the friend-add screen instead of
                            // being logged.
                            if (reason.startsWith("1")) {
                                Intent intent = new Intent(getApplicationContext(), MsgFriendsAddActivity.class);
                                startActivity(intent);
                            } else {
                                SeuLogUtil.error(TAG, response.getString("reason"));
                            }
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(TAG, "解析json数据失败");
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Sends the move as a single JSON parameter, for example {"groupId":7,"userId":["123"]}, with
     * the comma-separated ids split into the array.
     */
    private void moveGroupFromNet(final String selectedIds, final long gId) {
        RequestParams params = new RequestParams();
        JSONObject groupidObj = new JSONObject();
        JSONArray userIdsAry = new JSONArray();
        try {
            groupidObj.put("groupId", gId);
            String[] ids = selectedIds.split(",");
            for (String id : ids) {
                userIdsAry.put(id);
            }
            groupidObj.put("userId", userIdsAry);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        params.put("friendMove", groupidObj);
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.MoveFriend_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_move_group_ed), Toast.LENGTH_SHORT).show();
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            // On result "1" the new group id is kept both in groupId and in the
                            // friend row, which createOrUpdate writes back under its existing id.
                            groupId = gId;
                            friend.setGroupId(gId);
                            try {
                                DBHelper.getInstance(getApplicationContext()).getFriendDao().createOrUpdate(friend);
                                groupNameView.setText(groupName);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else {
                            SeuLogUtil.error(TAG, response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(TAG, "解析json数据失败");
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }
}
