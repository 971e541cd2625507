/*
 * Shows the friend-request confirmation screen and sends an "addFriend" command. The target
 * userId, userName and caller name come from the launching intent. The user can pick a group
 * through MsgGroupManageActivity, which replies via onActivityResult and changes groupId. Tapping
 * send checks the alias and reason lengths, then posts the command through XMPPManager. The JSON
 * reply decides the toast, navigation back to the caller via passToOtherActivity, and, for reason
 * 20003, a local delete plus a background insert of the returned friend. The clickable flag,
 * shared by the listener and both response callbacks, keeps a second request from being sent while
 * one is pending.
 */
package com.minonix.iportal.msg.friend;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.IQResponseHandler;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友-确认信息
 * 发送addFriend命令
 *
 */
public class MsgFriendsAddConfirmActivity extends BaseActivity {

    /**
     * Created lazily by getHelper and reused for every later DAO lookup.
     */
    private DBHelper dbHelper;

    /**
     * Set both in the 20003 branch and in MyInsertArticleDBTask.doInBackground; insertFriendDB
     * reads this field, so it must be assigned before that call.
     */
    private Dao<Friend, Long> friendDao;

    /**
     * Assigned each time getDefaultGroupName runs.
     */
    private Dao<Group, Long> groupDao;

    //好友的userId
    private long userId = 0;

    /**
     * Taken from the "userName" extra and sent unchanged as targetUserName.
     */
    private String userName = "";

    //group的id
    private long groupId = -1;

    /**
     * Filled in onCreate and stored as the owner id of any friend row inserted after a 20003
     * reply.
     */
    private long longinUserId = 0;

    //标签
    private TextView groupNameTextView;

    //别名
    private EditText remarkEditText;

    //验证信息
    private EditText reasonEditText;

    /**
     * Reset to the top at the end of onCreate.
     */
    private ScrollView addConfirmScroview;

    /**
     * Row that opens the group picker when tapped.
     */
    private LinearLayout selectGroupLayout;

    /**
     * False while an addFriend request is outstanding; both success and failure set it back to
     * true. Validation failures never change it, so the user can correct the input and retry.
     */
    private boolean clickable = true;

    /**
     * Updated only from the picker result and then shown in groupNameTextView.
     */
    private String groupName;

    /**
     * Name of the calling screen, read from the "from" extra; passToOtherActivity uses it to
     * choose where to return, and null or an unknown value means no navigation.
     */
    private String from;

    //初始化顶部导航栏
    private SeuActionBarView.ActionBarBuilder builder;

    /**
     * Built by CommonProgressDialog when a request starts and dismissed by whichever response
     * callback runs.
     */
    private ProgressDialog progressDialog;
    /**
     * 选择分组监听
     */
    private OnClickListener getFriendsGroupsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts a refresh of the friend data from the network, then opens the group manager
            // with needBlack "0" and the current groupId so it can show the current choice.
            FriendUtil.initFriendFomeNet(getApplicationContext());
            Intent intent = new Intent(MsgFriendsAddConfirmActivity.this,
                    MsgGroupManageActivity.class);
            intent.putExtra("needBlack", "0");
            intent.putExtra("groupId", groupId);
            // Request code 3007 is the value onActivityResult checks before it accepts a
            // selection.
            startActivityForResult(intent, 3007);
        }
    };

    /**
     * 添加好友，处理以请求发送事件，并对返回结果处理
     */
    private OnClickListener rightListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hides the keyboard before validating, so a toast or the progress dialog is not
            // covered by the keyboard.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(remarkEditText.getWindowToken(), 0);
            // Lengths are measured after trimming, so a reason of "  abc  " counts as 3
            // characters; the limits are 20 for the reason and 8 for the alias, and the reason is
            // checked first.
            if ((reasonEditText.getText().toString().trim()).length() > 20) {
                Toast.makeText(getApplicationContext(), "输入的验证信息长度超过最大长度",
                        Toast.LENGTH_LONG).show();
            } else if ((remarkEditText.getText().toString().trim()).length() > 8) {
                Toast.makeText(getApplicationContext(), "输入的别名长度超过最大长度",
                        Toast.LENGTH_LONG).show();
            } else {
                // Drops taps while a previous request is still waiting for its reply.
                if (clickable) {
                    clickable = false;
                    //发送添加好友
                    Command cmd = new Command();
                    cmd.setMethod("addFriend");
                    Map<String, Object> map = new HashMap<String, Object>();
                    //添加好友
                    map.put("targetUserId", new Address("u", userId + "")
                            .toString());
                    map.put("targetUserName", userName);
                    // groupId stays at its initial -1 unless the picker has returned a group.
                    map.put("categoryId", groupId);
                    map.put("fromUserId",
                            "u:" + SeuMobileUtil.getCurrentUser().getId());
                    map.put("fromName", SeuMobileUtil.getCurrentUser()
                            .getUserName());
                    // The untrimmed text is sent, even though the length checks above used trimmed
                    // text.
                    map.put("myReason", reasonEditText.getText().toString());
                    map.put("noteName", remarkEditText.getText().toString());
                    cmd.setParams(map);
                    // Skips creating the dialog if the activity is already finishing; the
                    // callbacks null-check progressDialog before dismissing it.
                    if (!MsgFriendsAddConfirmActivity.this.isFinishing()) {
                        progressDialog = CommonProgressDialog.createCommonProgressDialog(MsgFriendsAddConfirmActivity.this, progressDialog, getResources().getString(R.string.tip_request_friend_ing));
                    }
                    XMPPManager.getInstance().sendCommand(cmd, new IQResponseHandler() {
                        @Override
                        protected void success(String obj) {
                            // The dialog is dismissed and the send button re-enabled before
                            // parsing, so a malformed reply still leaves the screen usable.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            clickable = true;
                            try {
                                JSONObject obj2 = new JSONObject(obj);
                                String result = obj2.getString("result");
                                // Result "1" counts as success: a toast, then a return to the
                                // caller.
                                if (result != null && result.equals("1")) {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.tip_request_friend_ed),
                                            Toast.LENGTH_SHORT).show();
                                    passToOtherActivity();
                                } else {
                                    // With result "0", reasons 20001, 20002 and 20004 are handled
                                    // exactly like success, and 20003 takes its own branch. Any
                                    // other reason or result only dismisses the dialog, with no
                                    // toast.
                                    if (result.equals("0")) {
                                        String reason = obj2.getString("reason");
                                        if (reason.trim().equals("20002")) {
                                            Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.tip_request_friend_ed),
                                                    Toast.LENGTH_SHORT).show();
                                            passToOtherActivity();
                                        }
                                        else if (reason.trim().equals("20004")) {
                                            Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.tip_request_friend_ed),
                                                    Toast.LENGTH_SHORT).show();
                                            passToOtherActivity();
                                        } else if (reason.trim().equals("20001")) {
                                            Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.tip_request_friend_ed),
                                                    Toast.LENGTH_SHORT).show();
                                            passToOtherActivity();
                                        } else if (reason.trim().equals("20003")) {
                                            //删除本地该用户groupId为-10的好友数据
                                            try {
                                                // Removes local rows for this userId whose groupId
                                                // is "-10"; errors are only printed, so the toast
                                                // and navigation below still run.
                                                friendDao = getHelper()
                                                        .getFriendDao();
                                                friendDao
                                                        .executeRaw(
                                                                "delete from t_m_friend where userId=? and groupId=? ",
                                                                userId
                                                                        + "", "-10");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Toast.makeText(getApplicationContext(),
                                                    getResources().getString(R.string.tip_add_friend_ed),
                                                    Toast.LENGTH_SHORT).show();
                                            // Navigation starts before the params are parsed, so
                                            // it happens even if the parsing below throws.
                                            passToOtherActivity();
                                            // Copies the returned params into a Friend. A required
                                            // key that is missing makes getString throw a
                                            // JSONException, which is caught at the bottom, so no
                                            // row is stored.
                                            if (obj2.has("params")) {
                                                JSONObject data = obj2
                                                        .getJSONObject("params");
                                                Friend friend = new Friend();
                                                friend.setId(Long.parseLong(data
                                                        .get("id").toString()));

                                                friend.setUserId(Long
                                                        .parseLong(data
                                                                .get("userId")
                                                                .toString()));

                                                friend.setLoginName(data
                                                        .getString("loginName"));

                                                friend.setIconUrl(data
                                                        .getString("iconUrl"));

                                                // hasPhoto becomes true only when the value is
                                                // exactly "1".
                                                friend.setHasPhoto(data
                                                        .getString("hasPhoto") != null
                                                        && data.getString(
                                                        "hasPhoto")
                                                        .equals("1") ? true
                                                        : false);

                                                friend.setSex(data
                                                        .getString("sex"));

                                                friend.setMobilePhone(data
                                                        .getString("mobilePhone"));

                                                friend.setTelephone(data
                                                        .getString("telePhone"));

                                                friend.setEmail(data
                                                        .getString("email"));

                                                friend.setPinyin(data
                                                        .getString("pinyin"));

                                                // The alias comes from the local edit text, not from
                                                // the reply.
                                                friend.setRemark(remarkEditText
                                                        .getText().toString());

                                                friend.setUserName(data
                                                        .getString("userName"));

                                                friend.setGroupId(Long.parseLong(data
                                                        .get("groupId")
                                                        .toString()));

                                                // Field4 and isActivated are optional and default to
                                                // "" and false; isActivated is true only for "1".
                                                friend.setField4(data
                                                        .has("Field4") ? data
                                                        .getString("Field4")
                                                        : "");
                                                friend.setActivated(data
                                                        .has("isActivated") ? data
                                                        .getString("isActivated")
                                                        .equals("1")
                                                        : false);
                                                friend.setOwnerId(longinUserId);
                                                // The database write runs on the AsyncTask
                                                // background thread instead of the callback.
                                                new MyInsertArticleDBTask().execute(friend);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // Only parsing failures are caught here; clickable was already
                                // reset above.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected void failure(int failureCode, String str) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // Any failure code gives the same toast and re-enables sending.
                            Toast.makeText(getApplicationContext(),
                                    "好友请求发送失败", Toast.LENGTH_SHORT).show();
                            clickable = true;
                        }
                    });

                }
            }
        }
    };

    /**
     * The first back tap only hides the keyboard and clears this flag; nothing sets it back to
     * true, so every later tap finishes the activity.
     */
    private boolean isFirstClick = true;
    /**
     * 后退
     */
    private OnClickListener backListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hides the keyboard for both edit texts, because either one may hold focus.
            if (isFirstClick) {
                isFirstClick = false;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(remarkEditText.getWindowToken(), 0);// 强制隐藏键盘
                imm.hideSoftInputFromWindow(reasonEditText.getWindowToken(), 0);
            } else {
                finish();
            }

        }
    };


    private DBHelper getHelper() {
        // Lazy lookup: the first call stores the DBHelper instance and later calls return the
        // stored one.
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    /**
     * 获取当前登录的账号ID
     */
    private long getLonginUserId() {
        // Read once in onCreate and cached in longinUserId.
        return SeuMobileUtil.getLoginUserId(this);
    }

    /**
     * 获取默认的群组名称
     */
    public String getDefaultGroupName() {
        // Queries groups with isSystem true and returns the first name that is not "黑名单". For
        // example, [黑名单, 同事] gives 同事. An empty result gives "我的好友". A list holding only 黑名单, or a
        // SQLException, gives null.
        String groupName = null;
        try {
            groupDao = getHelper().getGroupDao();
            List<Group> groups = groupDao.queryBuilder().where()
                    .eq("isSystem", true).query();
            if (groups == null || groups.size() == 0) {
                groupName = "我的好友";
            } else {
                for (Group group : groups) {
                    if (group.getName().equals("黑名单")) {
                        continue;
                    } else {
                        groupName = group.getName();
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return groupName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_friendsadd_confirm);
        // The login id is read before anything else that may later build a Friend row.
        longinUserId = getLonginUserId();
        groupNameTextView = (TextView) findViewById(R.id.friends_add_confirm_groupname);
        //获取groupName信息
        groupNameTextView.setText(getDefaultGroupName());
        remarkEditText = (EditText) findViewById(R.id.friends_add_confirm_remark);
        reasonEditText = (EditText) findViewById(R.id.friends_add_confirm_reason);
        addConfirmScroview = (ScrollView) findViewById(R.id.friends_add_confirm_scrollview);

        selectGroupLayout = (LinearLayout) findViewById(R.id.select_group);
        selectGroupLayout.setOnClickListener(getFriendsGroupsListener);
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // When extras are present, the "userId" extra must exist; its string form is
                // trimmed and parsed as a long.
                userId = Long.parseLong(bundle.get("userId").toString().trim()
                        .trim());
                userName = bundle.getString("userName");
                from = bundle.getString("from");
            }
        }
        try {
            // Runs before any picker result exists, so it looks up the initial groupId of -1; if a
            // group with that id exists, its name replaces the default.
            Group group = getHelper().getGroupDao().queryForId(groupId);
            if (group != null) {
                String groupName = group.getName();
                groupNameTextView.setText(groupName);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        initActionBar();
        addConfirmScroview.scrollTo(0, 0);
    }

    /**
     * 初始化ActionBar
     */
    private void initActionBar() {
        // The left button goes to backListener, the right "发送" button goes to rightListener, and
        // the centre shows the title "验证信息".
        builder = new SeuActionBarView.ActionBarBuilder(this);

        builder.leftViewOptions(R.drawable.nav_back_white,
                R.drawable.app_bg, backListener);

        builder.rightViewOptions(R.drawable.app_bg, rightListener);
        builder.rightTextViewOptions("发送", 0);

        builder.centerViewOptions(0, null);
        builder.centerTextViewOptions("验证信息", 0);
        //添加好友时改变actionbar的背景
        builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);

        final SeuActionBarView barView = new SeuActionBarView(this, null);

        barView.init(builder);
        // The same message background drawable is passed here as well as to the builder.
        CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
    }

    /**
     * 响应好友分组列表的选择结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 3007 that carries a groupName is applied. If groupId is
        // absent, the current value is kept.
        if (resultCode == RESULT_OK
                && requestCode == 3007) {
            if (data != null && data.getStringExtra("groupName") != null) {
                groupName = data.getStringExtra("groupName");
                groupId = data.getLongExtra("groupId", groupId);
                groupNameTextView.setText(groupName);
            }

        }
    }

    private void passToOtherActivity() {
        // Each known caller is reopened with CLEAR_TOP and SINGLE_TOP. If that screen is already
        // in the task, the activities above it, this one included, are closed and the existing
        // instance is reused.
        if (from != null && from.equals("MsgFriendsAddActivity")) {
            Intent intent = new Intent(this, MsgFriendsAddActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (from != null && from.equals("ContactSomeOneDetailActivity")) {
            Intent intent = new Intent(this, ContactSomeOneDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (from != null && from.equals("SearchContactActivity")) {
            Intent intent = new Intent(this, SearchContactActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    private void insertFriendDB(final Friend fri) throws Exception {
        // Wraps createOrUpdate in ORMLite's callBatchTasks. createOrUpdate inserts the row, or
        // updates it when a row with the same id already exists.
        friendDao.callBatchTasks(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // 插入的语句
                friendDao.createOrUpdate(fri);
                return null;
            }
        });
    }

    /**
     * 异步添加表的任务类
     *
     */
    class MyInsertArticleDBTask extends
            AsyncTask<Object, Integer, Friend> {

        @Override
        protected Friend doInBackground(Object... params) {
            // Expects exactly one Friend as the first argument to execute.
            Friend fri = (Friend) params[0];
            try {
                // Fetches the DAO again on the background thread so that insertFriendDB has a
                // value to use; any error is only printed.
                friendDao = getHelper().getFriendDao();
                insertFriendDB(fri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The friend is returned whether or not the insert succeeded; onPostExecute does
            // nothing with it.
            return fri;
        }

        @Override
        protected void onPreExecute() {
            // Only calls super; no progress is shown.
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Friend result) {
            // Only calls super; the UI is not updated after the insert.
            super.onPostExecute(result);
        }

    }

}
