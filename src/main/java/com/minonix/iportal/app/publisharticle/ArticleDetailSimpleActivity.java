/*
 * Fetches one article by site and article id, turns its title, text lines and image URLs into a
 * small HTML page and loads that page into the web view. A cancelable progress dialog covers the
 * request and is dismissed on success, failure and destruction. A result other than "1" shows the
 * server's reason as a toast.
 */
package com.minonix.iportal.app.publisharticle;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信息发布中查看一篇文章（含草稿）：按 siteId、articleId 取文章的标题、正文和图片并显示。
 */
public class ArticleDetailSimpleActivity extends BaseActivity {

	private SeuWebView webView;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_detail);
		initActionBar();
		webView = (SeuWebView) findViewById(R.id.article_detail_webview);
		webView.setProgressBar((ProgressBar) findViewById(R.id.article_detail_progressbar));
		// Both ids default to 0 when the extras are missing, and are still sent.
		loadArticle(getIntent().getLongExtra(PublishArticleActivity.SITEID, 0),
				getIntent().getLongExtra("articleId", 0));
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
		builder.centerTextViewOptions("文章详情", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private void loadArticle(long siteId, long articleId) {
		// The dialog is cancelable, so back can close it before the answer arrives.
		progressDialog = ProgressDialog.show(this, "", "");
		progressDialog.setCancelable(true);
		RequestParams params = new RequestParams();
		params.put("siteId", siteId + "");
		params.put("articleId", articleId + "");
		SeuHttpClient.getClient().post(Urls.GetArticleById_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				progressDialog.dismiss();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				progressDialog.dismiss();
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject data = response.getJSONObject("data");
							// No base URL is given, so images load only from absolute URLs.
							webView.loadDataWithBaseURL(null, toHtml(data), "text/html", "utf-8", null);
						} else {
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

	/** 标题、按行分段的正文，其后为图片 */
	private String toHtml(JSONObject data) {
		StringBuilder sb = new StringBuilder(
				"<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body>");
		sb.append("<h3>").append(TextUtils.htmlEncode(data.optString("title"))).append("</h3>");
		// Each line becomes its own trimmed paragraph, empty lines included; for example, content
		// "a", a blank line, then "b" gives three paragraphs, the middle one empty.
		for (String line : data.optString("content").split("\n")) {
			sb.append("<p>").append(TextUtils.htmlEncode(line.trim())).append("</p>");
		}
		JSONArray images = data.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++) {
			// Images keep their aspect ratio but never exceed the page width, which the viewport
			// meta sets to the device width.
			sb.append("<p><img style=\"max-width:100%\" src=\"")
					.append(TextUtils.htmlEncode(images.optString(i))).append("\"/></p>");
		}
		return sb.append("</body></html>").toString();
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed here too, since an open dialog on a destroyed activity leaks its
		// window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
