/*
 * Opens an article URL in a SeuWebView whose progress bar is attached before loading. The article
 * title becomes the action bar title. Article id, site id and the two comment settings come from
 * the intent. They are kept only so the 评论 button can pass them to ArticleCommentActivity. Back
 * first walks the web page history and closes the screen only when there is none left.
 */
package com.minonix.iportal.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 文章详情：在网页中显示文章页面，右上角进入该文章的评论。
 */
public class ArticleDetailNoExtraActivity extends BaseActivity {

	private SeuWebView webView;
	private long articleId;
	private long siteId;
	private int commentNeedConfirm;
	private int commentState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_detail);
		Intent intent = getIntent();
		// A missing extra gives 0 for each id and setting, and 0 is what gets forwarded to the
		// comment screen.
		articleId = intent.getLongExtra("articleId", 0);
		siteId = intent.getLongExtra("siteId", 0);
		commentNeedConfirm = intent.getIntExtra("commentNeedConfirm", 0);
		commentState = intent.getIntExtra("commentState", 0);
		initActionBar(intent.getStringExtra("articleTitle"));

		webView = (SeuWebView) findViewById(R.id.article_detail_webview);
		webView.setProgressBar((ProgressBar) findViewById(R.id.article_detail_progressbar));
		String url = intent.getStringExtra("articleUrl");
		// With no URL or an empty one, nothing is loaded and the page stays blank.
		if (url != null && url.length() > 0) {
			webView.loadUrl(url);
		}
	}

	private void initActionBar(String title) {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.actionBarBackgroundOptions(R.drawable.selectsite_bg_news);
		// backListener and commentListener are field initializers, which run when the activity is
		// constructed, so they are already set when onCreate builds the action bar.
		builder.leftViewOptions(R.drawable.nav_back_black, R.drawable.normal_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(title == null ? "" : title, 0);
		builder.rightViewOptions(R.drawable.normal_bg, commentListener);
		builder.rightTextViewOptions("评论", 0);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.selectsite_bg_news));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	private View.OnClickListener commentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ArticleCommentActivity reads the ids as strings
			Intent intent = new Intent(ArticleDetailNoExtraActivity.this, ArticleCommentActivity.class);
			// Adding "" gives the decimal text of the id, for example 42 becomes "42", or "0" when
			// the extra was missing.
			intent.putExtra("articleId", articleId + "");
			intent.putExtra("siteId", siteId + "");
			intent.putExtra("commentNeedConfirm", commentNeedConfirm);
			intent.putExtra("commentState", commentState);
			startActivity(intent);
		}
	};

	@Override
	public void onBackPressed() {
		// Both the back button in the title bar and the system back key come here, so both step
		// back through visited pages before leaving.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
}
