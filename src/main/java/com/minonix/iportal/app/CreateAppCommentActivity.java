/*
 * Collects a star rating, an optional title and content for one app, and posts them to
 * Urls.CommentAndRank_App_URL as a logged-in request. The app id comes from the launching intent's
 * AppDetailActivity.AppId extra. Input is checked in the send listener, and a sending flag allows
 * only one request at a time. On a result of "1" the screen finishes with RESULT_OK.
 */
package com.minonix.iportal.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 给应用评分并写评价；发表成功后以 RESULT_OK 返回，应用详情随之刷新。
 */
public class CreateAppCommentActivity extends BaseActivity {

	private long appId;
	private RatingBar rankBar;
	private EditText titleView;
	private EditText contentView;
	/**
	 * True while a post is in flight. It is set before sendComment and cleared in both onSuccess
	 * and onFailure.
	 */
	private boolean sending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_app_comment);
		// Defaults to 0 when the extra is absent.
		appId = getIntent().getLongExtra(AppDetailActivity.AppId, 0);
		rankBar = (RatingBar) findViewById(R.id.app_comment_rank);
		titleView = (EditText) findViewById(R.id.app_comment_title);
		contentView = (EditText) findViewById(R.id.app_comment_content);
		initActionBar();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("评价应用", 0);
		builder.rightViewOptions(R.drawable.app_bg, sendListener);
		builder.rightTextViewOptions("发表", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			finish();
		}
	};

	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);
			// The rating is truncated: 3.5 stars sends 3, while 0.5 becomes 0 and is rejected.
			int rank = (int) rankBar.getRating();
			String content = contentView.getText().toString().trim();
			// Checks run in order and only the first failure shows its message: rating, then empty
			// content, then length.
			if (rank < 1) {
				Toast.makeText(getApplicationContext(), "请为应用评分", Toast.LENGTH_SHORT).show();
			} else if (content.length() == 0) {
				Toast.makeText(getApplicationContext(), "请填写评价内容", Toast.LENGTH_SHORT).show();
			} else if (content.length() > 200 || titleView.getText().toString().trim().length() > 50) {
				Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", Toast.LENGTH_SHORT).show();
			} else if (!sending) {
				sending = true;
				sendComment(rank, titleView.getText().toString().trim(), content);
			}
		}
	};

	private void sendComment(int rank, String title, String content) {
		RequestParams params = new RequestParams();
		// Both numbers are sent as strings.
		params.put("appId", appId + "");
		params.put("rank", rank + "");
		params.put("title", title);
		params.put("content", content);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.CommentAndRank_App_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				sending = false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Cleared first so the user can send again after a server rejection or a parse
				// failure.
				sending = false;
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							Toast.makeText(getApplicationContext(), "评价成功", Toast.LENGTH_SHORT).show();
							// The caller sees RESULT_OK only on this path; leaving by the back
							// button keeps the default cancelled result.
							setResult(RESULT_OK);
							finish();
						} else {
							// The server's reason is shown to the user as well as logged. A
							// missing reason field ends in the JSONException branch.
							String reason = response.getString("reason");
							Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(TAG, reason);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
