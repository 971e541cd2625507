/*
 * Shows the logged-in user's name, avatar and a personal QR code, and closes at once when no user
 * is current. The QR content is a URL carrying the user's id and URL-encoded name. CodeTask builds
 * its bitmap off the main thread and then places it in the code image.
 */
package com.minonix.iportal.my;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.zxing.encoding.QRCodeEvents;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MyCodeActivity extends BaseActivity {
	
	private TextView nameView;
	private ImageView headView;
	private ImageView codeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_code);
		initActionBar();
		nameView = (TextView)findViewById(R.id.my_code_name);
		headView = (ImageView)findViewById(R.id.my_code_head);
		codeView = (ImageView)findViewById(R.id.my_code_qr);
		
		User user = SeuMobileUtil.getCurrentUser();
		
		// Returning right after finish keeps the rest of onCreate from using a null user.
		if (user == null) {
			finish();
			return;
		}
		
		String content = "";


		try {
			// URLEncoder turns a name such as 张三 into %E5%BC%A0%E4%B8%89 and spaces into "+"; if
			// encoding fails, the content stays an empty string.
			content = Urls.PERSON_QRCODE_CONTENT+"?userId="+user.getId()+"&userName="+URLEncoder.encode(user.getUserName(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		
		ShowHeadUtil.getInstance(this).showIndexHead(user, headView);
		
		
		nameView.setText(user.getUserName());
		
		CodeTask  task = new CodeTask();
		// Both arguments are passed as Strings, matching the casts in doInBackground.
		task.execute(content,user.getId()+"");
		
	}
	
	private void initActionBar () {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("我的二维码", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView iportalActionBarView = new SeuActionBarView(this, null);
		iportalActionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, iportalActionBarView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The shared image loader is resumed here and paused in onPause, following this activity's
		// visibility.
		ImageLoader.getInstance().resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
	
	class CodeTask extends AsyncTask<Object, Object, Bitmap>{

		@Override
		protected Bitmap doInBackground(Object... params) {
			// Runs on a background thread; onPostExecute then sets the returned bitmap on the UI
			// thread.
			String content = (String) params[0];
			String userId = (String)params[1];
			Bitmap bt = QRCodeEvents.loadQRcode(content,userId);
			return bt;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			codeView.setImageBitmap(result);
			super.onPostExecute(result);
		}
		
	}
}
