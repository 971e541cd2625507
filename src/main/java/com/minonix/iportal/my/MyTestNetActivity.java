/*
 * Debug screen that checks whether each server address the app uses can be reached, showing the
 * outcome and elapsed time per row. testAll clears the rows and starts every check at once: HTTP
 * GETs through the short client for the web servers, and a raw TCP connect on a background thread
 * for the XMPP host. Each check adds its row immediately with a pending text, and show later sets
 * the row's text and color. Empty addresses are skipped, so no row appears for them.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.Header;

/**
 * 网络测试（调试模式）：逐个访问应用所用的各服务器地址，显示能否连通、HTTP 状态和耗时。
 */
public class MyTestNetActivity extends BaseActivity {

	private ViewGroup layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_test_net);
		layout = (ViewGroup) findViewById(R.id.test_net_layout);
		initActionBar();
		// The right action button also calls testAll to run the checks again.
		testAll();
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
		builder.centerTextViewOptions("网络测试", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testAll();
			}
		});
		builder.rightTextViewOptions("重新测试", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private void testAll() {
		// Rows from the previous run are removed; a late callback from that run writes to its
		// removed TextView, so its result never shows.
		layout.removeAllViews();
		testHttp("应用商店", Urls.URL_APP_STORE);
		testHttp("信息发布", Urls.URL_MAKE_SERVER);
		testHttp("新闻", Urls.URL_PUB_SERVER);
		testHttp("统一身份认证", Urls.URL_MIDS_SERVER);
		testHttp("统一身份认证（SSL）", Urls.URL_MIDS_SERVER_SSL);
		testHttp("用户中心", Urls.URL_UCP_SERVER);
		testHttp("通讯录", Urls.URL_AB_SERVER);
		testHttp("即时消息", Urls.URL_IM_SERVER);
		testSocket("即时消息（XMPP）", Urls.URL_IM_XMPP_IP, Urls.URL_IM_XMPP_PORT);
	}

	private TextView addRow(String name, String address) {
		View row = LayoutInflater.from(this).inflate(R.layout.item_test_net, layout, false);
		((TextView) row.findViewById(R.id.test_net_name)).setText(name + "  " + address);
		TextView result = (TextView) row.findViewById(R.id.test_net_result);
		result.setText("正在测试...");
		layout.addView(row);
		return result;
	}

	private void show(TextView view, boolean ok, String text) {
		view.setText(text);
		// ok picks the dialog_msg_com_unread color, otherwise red_tip.
		view.setTextColor(getResources().getColor(ok ? R.color.dialog_msg_com_unread : R.color.red_tip));
	}

	private void testHttp(String name, String base) {
		if (base == null || base.length() == 0) {
			return;
		}
		final TextView result = addRow(name, base);
		// Timing starts just before the request is queued, so it includes any wait inside the
		// client.
		final long start = System.currentTimeMillis();
		SeuHttpClient.getShortClient().get(base, new RequestParams(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				show(result, true, "连接成功，HTTP " + statusCode + "，" + (System.currentTimeMillis() - start) + " 毫秒");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				long time = System.currentTimeMillis() - start;
				// A positive status means the server answered, even with an error page, so it
				// counts as reachable; 0 means no HTTP response at all.
				if (statusCode > 0) {
					// 服务器可达，只是该地址没有页面
					show(result, true, "服务器有响应，HTTP " + statusCode + "，" + time + " 毫秒");
				} else {
					show(result, false, "无法连接：" + (error == null ? "" : error.getMessage()));
				}
			}
		});
	}

	private void testSocket(String name, final String host, final int port) {
		if (host == null || host.length() == 0) {
			return;
		}
		final TextView result = addRow(name, host + ":" + port);
		// Socket.connect blocks, so it runs off the UI thread, and the result is posted back with
		// runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				Socket socket = new Socket();
				String text;
				boolean ok;
				try {
					// Waits at most 10000 ms; a timeout arrives as an exception and is shown as a
					// failure with its message.
					socket.connect(new InetSocketAddress(host, port), 10000);
					ok = true;
					text = "连接成功，" + (System.currentTimeMillis() - start) + " 毫秒";
				} catch (Exception e) {
					ok = false;
					text = "无法连接：" + e.getMessage();
				} finally {
					// Closing in finally releases the socket whether or not connect succeeded.
					try {
						socket.close();
					} catch (Exception e) {
						// 已关闭
					}
				}
				// Copied into finals so the Runnable can capture them.
				final boolean fOk = ok;
				final String fText = text;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						show(result, fOk, fText);
					}
				});
			}
		}.start();
	}
}
