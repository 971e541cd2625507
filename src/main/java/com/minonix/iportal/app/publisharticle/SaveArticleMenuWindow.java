/*
 * A small menu started for a result. It returns SettingManager.STATE_SAVE or STATE_PUBLISH under
 * the "state" extra. The publish choice appears only when the passed folder allows publishing.
 */
package com.minonix.iportal.app.publisharticle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;

/**
 * 保存文章的方式：保存为草稿，或发布（目录有发布权限时）；返回 state，取消则不返回结果。
 */
public class SaveArticleMenuWindow extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_article_menu);
		SeuUtil.hideActionBar(this);
		// When the FOLDER extra is missing, folder is null and the publish choice is hidden.
		Folder folder = (Folder) getIntent().getSerializableExtra(PublishArticleActivity.FOLDER);
		View publishView = findViewById(R.id.save_article_publish);
		// GONE rather than INVISIBLE, so the menu closes up the space when publishing is not
		// allowed.
		publishView.setVisibility(folder != null && folder.isCanPublish() ? View.VISIBLE : View.GONE);
		// Each choice gets its own listener holding a fixed state value, so both share one click
		// handler.
		findViewById(R.id.save_article_draft).setOnClickListener(new StateListener(SettingManager.STATE_SAVE));
		publishView.setOnClickListener(new StateListener(SettingManager.STATE_PUBLISH));
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.save_article_cancel).setOnClickListener(cancel);
		// Tapping outside the menu counts as cancel. Finishing without setResult leaves the caller
		// with RESULT_CANCELED and no data.
		findViewById(R.id.save_article_menu_bg).setOnClickListener(cancel);
	}

	private class StateListener implements View.OnClickListener {
		private int state;

		StateListener(int state) {
			this.state = state;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// The caller reads this "state" key to decide between saving a draft and publishing.
			intent.putExtra("state", state);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
