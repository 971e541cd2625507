/*
 * Edits a small integer setting stored under the persistent key "indexAppRows". onCreate fills an
 * EditText from the "indexAppRows" intent extra and builds an action bar whose back button runs
 * backListener and whose right button runs rightListener. rightListener validates the text, writes
 * it through PreferenceUtil and finishes with RESULT_OK, while backListener may first only hide
 * the keyboard before exitActivity runs.
 */
package com.minonix.iportal.my;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

public class UserIndexAppRowsEditActivity extends BaseActivity {

	private String indexAppRows = "";
	private EditText indexAppRowsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_index_app_rows_edit);
		Intent intent = getIntent();
		// Requires the launching Intent to carry extras, otherwise getExtras() returns null and
		// this line throws.
		this.indexAppRows = intent.getExtras().getString("indexAppRows");

		indexAppRowsView = (EditText) findViewById(R.id.index_app_rows_edit);
		indexAppRowsView.setText(indexAppRows);
		// Puts the cursor after the existing text so typing appends to it.
		indexAppRowsView.setSelection(indexAppRowsView.length());
		initActionBar();
	}

	/**
	 * Stays true until a back press has been spent on hiding the keyboard; backListener reads and
	 * clears it so the first press can close the keyboard and a later press exits.
	 */
	boolean isOpen = true;

	private void initActionBar() {

		ActionBarBuilder builder = new ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg,
				backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("修改首页应用行数", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("修改", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);

		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));

	}

	private OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isOpen == true) {
				// Re-evaluated only while still true: if the window's whole softInputMode value is
				// anything other than SOFT_INPUT_STATE_UNSPECIFIED, isOpen becomes false and this
				// same press exits instead of hiding the keyboard.
				isOpen = (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
			}
			if (isOpen == true) {
				isOpen = false;
				SoftInputUtil.hideSoftInput(v);
			} else {
				exitActivity();
			}
		}
	};
	private OnClickListener rightListener = new OnClickListener() {

		// 修改首页应用行数
		@Override
		public void onClick(View v) {
			SoftInputUtil.hideSoftInput(v);

			String content = indexAppRowsView.getText().toString();

			// 输入为空
			if (content == null || content.equals("")) {

				// Empty input is not rejected; it stores the default "2".
				PreferenceUtil.getInstance(getApplicationContext())
						.savePersistSys("indexAppRows", "2");
			} else {
				try {
					// Text such as "abc" makes parseInt throw and the catch stores "2". Only 1 to
					// 9 is kept, stored exactly as typed, so "05" is saved as "05"; "12" shows a
					// toast and returns without saving or finishing; "0" or "-3" stores "2".
					int appRows = Integer.parseInt(content);
					if (appRows > 0){
						if (appRows < 10) {
							PreferenceUtil.getInstance(getApplicationContext())
									.savePersistSys("indexAppRows", content);
						}else{
							Toast.makeText(getApplicationContext(), "请输入10以内数字", Toast.LENGTH_LONG).show();
							return;
						}
					}else{
						PreferenceUtil.getInstance(getApplicationContext())
								.savePersistSys("indexAppRows", "2");
					}
				} catch (Exception e) {
					PreferenceUtil.getInstance(getApplicationContext())
							.savePersistSys("indexAppRows", "2");
				}
			}
			// Reached for every outcome except the out-of-range toast, so inputs that were
			// replaced by "2" also get the success toast and RESULT_OK.
			Toast.makeText(UserIndexAppRowsEditActivity.this.getApplicationContext(),"修改成功", Toast.LENGTH_SHORT).show();
			UserIndexAppRowsEditActivity.this.setResult(Activity.RESULT_OK);
			finish();

		}
	};

	private void exitActivity() {
		// Backing out also reports RESULT_OK, even though nothing was saved.
		setResult(Activity.RESULT_OK);
		UserIndexAppRowsEditActivity.this.finish();
	}

}
