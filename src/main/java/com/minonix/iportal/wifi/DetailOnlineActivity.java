/*
 * Both tabs share one XListView and one rows list. showTab sets the column titles and calls
 * onRefresh. onRefresh empties the rows and asks for page 1 of the chosen kind. A successful reply
 * appends parsed rows, advances page, and enables load more only after a full page. onFinish stops
 * both list indicators. requestNo drops replies to requests that a later tab switch or refresh has
 * replaced.
 */
package com.minonix.iportal.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上网明细（Get_Wifi_Acct：每次上网的 acctstarttime/acctstoptime 秒数和 area_name）与
 * 账单（Get_Wifi_Bill：oper_time 毫秒和 amount 元）两页，分页方式同充值明细（reply_code 0，results）。
 */
public class DetailOnlineActivity extends BaseActivity implements XListView.IXListViewListener {

	private XListView listView;
	private TextView acctTab, billTab, headLeft, headRight;
	/** 每行：左边时间（和地点），右边时长或金额 */
	private List<String[]> rows = new ArrayList<String[]>();
	private BaseAdapter adapter;
	private boolean showBill = false;
	/**
	 * Next page to ask for, starting at 1. onRefresh resets it, and each accepted reply adds 1.
	 */
	private long page = 1;
	/** 最近一次请求的序号，较早请求的回复丢弃 */
	private int requestNo = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_online);
		initActionBar();
		acctTab = (TextView) findViewById(R.id.detail_online_acct_tab);
		billTab = (TextView) findViewById(R.id.detail_online_bill_tab);
		headLeft = (TextView) findViewById(R.id.detail_online_head_left);
		headRight = (TextView) findViewById(R.id.detail_online_head_right);
		listView = (XListView) findViewById(R.id.detail_online_listview);
		adapter = new RowAdapter();
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		listView.setPullRefreshEnable(true);
		// Load more stays off until a reply brings a full page.
		listView.setPullLoadEnable(false);
		acctTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(false);
			}
		});
		billTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(true);
			}
		});
		showTab(false);
	}

	private void showTab(boolean bill) {
		showBill = bill;
		acctTab.setSelected(!bill);
		billTab.setSelected(bill);
		headLeft.setText(bill ? "账单时间" : "上网时间/地点");
		headRight.setText(bill ? "金额(元)" : "时长");
		// Every tap, even on the tab already shown, reloads from page 1.
		onRefresh();
	}

	private void getDataNet() {
		// Captured per request, so a reply is parsed as the kind it asked for even if the tab
		// changes meanwhile.
		final boolean bill = showBill;
		// Example: request 3 is in flight and a tab switch sends request 4; when 3's reply
		// arrives, no 3 differs from requestNo 4 and it is dropped.
		final int no = ++requestNo;
		RequestParams params = new RequestParams();
		params.put("page", page);
		params.put("pageSize", String.valueOf(SettingManager.PageSize));
		params.put("order", "DESC");
		params.put("jsonType", bill ? "bill" : "acct");
		SeuHttpClient.getClient().get(bill ? Urls.Get_Wifi_Bill : Urls.Get_Wifi_Acct, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A dropped reply still reaches onFinish, which stops the indicators.
				if (response != null && no == requestNo) {
					try {
						if (response.getString("reply_code").equals("0")) {
							JSONArray results = response.getJSONArray("results");
							// The page advances before rows are parsed, so rows that fail to parse
							// do not make the same page load again.
							page++;
							for (int i = 0; i < results.length(); i++) {
								// A row that cannot be read, such as a session still running
								// with no stop time, is skipped; the rest of the page is shown.
								try {
									rows.add(bill ? billRow(results.getJSONObject(i)) : acctRow(results.getJSONObject(i)));
								} catch (Exception e) {
									SeuLogUtil.error(TAG, "解析json数据失败", e);
								}
							}
							// The toast appears only when no rows exist in total, so an empty
							// later page after earlier rows shows nothing.
							if (rows.isEmpty()) {
								Toast.makeText(DetailOnlineActivity.this, "查询数据为空", Toast.LENGTH_SHORT).show();
							}
							// Example with a PageSize of 10: 10 results keep the footer for
							// another page, and 7 results hide it.
							listView.setPullLoadEnable(results.length() >= SettingManager.PageSize);
							adapter.notifyDataSetChanged();
						} else {
							// A non-zero reply_code shows the server's message and leaves rows and
							// page unchanged.
							Toast.makeText(DetailOnlineActivity.this, response.optString("reply_msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				// Runs after every request, including dropped ones. Each stop call does nothing
				// unless the list is in that state.
				listView.stopRefresh();
				listView.stopLoadMore();
				super.onFinish();
			}
		});
	}

	private String[] acctRow(JSONObject o) throws Exception {
		// Both times are seconds sent as strings; a missing stop time throws, and the caller skips
		// the row.
		long start = Long.parseLong(o.getString("acctstarttime"));
		long stop = Long.parseLong(o.getString("acctstoptime"));
		String when = DateUtil.convertLongToDateString(start * 1000) + "\n" + o.optString("area_name");
		// Example: start 1000 and stop 8200 give 7200 s, shown as "2.0h".
		return new String[] { when, String.format("%.1fh", (stop - start) / 3600f) };
	}

	private String[] billRow(JSONObject o) throws Exception {
		// oper_time is already in milliseconds, and the amount is shown as the server sent it.
		String when = DateUtil.convertLongToDateString(Long.parseLong(o.getString("oper_time")));
		return new String[] { when, o.getString("amount") };
	}

	@Override
	public void onRefresh() {
		page = 1;
		// The old rows disappear at once, before the request goes out, so a tab switch never shows
		// the other tab's rows.
		rows.clear();
		adapter.notifyDataSetChanged();
		getDataNet();
	}

	@Override
	public void onLoadMore() {
		getDataNet();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("上网明细", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionview = new SeuActionBarView(this, null);
		actionview.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionview, getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}

	/**
	 * Positions here are adapter positions; ListView adds the header row on its own.
	 */
	private class RowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The recharge row layout is reused. A recycled view keeps its layout, and both
				// texts are set again every time.
				convertView = LayoutInflater.from(DetailOnlineActivity.this).inflate(R.layout.item_recharge_sheet, parent, false);
			}
			((TextView) convertView.findViewById(R.id.recharge_time_view)).setText(rows.get(position)[0]);
			((TextView) convertView.findViewById(R.id.recharge_spend_view)).setText(rows.get(position)[1]);
			return convertView;
		}
	}
}
