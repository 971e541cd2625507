/*
 * Shows a stored location message, looked up in the chat table by the chatId extra. A missing row,
 * a row without a position, or a database error all end in the same toast and finish. The address,
 * coordinates and snapshot image are filled from the ChatPosition. Tapping the image builds a geo:
 * URI and hands it to whatever map app resolves it.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;

/**
 * 位置消息的详情：地址、经纬度和发送时附带的地图截图；点截图用系统的地图应用打开该位置。
 */
public class DialogMapDetailActivity extends BaseActivity {

	private ChatPosition position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_map_detail);
		initActionBar();
		String chatId = getIntent().getStringExtra("chatId");
		try {
			// A SQLException is only logged. position then stays null, and the check below closes
			// the screen.
			Chat chat = DBHelper.getInstance(this).getChatDao().queryForId(chatId);
			if (chat != null) {
				position = chat.getChatPosition();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (position == null) {
			Toast.makeText(getApplicationContext(), "位置信息不存在", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// A null or empty address shows as an unknown-place label. Coordinates print with six
		// decimals under Locale.US, so the decimal separator is always a dot: x 118.7969 shows as
		// 118.796900.
		String address = position.getAddress();
		((TextView) findViewById(R.id.map_detail_address)).setText(address == null || address.length() == 0 ? "未知地点" : address);
		((TextView) findViewById(R.id.map_detail_coordinate)).setText(
				String.format(Locale.US, "经度 %.6f，纬度 %.6f", position.getX(), position.getY()));
		ImageView mapView = (ImageView) findViewById(R.id.map_detail_image);
		showSnapshot(position.getThumb(), mapView, chatId);
		mapView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openInMap();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 聊天界面暂停时停了图片加载
		ImageLoader.getInstance().resume();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("位置", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	/** 截图：内嵌的 Base64，否则服务器上的缩略图、网址或本机文件 */
	private void showSnapshot(ChatThumb thumb, ImageView view, String chatId) {
		if (thumb == null) {
			return;
		}
		// Failed loads show the placeholder drawable. Results are cached in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.imgload_news)
				.cacheInMemory(true).cacheOnDisk(true).build();
		// Sources are tried in order, and only the first non-empty one is used. Embedded Base64 is
		// decoded directly without ImageLoader, so the options do not apply to it.
		if (thumb.getEmbed() != null && thumb.getEmbed().length() > 0) {
			view.setImageBitmap(ImageUtil.base64ToBitmap(thumb.getEmbed(), "", ""));
		} else if (thumb.getResId() != null && thumb.getResId().length() > 0) {
			ImageLoader.getInstance().displayImage(SeuUtil.analyzeThumbUrl(thumb.getResId(), chatId), view, options);
		} else if (thumb.getSrc() != null && thumb.getSrc().length() > 0) {
			ImageLoader.getInstance().displayImage(thumb.getSrc(), view, options);
		} else if (thumb.getPath() != null && new File(thumb.getPath()).exists()) {
			// A local path is used only while the file exists. With no usable source, the view
			// keeps whatever the layout gave it.
			ImageLoader.getInstance().displayImage("file://" + thumb.getPath(), view, options);
		}
	}

	private void openInMap() {
		String label = position.getAddress() == null ? "" : position.getAddress();
		// geo: takes latitude first, so y comes before x. The q form repeats the point with the
		// URL-encoded address as label: y 32.06, x 118.79 and address "Gate" give
		// geo:32.060000,118.790000?q=32.060000,118.790000(Gate).
		Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", position.getY(), position.getX(),
				position.getY(), position.getX(), Uri.encode(label)));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// resolveActivity checks for a handler before starting, so no exception handling is needed
		// around startActivity.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "没有可以显示地图的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
