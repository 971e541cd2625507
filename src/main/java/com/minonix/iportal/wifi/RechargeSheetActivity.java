/*
 * Shows the Wi-Fi account's recharge records as a paged, pull-to-refresh list. onCreate builds the
 * action bar and the list, then requests the first page. A reply with reply_code "0" is parsed
 * into RechargeSheet entries that are appended to the shared list, and the page counter moves on.
 * Both the activity and its adapter hold that one list, so each change appears once
 * notifyDataSetChanged is called. A pull-down refresh resets the counter and clears the list
 * before fetching again, and load-more fetches the next page.
 */
package com.minonix.iportal.wifi;

import android.content.Context;
import android.content.Intent;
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
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeSheetActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private XListView rechargeListView;
	private RechargeSheetAdapter adapter;
	/**
	 * The adapter is given this same instance, so the list must be changed in place (add, clear)
	 * rather than replaced.
	 */
	private List<RechargeSheet> list=new ArrayList<RechargeSheet>();
	
	/**
	 * The 1-based number of the next page to request; it only grows after a successful "0" reply
	 * that has a results array.
	 */
	private long page=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_sheet);
		initActionBar();
		initViews();
		initDatas();
	}
	
	private void initViews() {
		rechargeListView=(XListView) findViewById(R.id.recharge_listview);
		adapter=new RechargeSheetAdapter(this,list);
		rechargeListView.setXListViewListener(this);
		rechargeListView.setPullRefreshEnable(true);
		// Load-more stays off until a reply shows the list has filled at least one page.
		rechargeListView.setPullLoadEnable(false);
		rechargeListView.setAdapter(adapter);
	}
	
	private void initDatas() {
		getRechargeNet();
	}
	
	/**获取充值明细*/
	private void getRechargeNet() {
		RequestParams params=new RequestParams();
		params.put("page", page);
		params.put("pageSize", String.valueOf(SettingManager.PageSize));
		params.put("order", "DESC");
		params.put("jsonType", "recharge");
		SeuHttpClient.getClient().get(Urls.Get_Wifi_Recharge, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if(response!=null){
						String replyCode=response.getString("reply_code");
						// Any other reply code, or a null response, leaves the list unchanged.
						if(replyCode.equals("0")){
							JSONArray results=response.getJSONArray("results");
							if(results!=null){
								// The counter advances before the rows are parsed, even when the
								// array is empty. After page 1 succeeds it becomes 2, which the
								// next onLoadMore then requests.
								page=page+1;
								for(int i=0;i<results.length();i++){
									JSONObject mresult=(JSONObject) results.get(i);
									RechargeSheet mRechargeSheet=new RechargeSheet();
									mRechargeSheet.setId(mresult.getString("id"));
									mRechargeSheet.setMoney(Float.parseFloat(mresult.getString("amount")));
									// oper_time comes back as a string holding a long, which
									// DateUtil turns into display text.
									mRechargeSheet.setTime(DateUtil.convertLongToDateString(Long.parseLong(mresult.getString("oper_time"))));
									list.add(mRechargeSheet);
								}
								if(results.length()==0){
									Toast.makeText(RechargeSheetActivity.this, "查询数据为空", Toast.LENGTH_SHORT).show();
								}
								adapter.notifyDataSetChanged();
								// The check uses the total list size, not this page's count. If
								// PageSize were 10 and the first page returned 7 rows, then 7 < 10
								// would turn load-more off.
								if(list.size()<SettingManager.PageSize){
									rechargeListView.setPullLoadEnable(false);
								}else{
									rechargeListView.setPullLoadEnable(true);
								}
							}
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				}
				// The parent handler is still called after a parse error, because the
				// JSONException is caught above.
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onFinish() {
				// Both indicators are stopped whatever started the request, so one handler serves
				// refresh and load-more alike.
				rechargeListView.stopLoadMore();
				rechargeListView.stopRefresh();
				super.onFinish();
			}
		});
	}

	@Override
	public void onRefresh() {
		// The counter is reset and the stale rows are cleared before the fetch, so the reply fills
		// an empty list starting from page 1.
		page=1;
		list.clear();
		adapter.notifyDataSetChanged();
		initDatas();
	}

	@Override
	public void onLoadMore() {
		initDatas();
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	
	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The right-hand button opens the online-usage detail screen on top of this one,
			// without finishing it.
			Intent intent=new Intent(RechargeSheetActivity.this,DetailOnlineActivity.class);
			startActivity(intent);
		}
	};
	
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("充值明细", 0);
		builder.rightViewOptions(R.drawable.app_bg, rightListener);
		builder.rightTextViewOptions("上网明细", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_msg);
		SeuActionBarView actionview = new SeuActionBarView(this, null);
		actionview.init(builder);
		CommonActionBar.getInstance().setActionBar(
				this,
				actionview,
				getResources().getDrawable(R.drawable.actionbar_bg_msg));
	}
	
	public void exitActivity() {
		this.finish();
	}
	
	/**
	 * Adapts the activity's list to rows that show each record's time and amount.
	 */
	class RechargeSheetAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private Context mCtx;
		private List<RechargeSheet> dataList;
		public RechargeSheetAdapter(Context mCtx,List<RechargeSheet> dataList) {
			this.mCtx=mCtx;
			inflater=LayoutInflater.from(mCtx);
			this.dataList=dataList;
		}
		
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id because the records carry no numeric key.
			return position;
		}

		@Override
		public View getView(int position, View covertView, ViewGroup parent) {
			View view=covertView;
			ItemHolder holder;
			RechargeSheet mRechargeSheet=(RechargeSheet) getItem(position);
			// A new row view gets a fresh holder, and a recycled row reuses the holder stored in
			// its tag. The tag is set again below in either case.
			if(covertView==null){
				holder=new ItemHolder();
				view=inflater.inflate(R.layout.item_recharge_sheet, null);
				holder.rechargeTimeView=(TextView) view.findViewById(R.id.recharge_time_view);
				holder.rechargeSpendView=(TextView) view.findViewById(R.id.recharge_spend_view);
			}else{
				holder=(ItemHolder) view.getTag();
			}
			holder.rechargeTimeView.setText(mRechargeSheet.getTime());
			// The float amount is turned into text by concatenation, so 12.5 shows as "12.5" and
			// 10 as "10.0".
			holder.rechargeSpendView.setText(mRechargeSheet.getMoney()+"");
			view.setTag(holder);
			return view;
		}
		
		class ItemHolder{
			public TextView rechargeTimeView;
			public TextView rechargeSpendView;
		}
		
	}

	
}
