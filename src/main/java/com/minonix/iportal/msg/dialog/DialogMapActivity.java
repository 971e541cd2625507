/*
 * Builds a location message from the device position. onCreate parses PositionUtil's JSON once
 * into location, falling back to an empty object, so every later check is the same has("latitude")
 * test. send writes a solid-colour JPEG into the cache directory and fills a ChatPosition. It
 * returns both with a fresh random chatId, and the caller gets RESULT_OK only when the position
 * and the image file both exist.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PositionUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang.math.RandomUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送位置：设备当前的位置（PositionUtil），由用户填上地点名称。没有地图服务，地图截图是一张纯色的
 * 占位图。返回 chatPosition、chatId 和截图文件 realUrl。
 */
public class DialogMapActivity extends BaseActivity {

	private JSONObject location;
	private EditText addressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_map);
		initActionBar();
		addressView = (EditText) findViewById(R.id.dialog_map_address);
		try {
			// Unparseable location text leaves an empty object, which the coordinate label and
			// send both treat as no position.
			location = new JSONObject(new PositionUtil(this).getLocationStr());
		} catch (JSONException e) {
			location = new JSONObject();
		}
		((TextView) findViewById(R.id.dialog_map_coordinate)).setText(location.has("latitude") ? String.format(Locale.US,
				"经度 %.6f，纬度 %.6f", location.optDouble("longitude"), location.optDouble("latitude")) : "无法获取当前位置");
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
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		builder.rightTextViewOptions("发送", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	private void send() {
		if (!location.has("latitude")) {
			Toast.makeText(getApplicationContext(), "无法获取当前位置", Toast.LENGTH_SHORT).show();
			return;
		}
		// One random id names both the image file and the returned message, tying the two
		// together. RandomUtils.nextLong can return negative values, so the id may start with a
		// minus sign.
		String chatId = Long.valueOf(RandomUtils.nextLong()).toString();
		File snapshot = new File(getCacheDir(), "map_" + chatId + ".jpg");
		// A 400×300 RGB_565 bitmap, filled with one resource colour and compressed as JPEG at
		// quality 90.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.RGB_565);
		bitmap.eraseColor(getResources().getColor(R.color.view_map_bg));
		try {
			FileOutputStream out = new FileOutputStream(snapshot);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "获取地图照片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		ChatPosition position = new ChatPosition();
		// x holds longitude and y holds latitude, the order DialogMapDetailActivity reads back
		// when printing and building the geo URI.
		position.setX(location.optDouble("longitude"));
		position.setY(location.optDouble("latitude"));
		// The address may be empty. The detail screen then shows an unknown-place label.
		position.setAddress(addressView.getText().toString().trim());
		setResult(RESULT_OK, new Intent().putExtra("chatPosition", position).putExtra("chatId", chatId)
				.putExtra("realUrl", snapshot.getAbsolutePath()));
		finish();
	}
}
