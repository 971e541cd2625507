/*
 * Reuses the news site picker, but points it at the article-site list and requires login. When a
 * site is picked, it either hands the site back to a caller that asked for a result, or opens the
 * publishing screen for that site.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.Intent;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.news.NewsSiteSelectActivity;
import com.minonix.iportal.util.Urls;

/**
 * 信息发布的入口：选择有发布权限的站点。from 为 "1" 时（由信息发布页切换站点）把 siteId、siteName
 * 作为结果返回，否则进入该站点的信息发布页。
 */
public class ArticleSiteSelectActivity extends NewsSiteSelectActivity {

	{
		// An instance initializer sets these inherited fields while the object is built, so they
		// are in place before any lifecycle callback reads them.
		siteUrl = Urls.Article_Site_URL;
		siteNeedLogin = true;
	}

	@Override
	protected void onSiteChosen(Site site) {
		// Only the exact string "1" returns a result; a missing or different "from" extra opens a
		// new publishing screen instead.
		if ("1".equals(getIntent().getStringExtra("from"))) {
			Intent data = new Intent();
			data.putExtra(PublishArticleActivity.SITEID, site.getId());
			data.putExtra("siteName", site.getSiteName());
			setResult(RESULT_OK, data);
			finish();
			// Called after finish() so the closing screen slides out downward while the one
			// beneath stays still.
			overridePendingTransition(R.anim.hold, R.anim.push_bottom_out);
		} else {
			Intent intent = new Intent(this, PublishArticleActivity.class);
			intent.putExtra(PublishArticleActivity.SITEID, site.getId());
			intent.putExtra("siteName", site.getSiteName());
			// This screen stays open under the publishing screen, so pressing back from there
			// returns to the site list.
			startActivity(intent);
		}
	}
}
