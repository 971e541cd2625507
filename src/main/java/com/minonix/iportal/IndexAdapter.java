/*
 * Drives the home screen's list of swipeable cards, one per Component. Each row is a
 * MyHorizontalScrollView with a full-width front panel holding the card content and a back panel
 * holding a delete or lock label. Row views are built once per component id and kept in the static
 * viewCache, so later getView calls only refresh the news, app and network cards. The content
 * comes from the item view type: an auto-scrolling news pager, a grid of apps (collapsible to a
 * configured count, with open, uninstall and drag-reorder), a network status card, a web view
 * loading the component's URL with signed parameters, or a widget loaded from the app's jar. The
 * static apps, appsShow, indexArticles, isClose and adapter fields are shared state that other
 * code can read and change.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.net.AutoWifi;
import com.minonix.iportal.service.net.WifiService;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.AutoScrollUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.IntentPath;
import com.minonix.iportal.util.NetWorkUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SeuWebView;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.view.DragReorderListener;
import com.minonix.iportal.view.DragSortGridView;
import com.minonix.iportal.view.IndexViewPager;
import com.minonix.iportal.view.MyHorizontalScrollView;
import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;
import com.minonix.iportal.wifi.WifiLoginErrorActivity;
import com.minonix.iportal.wifi.WifiLoginSelfActivity;
import com.minonix.iportal.wifi.WifiLoginSuccessActivity;
import com.viewpagerindicator.RoundCirclePageIndicator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility", "UseSparseArrays" })
public class IndexAdapter extends BaseAdapter {
	
	// Instance handed out by getInstance; it is replaced only while it is null or has no
	// components.
	public static IndexAdapter adapter;
	// Articles behind the news pager; setNewsData passes this list to IndexImageIndicatorApapter
	// each time it refreshes the news card.
	public static List<HomePageArticle> indexArticles = new ArrayList<HomePageArticle>();
	// Every app for the app card, in display order. appsShow is built from it, and the reorder
	// listener rewrites it from the grid adapter's list. Because appsShow is always either a copy
	// or a leading slice of apps, the grid listeners can index apps by grid position.
	public static List<MicroApp> apps = new ArrayList<MicroApp>();
	// Row views keyed by component id. The map is static, so built rows outlive a single adapter
	// instance. generatorPreView reuses these entries instead of convertView. Deleting a card
	// clears the map, which makes every row rebuild. setNewsData() and setAppData() look up keys
	// 1L and 3L here.
	public static Map<Long, View> viewCache = new HashMap<Long, View>();
	// True while the app grid is collapsed to indexAppTotal entries. Flipped by
	// showMoreLayoutClick and showMoreLayoutClick2 and read by setAppData.
	public static boolean isClose = true;
	public static List<MicroApp> appsShow = new ArrayList<MicroApp>();
	// Recomputed by setWifiData from SeuMobileUtil.getCurrentUser. The network card's click
	// handler reads it to pick between opening the login screen and querying network status.
	private static boolean isHasUser = false;
	
	
	private IndexImageIndicatorApapter imageAdapter;
	private LayoutInflater inflater;
	// Per-instance id-to-row map, filled alongside viewCache and read through getViewList and
	// getViewFromViewList.
	private Map<Long, View> viewList = new HashMap<Long, View>();
	private static User user;
	// Number of apps shown while collapsed. setAppData refreshes it from SeuMobileUtil, and the
	// show-more toggles reuse the last value.
	private int indexAppTotal;
	private boolean autoLogin = false;
	

	// Cards in list order. The delete label, failed auth in constructUrlParams and app deletion
	// remove entries in memory.
	private List<Component> components;
	private MainActivity mCtx;
	private IndexAppAdapter appAdapter;
	
	private Dao<MicroApp, Long> appDao;
	private Dao<Component, Long> componentDao;
	private Dao<Component, Long> comDao;
	private Dao<MessageComponent, Long> msgComponentDao;
	
	private ProgressDialog progressDialog = null;
	private DBHelper dbHelper;
	private GridView mGridView;
	// The first four codes equal what getItemViewType returns for the fixed component ids 2, 1, 3
	// and 4. Codes 4 to 6 are chosen from the component's type.
	private static final int Type_Msg = 0;
	private static final int Type_News     = 1;
	private static final int Type_App      = 2;
	private static final int Type_Pending  = 3;
	private static final int Type_URL = 4;
	private static final int Type_NativeApp = 5;
	private static final int Type_LocalHtml = 6;
	private SherlockFragment fragment; 
	
	// Views of one row, kept as the row's tag so a cached row can be refreshed without lookups.
	// Only the fields for the row's own card type get set.
	public static class IndexHolder {
		public HorizontalScrollView mScrollView;
		ViewPager mPager;
		RoundCirclePageIndicator mIndicator;
		GridView gridView;
		TextView showMoreView;
		TextView wifiSetTextView;
		TextView networkTypeTextView;
		TextView networkNameTextView;
		TextView accountBindStateTextView;
		TextView connectNetworkStateTextView;
		TextView loginTimeTextView;
		TextView deleteText;
		TextView lockText;
		SeuWebView webView;
		LinearLayout appInfo_layout;
		ViewGroup mFront;
		View mBack;
		ImageView mCover;
		
		/**
		 * Shows the cover image over the front panel for message, app, news, URL and local-html
		 * cards; the cover's listener forwards taps to coverClick. Pending and native widget cards
		 * keep their cover state unchanged.
		 */
		public void dealBack(int type){
			if(type == Type_Msg){
				mCover.setVisibility(View.VISIBLE);
			}else if(type == Type_App){
				mCover.setVisibility(View.VISIBLE);
			}else if(type == Type_News){
				mCover.setVisibility(View.VISIBLE);
			}else if(type==Type_URL||type==Type_LocalHtml){
				mCover.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Hides the cover again for the same types dealBack covers; other types are untouched.
		 */
		public void dealFront(int type){
			if(type == Type_Msg){
				mCover.setVisibility(View.GONE);
			}else if(type == Type_App){
				mCover.setVisibility(View.GONE);
			}else if(type == Type_News){
				mCover.setVisibility(View.GONE);
			}else if(type==Type_URL||type==Type_LocalHtml){
				mCover.setVisibility(View.GONE);
			}
		}
	}
	// Passes a tap on the cover to coverClick, and only when the row's scroll view is a
	// MyHorizontalScrollView.
	private class CoverClickEvent implements OnClickListener{
		IndexHolder mHolder;
		public CoverClickEvent(IndexHolder holder){
			mHolder = holder;
		}
		@Override
		public void onClick(View v) {
			if(mHolder.mScrollView instanceof MyHorizontalScrollView){
				((MyHorizontalScrollView)mHolder.mScrollView).coverClick();
			}
		}
	}
	public Map<Long, View> getViewList() {
		return viewList;
	}
	
	// Returns null when position is past the end or when no row has been built yet for that id.
	// Example: with three cards, position 3 gives null.
	public View getViewFromViewList(int position)
	{
		return components.size() > position ? viewList.get(components.get(position).getId()) : null;
	}
	
	public IndexAdapter(SherlockFragment fragment,MainActivity ctx, List<Component> datas,DBHelper dbHelper) {
		this.mCtx = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.components = datas;
		this.dbHelper = dbHelper;
		this.fragment = fragment; 
	}
	
	// On reuse, all four arguments are ignored, so a changed fragment has to be passed through
	// setFragment.
	public static IndexAdapter getInstance(SherlockFragment fragment, MainActivity ctx, List<Component> datas,DBHelper dbHelper) {
		if (adapter == null || adapter.getCount() == 0) {
			adapter = new IndexAdapter(fragment, ctx, datas, dbHelper);
		}
		return adapter;
	}
	
	public void setFragment(SherlockFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public int getCount() {
		return this.components.size();
	}

	@Override
	public Object getItem(int position) {
		return this.components.get(position);
	}

	@Override
	public long getItemId(int position) {
		return this.components.get(position).getId();
	}
	
	@Override
	public int getViewTypeCount(){
		// news, @, app, url, local html, native widget,pending
		return 7;
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}
	
	// Null observers are skipped before reaching BaseAdapter, whose observable rejects null with
	// IllegalArgumentException.
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
	
	// The fixed ids are checked before the component type. A card with id 3 is always the app card
	// whatever its type, while a card with id 10 of URL type gets 4.
	@Override
	public int getItemViewType(int position){
		int ret;
		Component component = this.components.get(position);
		if(component.getId() == 2){
			ret = 0;//@
		}else if(component.getId() == 1){
			ret = 1;//news
		}else if(component.getId() == 3){
			ret = 2;//app
		}else if(component.getId() == 4){
			ret = 3;//wifi-remark
		}else if(component.getType() == Component.Component_UrlType){
			ret = 4;//component by url
		}else if(component.getType() == Component.Component_nativeType){
			ret = 5;//widget
		}else if(component.getType() == Component.Component_LocalHtmlType){
			ret = 6;//component by localhtml
		}else{
			// Fallback type equals the position while the position is below 7, otherwise the item
			// is ignored for recycling; the cached view per id is what actually decides reuse here.
			ret = position < getViewTypeCount() ? position : AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		return ret;
	}
	
	// convertView is ignored; generatorPreView returns the cached row for this component or builds
	// one.
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		final Component component = this.components.get(position);
		return generatorView(position,component,convertView);
	}
	
	private View generatorView(int position,Component component, View convertView){
		
		View v = null;
		v = generatorPreView(position,component);
		return v;
	}
	
	// Builds or reuses the row for one component, then sets up its back panel on every call. The
	// cache is keyed by component id, not position, so a row follows its component when the list
	// shifts.
	private View generatorPreView(final int position,final Component component){
		View view = null;
		final IndexHolder holder;
		
		//1) load view
		if(viewCache.containsKey(component.getId())){
			view = viewCache.get(component.getId());
			holder = (IndexHolder)view.getTag();
			if(getItemViewType(position) == Type_News){
				setNewsData(holder);
			}else if(getItemViewType(position) == Type_App){
				setAppData(holder);
			}else if(getItemViewType(position) == Type_Pending){
				setWifiData(holder);
			}
			// A fresh adapter instance starts with an empty viewList, so rows taken from the
			// static cache are registered here as well.
			if(!viewList.containsKey(component.getId())){
				viewList.put(component.getId(), view);
			}
		}else {
			// Cache miss. Inflate the row frame, wire the holder and pick the content builder.
			holder = new IndexHolder();
			view = this.inflater.inflate(R.layout.item_horizontal_scrollview, null);
			holder.mScrollView = (HorizontalScrollView)view.findViewById(R.id.frame);
			holder.mFront = (ViewGroup)view.findViewById(R.id.front);
			holder.mBack = view.findViewById(R.id.back);
			holder.deleteText = (TextView)view.findViewById(R.id.index_delete_button);
			holder.lockText = (TextView)view.findViewById(R.id.index_delete_button_no);
			holder.mCover = (ImageView)view.findViewById(R.id.cover);
			holder.mCover.setOnClickListener(new CoverClickEvent(holder));
			
			//for front width management
			LinearLayout.LayoutParams frontLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// The front panel is set to the display width, so the back panel sits past the screen
			// edge until the row scrolls. The back panel's measured width goes to setBackWidth
			// next.
			WindowManager wm = (WindowManager)mCtx.getSystemService(Context.WINDOW_SERVICE);
			frontLP.width = wm.getDefaultDisplay().getWidth();
			holder.mFront.setLayoutParams(frontLP);
			
			((MyHorizontalScrollView)holder.mScrollView).setBackWidth(getOnCreateViewWidth(holder.mBack));
			((MyHorizontalScrollView)holder.mScrollView).setHolderAndType(this, holder, getItemViewType(position), position);
			
			// Setting listeners makes both panels clickable, so they take touch events; the
			// listeners themselves do nothing.
			holder.mFront.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
				}
			});
			holder.mBack.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
				}
			});
			
			
			View v;
			// Components of type 1 are the built-in cards handled by getPreView. Every other type
			// goes to getUrlView, which builds URL, local-html and native widget content.
			switch(component.getType()){
			case 1:{
				v = this.getPreView(position, component, holder);
				break;
			}
			default:{
				v = this.getUrlView(position, component, holder);
				break;
			}
			}
			
			// A view that already has a parent can't be added again; addView throws
			// IllegalStateException. So a LinearLayout parent is emptied first. A view without a
			// parent instead clears whatever the front panel held.
			if(v.getParent()!=null){
				if(v.getParent() instanceof LinearLayout){
					((LinearLayout)v.getParent()).removeAllViews();
				}
			}else{
				holder.mFront.removeAllViews();
			}
			holder.mFront.addView(v, 0);
			// The holder travels with the row as its tag; the cache-hit branch reads it back from
			// there.
			view.setTag(holder);
			if(!viewList.containsKey(component.getId())){
				viewList.put(component.getId(), view);
			}
			
			//7) add this gen view to static viewCache
			if(view != null){
				viewCache.put(component.getId(), view);
			}
		}
		
		//back view management: news and app cards cannot be deleted
		if(getItemViewType(position) != Type_News && getItemViewType(position) != Type_App){
			holder.lockText.setVisibility(View.GONE);
			holder.deleteText.setVisibility(View.VISIBLE);
			holder.deleteText.setBackgroundColor(mCtx.getResources().getColor(R.color.red_tip));
			// Deleting stores state 0 for the component, drops it from the list by the position
			// captured at the last getView, and clears both view maps. Every row is therefore
			// rebuilt on the following getView calls.
			holder.deleteText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						comDao = dbHelper.getComponentDao();
						component.setState(0);
						comDao.update(component);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// Guards against a captured position that no longer exists because the list
					// has since shrunk.
					if(position<components.size()){ 
						components.remove(position);
					}
					viewList.clear();
					viewCache.clear();
					notifyDataSetChanged();
				}
			});
			((MyHorizontalScrollView)holder.mScrollView).setBackIsClicked(true);
		}else{
			// The news card has no back panel at all. The app card shows the lock label in place
			// of delete.
			if(getItemViewType(position) == Type_News){
				holder.mBack.setVisibility(View.GONE);
			}else {
				holder.mBack.setVisibility(View.VISIBLE);
				holder.lockText.setVisibility(View.VISIBLE);
				holder.deleteText.setVisibility(View.GONE);
			}
			((MyHorizontalScrollView)holder.mScrollView).setBackIsClicked(false);
		}
		
		return view;
	}

	// Builds the front content for the news, app and pending cards and fills it right away. It
	// returns null for any other type.
	private View getPreView(int position, final Component component, IndexHolder holder) {
		View view = null;
		
		if(getItemViewType(position) == Type_News){
			view = this.inflater.inflate(R.layout.index_imageindicator, null);
			holder.mPager = (IndexViewPager) view.findViewById(R.id.imageview_pager_index);
			holder.mIndicator = (RoundCirclePageIndicator)view.findViewById(R.id.imageview_indicator_index);
			setNewsData(holder);
		}else if(getItemViewType(position) == Type_App){
			// The small layout is chosen under the same smallVersionHoneycomb test that setAppData
			// uses before casting the grid to DragSortGridView.
			int indexAppCols = SeuMobileUtil.getIndexAppCols(mCtx);
			if (SeuMobileAppliaction.smallVersionHoneycomb()) {
				view = this.inflater.inflate(R.layout.index_small_app, null);
			} else {
				view = this.inflater.inflate(R.layout.index_app, null);
			}
			holder.gridView = (GridView)view.findViewById(R.id.appInfo_index);
			holder.showMoreView = (TextView)view.findViewById(R.id.index_showmore_view);
			holder.appInfo_layout = (LinearLayout)view.findViewById(R.id.appInfo_layout);
			
			holder.gridView.setNumColumns(indexAppCols);
			
			setAppData(holder);
		}else if(getItemViewType(position) == Type_Pending){
			view = inflater.inflate(R.layout.index_remark,null);
			holder.wifiSetTextView = (TextView)view.findViewById(R.id.wifi_state_set);
			holder.networkTypeTextView = (TextView)view.findViewById(R.id.network_type);
			holder.networkNameTextView = (TextView)view.findViewById(R.id.network_name);
			holder.accountBindStateTextView = (TextView)view.findViewById(R.id.account_bind_state);
			holder.connectNetworkStateTextView = (TextView)view.findViewById(R.id.connect_network_state);
			holder.loginTimeTextView = (TextView)view.findViewById(R.id.login_time);
			
			setWifiData(holder);
			
			// When connected per isConnectNju: with no user, the login activity opens. Otherwise
			// the network status is queried: a reply code of 0 opens the success screen; any other
			// reply opens the self-login screen if auto login is off, or the error screen if it is
			// on. A failed query shows a toast. When not connected, a dialog names
			// AutoWifi.WIFI_NAME.
			holder.wifiSetTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The returned name is not used here.
					NetWorkUtil.getWifiName(mCtx);
					
					if(AutoWifi.getInstance(mCtx).isConnectNju()){
						
						if(!isHasUser){
							Intent intent = new Intent(mCtx,OauthLoginActivity.class);
							mCtx.startActivity(intent);
						}else{
							new WifiService().getInfo(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {

								@Override
								public void onResult(SignuatureUtil.CommonResult result) {
									if (result.code == 0) {
										// The auto-login choice is read from the stored
										// "wifi_self_login" flag on each result and forwarded as
										// "log_way_boolean".
										autoLogin = PreferenceUtil.getInstance(mCtx).queryPersistUserBoolean("wifi_self_login");
										WifiService.WifiResponse response = (WifiService.WifiResponse) result.value;
										if (response.getReply_code() == 0) {
											Intent intent = new Intent(mCtx,WifiLoginSuccessActivity.class);
											intent.putExtra("log_way_boolean", autoLogin);
											mCtx.startActivity(intent);
										} else {
											if (!autoLogin) {
												Intent intent = new Intent(mCtx,WifiLoginSelfActivity.class);
												mCtx.startActivity(intent);

											} else {
												Intent intent = new Intent(mCtx,WifiLoginErrorActivity.class);
												intent.putExtra("log_way_boolean", autoLogin);
												mCtx.startActivity(intent);
											}
										}
									} else {
										Toast.makeText(mCtx, "无法获取wifi认证状态", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}else{
						AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
						dialog.setTitle("友情提示");
						dialog.setMessage("您当前未连接校园网络" + AutoWifi.WIFI_NAME + " Wifi热点 请先连接到此热点");
						dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.setCancelable(false);
						dialog.show();
					}
				}
			});
		}
		
		return view;
	}
	
	// Receives the outcome of constructUrlParams: a success flag, plus the parameters when the
	// flag is true.
	private interface OnGetParamMapSuccess{
		void onSucess(boolean result,ParameterMap params);
	}

	// Looks up the app whose orginAppId equals the component's appId. Auth type 2 builds
	// parameters at once. Otherwise the parameters are built directly when a valid code with a
	// valid timestamp exists, or when the auth type is 5. Example: auth type 3 with no stored code
	// fetches a code asynchronously; on success the parameters are built, and on failure the card
	// is removed and false is reported. If no app matches, the callback is never called.
	private void constructUrlParams(final Component component,final OnGetParamMapSuccess success){
		try {
			List<MicroApp> apps = dbHelper.getMicroAppDao().queryForEq("orginAppId", component.getAppId());
			if (apps != null && apps.size() != 0) {
				final MicroApp app = apps.get(0);
				boolean noAuth = true;
				if (app.getAuthType() == 2) {
					success.onSucess(true, constructUrlParams(app, component));
					return;
				} else {
					if(SettingManager.containsValidCode(mCtx, app) && DateUtil.isValidTimeStamp(mCtx, app)){
						noAuth = false;
					}
					if (noAuth && app.getAuthType() != 5) {
						SeuMobileUtil.getAppValidCode(app, new OnGetAppValidateCodeSuccess() {
							
							@Override
							public void onSucess(boolean result) {
								if(result){
									success.onSucess(true, constructUrlParams(app, component));
								}else{
									components.remove(component);
									notifyDataSetChanged();
									success.onSucess(false, null);
								}
							}
						});
						return;
					}
				}
				success.onSucess(true, constructUrlParams(app, component));
			}
		} catch (SQLException e) {
			SeuLogUtil.error("IndexActivity", "构造widget url参数出错", e);
			success.onSucess(false, null);
		}
	}
	
	// Records a visit and builds the signed parameter map. For native APK apps it also copies
	// every key and value parsed from the component's mainUrl. On an exception while copying, a
	// toast appears and the parameters gathered so far are still returned.
	private ParameterMap constructUrlParams(MicroApp app,Component component){
		AppOperationUtil.saveVisitStatistic(app, mCtx);
		ParameterMap params = SeuMobileUtil.buildSignUrlParam(mCtx, app);
		if (app.getType() == MicroApp.AppType_NativeApk) {
			IntentPath intentPath = AppOperationUtil.getIntentPath(component.getMainUrl());
			ComponentName componentName = new ComponentName(app.getInstallUrl(), intentPath.getName());
			try {
				Intent intent = new Intent();
				intent.setComponent(componentName);
				if (intentPath.getParams() != null) {
					final Set<String> set = intentPath.getParams().keySet();
					Iterator<String> iter = set.iterator();
					while (iter.hasNext()) {
						String key = iter.next().toString();
						params.putParameter(key, intentPath.getParams().get(key));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mCtx, "构建url参数出错！", Toast.LENGTH_SHORT).show();
			}
		}
		
		return params;
	}
	
	// URL and local-html cards get a web view that loads once parameters are ready. Native cards
	// get a widget instance from the app's widgets.jar. Any other type returns null.
	private View getUrlView(final int position,final Component component,IndexHolder holder){
		View view = null;
		if(getItemViewType(position) == Type_URL || getItemViewType(position) == Type_LocalHtml){
			view = this.inflater.inflate(R.layout.index_url_componment, null);
			final SeuWebView webview = (SeuWebView)view.findViewById(R.id.index_url_webview);
			// set WebView property
			webview.getSettings().setBuiltInZoomControls(false);
			webview.getSettings().setUseWideViewPort(false);
			webview.getSettings().setLoadWithOverviewMode(false);
			webview.setFocusableInTouchMode(false);
			holder.webView = webview;
			
			constructUrlParams(component, new OnGetParamMapSuccess() {
				
				@Override
				public void onSucess(boolean result,ParameterMap params) {
					if(result){
						String url = component.getMainUrl();
						if(url.lastIndexOf("?") == -1){
							url += "?";
						}else{
							url += "&";
						}
						// A JSAddress built from "w" and the component id goes to
						// SeuWebView.loadUrl as the second argument.
						JSAddress address = new JSAddress("w", String.valueOf(component.getId()));
						webview.loadUrl(url + params.toString(),address.toString());
					}
				}
			});
			
			// A height of 0 keeps the layout's own height; any other value is in dp and converted
			// through UICommonUtil.dp2px.
			if(component.getHeight() != 0){
				int height = UICommonUtil.dp2px(mCtx, component.getHeight());
				holder.webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
			}
			
			// The fourth ancestor of the web view is taken to be the row's MyHorizontalScrollView,
			// so changing the layout nesting breaks this cast. While the row is scrolled to its
			// back (scrollX not 0), a touch calls coverClick and is consumed so the page doesn't
			// get it. Otherwise false lets the web view handle the touch.
			webview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean isScroll = false;
					if(((MyHorizontalScrollView)v.getParent().getParent().getParent().getParent()).getScrollX() != 0){//is back
						((MyHorizontalScrollView)v.getParent().getParent().getParent().getParent()).coverClick();
						isScroll = true;
					}
					return isScroll;
				}
			});
		}
		if(getItemViewType(position) == Type_NativeApp){
			// The widget is built only if the app directory holds widgets.jar. Intent-path
			// parameters and the signed intent are given to its WidgetContext. Exceptions are
			// printed, which can leave view null.
			String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(component.getAppId()) + File.separator + "widgets.jar"; 
			File jarfile = new File(filePath);
			if(jarfile.exists()){
				try {
					WidgetContext widgetContext = new WidgetContext(mCtx,component.getAppId()+"");
					view = WidgetClassLoader.newWidget(widgetContext, component.getMainUrl());
					MicroApp app = dbHelper.getMicroAppDao().queryForEq("orginAppId", component.getAppId()).get(0);
					IntentPath intentPath = AppOperationUtil.getIntentPath(component.getMainUrl());
					if(intentPath.getParams() != null){
						final Set<String> set = intentPath.getParams().keySet();
						Iterator<String> iter = set.iterator();
						while (iter.hasNext()) {
							String key = iter.next().toString();
							widgetContext.putExtra(key, intentPath.getParams().get(key));
						}
					}
					Intent intent = SeuMobileUtil.buildSignIntent(mCtx,app);
					widgetContext.putExctra(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A missing jar, or a failure before newWidget returns a view, yields a centred text
			// placeholder naming the component.
			if(view == null){
				 TextView textView = new TextView(mCtx);
				 textView.setGravity(Gravity.CENTER);
				 textView.setText("初始化卡片失败\r\n名称："+component.getName());
				 view = textView;
			}else if(component.getHeight() != 0){
				int height = UICommonUtil.dp2px(mCtx, component.getHeight());
				// Native widgets get AbsListView.LayoutParams here, while web views get
				// LinearLayout parameters above.
				view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
			}
		}
		return view;
	}

	// Both buttons share one listener class, which reads which button was pressed.
	public void delAppClickListener(MicroApp item) {
		AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
		dialog.setTitle("提示");
		dialog.setMessage(mCtx.getResources().getString(R.string.tip_app_delete_tip));
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterfaceOnClickListener(item));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterfaceOnClickListener(item));
		dialog.show();
	}
	
	// On confirm, every active (state 1) card of the app is removed from the in-memory list. The
	// app is then uninstalled through AppOperationUtil, removed from apps, and both adapters
	// refresh. Any other button only dismisses the dialog.
	private class DialogInterfaceOnClickListener implements DialogInterface.OnClickListener {
		MicroApp app;
		
		public DialogInterfaceOnClickListener(MicroApp app) {
			this.app = app;
		}
		public void onClick(DialogInterface dialog, int which) {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				// 删除应用关联卡片
				try {
					componentDao = getHelper().getComponentDao();
					List<Component> rs = componentDao.queryBuilder().where().eq("appId", app.getOrginAppId()).and().eq("state", 1).query();
					if(rs != null && rs.size() > 0){
						for(Component _component : rs){
							// Matching a queried row against the list relies on Component.equals.
							if(components.contains(_component)){
								components.remove(_component);
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				AppOperationUtil.uninstallApp(app, mCtx);
				Toast.makeText(mCtx, "删除成功", Toast.LENGTH_SHORT).show();
				apps.remove(app);
				appAdapter.notifyDataSetChanged();
				notifyDataSetChanged();
			} else {
				dialog.dismiss();
			}
		}
	}
	// 计算后台布局的宽度
	private int getOnCreateViewWidth(View v) {
		int w=View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h=View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		return v.getMeasuredWidth();//这个必须在measure之后使用，否则为0
	}

	// Starts with "offline" and "not logged in" texts, which checkWifiStatus overwrites only after
	// a successful reply. It also refreshes the static user and isHasUser as a side effect.
	@SuppressLint("SimpleDateFormat")
	public void setWifiData(IndexHolder holder){
		// 设置上网方式
		holder.networkTypeTextView.setText(NetWorkUtil.getCurrentNetworkType(mCtx));
		// 设置无线网络名称
		holder.networkNameTextView.setText(NetWorkUtil.getWifiName(mCtx));
		// 设置账号绑定状态
		user = SeuMobileUtil.getCurrentUser();
		if(user != null){
			isHasUser = true;
			holder.accountBindStateTextView.setText("已绑定");
		}else{
			isHasUser = false;
			holder.accountBindStateTextView.setText("未绑定");
		}
		holder.connectNetworkStateTextView.setText("未上网");
		holder.loginTimeTextView.setText("未登录");
		if (AutoWifi.getInstance(mCtx).isConnectNju()) {
			checkWifiStatus(holder);
		}
	}
	// Asynchronous status query. Only a call code of 0 together with a reply code of 0 updates the
	// holder, writing the online text and the formatted session start time. Any other result keeps
	// the defaults.
	private void checkWifiStatus(final IndexHolder holder){
		 new WifiService().getInfo(new SignuatureUtil.Result<SignuatureUtil.CommonResult>() {

			@Override
			public void onResult(SignuatureUtil.CommonResult result) {
				if (result.code == 0) {
					WifiService.WifiResponse response = (WifiService.WifiResponse) result.value;
					if (response.getReply_code() == 0) {
						holder.connectNetworkStateTextView.setText("已上网");
						holder.loginTimeTextView.setText(DateUtil.convertLongToDateString(response.getUserinfo().getAcctstarttime()));
					}
				}
			}
		});
	}
	
	
	// Refreshes the app card through cache key 3L, which is the fixed id of the app card. It does
	// nothing if that card has not been built.
	public void setAppData(){
		View v = viewCache.get(3L);
		if(v != null){
			IndexHolder holder = (IndexHolder) v.getTag();
			setAppData(holder);
		}
	}
	
	// Rebuilds appsShow and the grid. Example with a total of 8 and 11 apps: when collapsed, the
	// grid shows the first 8 and the toggle shows its open label; when expanded, it shows all 11
	// with the close label. With 8 or fewer apps the toggle is hidden. A new IndexAppAdapter is
	// created on each call.
	public void setAppData(IndexHolder holder){
		indexAppTotal = SeuMobileUtil.getIndexAppTotal(mCtx);
		appsShow.clear();
		appsShow.addAll(apps);
		
		if(apps.size() > indexAppTotal && isClose)
		{
			// Trimming from the end keeps the first indexAppTotal apps in order.
			while(appsShow.size() >indexAppTotal)
			{
		   		appsShow.remove(appsShow.size()-1);
			}
		}
		
		if(apps.size() > indexAppTotal){
			holder.showMoreView.setVisibility(View.VISIBLE);
		   	if(isClose)
		   	{
		   		holder.showMoreView.setText("展开");
		   		Drawable show = mCtx.getResources().getDrawable(R.drawable.slide_open_double_btn);
		   		show.setBounds(0, 0, show.getMinimumWidth(), show.getMinimumHeight());
		   		holder.showMoreView.setCompoundDrawables(show, null, null, null);
		   	}else
		   	{
		   		holder.showMoreView.setText("收起");
		   		Drawable slide = mCtx.getResources().getDrawable(R.drawable.slide_close_double_btn);
		   		slide.setBounds(0, 0, slide.getMinimumWidth(), slide.getMinimumHeight());
		   		holder.showMoreView.setCompoundDrawables(slide, null, null, null);
		   		}
		}else
		{
			holder.showMoreView.setVisibility(View.GONE);
		}
		holder.showMoreView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMoreLayoutClick();
			}
		});
		// Newer versions get drag sorting. Tapping outside the grid leaves delete mode, and a long
		// press starts a drag.
		if (!SeuMobileAppliaction.smallVersionHoneycomb()) {
			((DragSortGridView) holder.gridView).setDragReorderListener(R.id.del_signal_app, mDragReorderListener);
			holder.appInfo_layout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					appAdapter.notifyDataDel(false);
					notifyDataSetChanged();
				}
			});
			holder.gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@SuppressLint("NewApi")
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The last entry in apps is never dragged. For any other entry, isClose is set
					// to true and then flipped by showMoreLayoutClick2, so the grid expands to all
					// apps and enters delete mode before the drag starts, carrying the position as
					// local state.
					if (position != apps.size() - 1) {
						isClose = true;
						showMoreLayoutClick2();
						appAdapter.notifyDataDel(true);
						view.startDrag(null, new View.DragShadowBuilder(view), position, 0);
				        return true;
					}else{
						return false;
					}
				}
			});
		} else {
			// Older versions use the dialog-based long press and the plain item click instead of
			// drag sorting.
			holder.gridView.setOnItemLongClickListener(longlistener);
			holder.gridView.setOnItemClickListener(itemListener);
		}
		appAdapter = new IndexAppAdapter(mCtx, appsShow, this);
		int indexAppCols = SeuMobileUtil.getIndexAppCols(mCtx);
		int x = UICommonUtil.dp2px(mCtx, 92);
		// The grid height is rows times 92 dp. Example: 11 apps in 4 columns gives ceil(2.75) = 3
		// rows, so 276 dp after conversion.
		int height = (int) Math.ceil(appsShow.size()/Double.parseDouble(indexAppCols+"")) * x;
		LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, height);
		if(holder.gridView != null){
			holder.gridView.setLayoutParams(params);
			holder.gridView.setAdapter(appAdapter);
			if (!SeuMobileAppliaction.smallVersionHoneycomb()) {
				((DragSortGridView) holder.gridView).setOnReorderingListener(dragSortListener);
			}
			// Kept so the reorder listener can reach the grid's adapter.
			mGridView = holder.gridView;
		}
	}
	
	// Toggles the collapsed state. From expanded, appsShow is trimmed to the last indexAppTotal
	// value; from collapsed, it is refilled from apps. Delete mode ends, and the resulting getView
	// passes through the cache-hit branch, where setAppData redraws the card for the new state.
	private void showMoreLayoutClick()
	{

		if(!isClose)
		{
			while(appsShow.size() >indexAppTotal)
			   	  {
				       appsShow.remove(appsShow.size()-1);
			   	  }
		}else
		{
			appsShow.clear();
			appsShow.addAll(apps);
			
		}
		isClose = !isClose;
		appAdapter.notifyDataDel(false);
		notifyDataSetChanged(); 
	}

	// Same toggle, but delete mode is left alone, because the long-press caller switches it on
	// right after.
	private void showMoreLayoutClick2()
	{
		if(!isClose)
		{
			while(appsShow.size() >indexAppTotal)
			   	  {
				       appsShow.remove(appsShow.size()-1);
			   	  }
		}else
		{
			appsShow.clear();
			appsShow.addAll(apps);
			
		}
		isClose = !isClose;
		notifyDataSetChanged(); 
	}
	
	
	// Refreshes the news card through cache key 1L. It does nothing until that card exists.
	public void setNewsData(){
		View v = viewCache.get(1L);
		if(v != null){
			IndexHolder holder = (IndexHolder) v.getTag();
			setNewsData(holder);
		}
	}
	
	// The pager always gets the shared adapter, but the indicator and auto scroll start only when
	// articles exist. A stored "scrollTime" replaces AutoScrollUtil.SCROLL_TIME when it is
	// non-empty, not "0" and numeric; otherwise the current value stays. Auto scroll is
	// reinitialised on every refresh.
	public void setNewsData(IndexHolder holder){
		imageAdapter = IndexImageIndicatorApapter.getInstance(mCtx,indexArticles);
		imageAdapter.notifyDataSetChanged();
		holder.mPager.setAdapter(imageAdapter);
		if (indexArticles != null && indexArticles.size() > 0) {
			holder.mIndicator.setViewPager(holder.mPager,0);
			holder.mIndicator.notifyDataSetChanged();
			
			String scrollTime = PreferenceUtil.getInstance(mCtx).queryPersistSysString("scrollTime");
			//Config time
			if (scrollTime != null && scrollTime.length() > 0
					&& !scrollTime.equals("0")) {
				try {
					AutoScrollUtil.SCROLL_TIME = Integer.parseInt(scrollTime);
				} catch (NumberFormatException e) {
					Log.e("AutoScrollUtil", "NumberFormatException"
							+ e.getMessage());
				}
			}

			AutoScrollUtil.init(holder.mIndicator);
			AutoScrollUtil.start();
		} 
	}
	
	// Deletes only the app's own row; any exception is printed and swallowed.
	private void uninstallAppInDb(MicroApp app) {
		try {
			appDao = dbHelper.getMicroAppDao();
			// 删除应用
			appDao.delete(app);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The grid position indexes apps directly, which matches appsShow because that list is a copy
	// or leading slice of apps. An entry marked isLast gets no dialog, and the long press is
	// reported as not handled.
	private OnItemLongClickListener longlistener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
			boolean flag = false;
			final MicroApp app = apps.get(position);
			if (!app.isLast()) {
				dialog.setTitle("提示");
				dialog.setMessage(mCtx.getResources().getString(R.string.tip_app_delete_tip));
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterfaceOnClickListener(app));
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterfaceOnClickListener(app));
				dialog.show();
				flag = true;
			}
			return flag;
		}
	};
	
	// Wires failure and uninstall callbacks, then opens the app. Apps of type 5 are not opened; if
	// such an entry is the last one, the add screen starts for result 3008.
	private OnItemClickListener itemListener = new OnItemClickListener() {

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final MicroApp app = apps.get(position);
			final AppOperationUtil util = AppOperationUtil.getInstance(mCtx, progressDialog, false, false);
			util.setLoadFaliureListener(new AppOperationUtil.LoadFaliureListener() {
				
				@Override
				public void loadFaliure() {
					// On a load failure, the app's cards, message cards and app row are deleted
					// from the database, and the app is dropped from both lists.
					try {
						componentDao = getHelper().getComponentDao();
						msgComponentDao = getHelper().getMsgComponentDao();
						componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId() + "");
						msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId() + "");
						appDao = getHelper().getMicroAppDao();
						appDao.delete(app);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					apps.remove(app);
					appsShow.remove(app);
					appAdapter.notifyDataSetChanged();
					notifyDataSetChanged();
				}
			});
			
			util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener() {
				@Override
				public void unloadClick() {
					// How an app is removed depends on its type. An installed native APK goes to
					// the system uninstall screen with request code 3006; one that is not
					// installed only loses its database row.
					if (app.getType() == MicroApp.AppType_LocalHtml) {
						uninstallAppInDb(app);
					} else if (app.getType() == MicroApp.AppType_NativeApk) {
						PackageInfo packageInfo = null;
						try {
							packageInfo = mCtx.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						if (packageInfo == null) {
							Toast.makeText(mCtx, "该应用未成功安装！", Toast.LENGTH_SHORT).show();
							uninstallAppInDb(app);
						} else {
							Uri packageURI = Uri.parse("package:" + app.getInstallUrl());
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							mCtx.startActivityForResult(uninstallIntent, 3006);
						}
					} else if (app.getType() == MicroApp.AppType_URL) {
						uninstallAppInDb(app);
					} else if (app.getType() == MicroApp.AppType_PreApk) {
						uninstallAppInDb(app);
					}
					//删除应用后，删除关联卡片
					try {
						componentDao = getHelper().getComponentDao();
						msgComponentDao = getHelper().getMsgComponentDao();
						componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId() + "");
						msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId() + "");
					} catch (SQLException e) {
						e.printStackTrace();
					}
					//删除应用目录下(jar,资源)
					String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId()); 
					// Clears the files in the app's directory, such as its jar and resources.
					File _f = new File(filePath);
					SeuUtil.clearFiles(_f);
					apps.remove(app);
					appAdapter.notifyDataSetChanged();
					notifyDataSetChanged();
				}
			});
			if (app.getType() != 5) {
				util.openAppMethod(app, mCtx);
			} else {
				if (app.isLast()) {
					Intent intent = new Intent(mCtx, IndexAppAddActivity.class);
					mCtx.startActivityForResult(intent, 3008);
				}
			}
		}
	};
	
	// While the row shows its back, a tap only calls coverClick. Otherwise a stored login with a
	// userId opens the conversation with the system address ("b", "0"). A missing userId raises
	// JSONException in JSONObject.get, so it also leads to the login screen.
	private OnClickListener msgListener1 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (((MyHorizontalScrollView)v.getParent().getParent().getParent().getParent()).getScrollX() != 0) {// is back
					((MyHorizontalScrollView)v.getParent().getParent().getParent().getParent()).coverClick();
					return;
				}
			} catch (Exception e) {
			}
			String userJson = PreferenceUtil.getInstance(mCtx).queryPersistSysString("login_user");
			// A missing value or one of one character or less counts as not logged in.
			if (userJson == null || userJson.length() <= 1) {
				SeuMobileUtil.startLoginActivityForResultToDialog(mCtx);
				return;
			}
			try {
				JSONObject object = new JSONObject(userJson);
				if (object.get("userId") != null) {
					Intent intent = new Intent(mCtx, DialogPersonActivity.class);
					intent.putExtra("targetId", new Address("b", "0").toString());
					intent.putExtra("targetName", "系统信息");
					mCtx.startActivity(intent);
				} else {
					SeuMobileUtil.startLoginActivityForResultToDialog(mCtx);
				}
			} catch (JSONException e) {
				SeuMobileUtil.startLoginActivityForResultToDialog(mCtx);
			}
		}
	};
	
	// Like msgListener1, but a logged-in user gets From_Type 3 and the message tab is checked in
	// the footer instead of opening a conversation. Login goes through
	// startLoginActivityForResult.
	private OnClickListener msgListener2 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (((MyHorizontalScrollView)v.getParent().getParent().getParent().getParent()).getScrollX() != 0) {// is back
					((MyHorizontalScrollView)v.getParent().getParent().getParent().getParent()).coverClick();
					return;
				}
			} catch (Exception e) {
			}
			String userJson = PreferenceUtil.getInstance(mCtx).queryPersistSysString("login_user");
			if (userJson == null || userJson.length() <= 1) {
				SeuMobileUtil.startLoginActivityForResult(mCtx);
				return;
			}
			try {
				JSONObject object = new JSONObject(userJson);
				if (object.get("userId") != null) {
					MainActivity.From_Type = 3;
					RadioGroup group_footer = (RadioGroup) mCtx.findViewById(R.id.radioGroup_footer);
					RadioButton button = (RadioButton) group_footer.findViewById(R.id.msg_footer);
					button.setChecked(true);
				} else {
					SeuMobileUtil.startLoginActivityForResult(mCtx);
				}
			} catch (JSONException e) {
				SeuMobileUtil.startLoginActivityForResult(mCtx);
			}
		}
	};
	// Same as msgListener2 except that From_Type is set to 2.
	private OnClickListener msgListener3 = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (((MyHorizontalScrollView)v.getParent().getParent().getParent().getParent()).getScrollX() != 0) {// is back
					((MyHorizontalScrollView)v.getParent().getParent().getParent().getParent()).coverClick();
					return;
				}
			} catch (Exception e) {
			}
			String userJson = PreferenceUtil.getInstance(mCtx).queryPersistSysString("login_user");
			if (userJson == null || userJson.length() <= 1) {
				SeuMobileUtil.startLoginActivityForResult(mCtx);
				return;
			}
			try {
				JSONObject object = new JSONObject(userJson);
				if (object.get("userId") != null) {
					MainActivity.From_Type = 2;
					RadioGroup group_footer = (RadioGroup) mCtx.findViewById(R.id.radioGroup_footer);
					RadioButton button = (RadioButton) group_footer.findViewById(R.id.msg_footer);
					button.setChecked(true);
				} else {
					SeuMobileUtil.startLoginActivityForResult(mCtx);
				}
			} catch (JSONException e) {
				SeuMobileUtil.startLoginActivityForResult(mCtx);
			}
		}
	};
	// Creates the helper lazily when the constructor received none.
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}
	
	private DragSortGridView.OnReorderingListener dragSortListener = new DragSortGridView.OnReorderingListener() {

		@Override
		public void onReordering(int fromPosition, int toPosition) {
			((IndexAppAdapter)mGridView.getAdapter()).reorder(fromPosition, toPosition);
			// Flags a running save to stop, then starts a new save thread; the flag is cleared
			// before the start (so that the new thread saves), so the older thread may not see it.
			mStopThread = true;
			// apps takes the grid adapter's new order so that later apps.get(position) calls match
			// the grid.
			if (apps != null) {
				apps.clear();
				apps.addAll(appAdapter.getDataList());
			}
			saveOrder = new ArrayList<MicroApp>(appAdapter.getDataList()); // setAppData refills the shown list meanwhile
			mThread = new Thread(runnable);
			mStopThread = false;
			mThread.start();
		}
		
	};
	
	private Thread mThread;
	private boolean mStopThread = false;
	// Snapshot of the order to persist. The runnable reads it once at start.
	private volatile List<MicroApp> saveOrder;
	// Writes each app's sort as its index plus one, so [A, B, C] gets 1, 2 and 3. Type 5 entries
	// are skipped but still take up an index, so C keeps 3 even if B is skipped. The loop stops
	// early when it sees mStopThread, clearing the flag and mThread. Every exception from the loop
	// is swallowed.
	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			try {
				List<MicroApp> order = saveOrder;
				for (int i = 0; i < order.size(); i++) {
					if(mStopThread){
						mStopThread = false;
						mThread = null;
						break;
					}else{
						MicroApp app = order.get(i);
						if(app.getType() != 5){ //原生插件不存储
							app.setSort(i + 1);
							try{
								appDao = getHelper().getMicroAppDao();
				    			appDao.update(app);
							}catch(SQLException e){
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};
	
	// Reorders only refresh both adapters. A click leaves delete mode when indexAppEdit is true
	// and otherwise opens the app.
	private DragReorderListener mDragReorderListener = new DragReorderListener() {

		@Override
		public void onReorder(int fromPosition, int toPosition) {
			appAdapter.notifyDataSetChanged();
			notifyDataSetChanged();
		}

		@Override
		public void onDragEnded() {
			
		}

		@Override
		public void onItemLongClicked(int position) {
		
		}


		@Override
		public void onItemClicked(int position) {
			
			
		
			if (SeuMobileAppliaction.indexAppEdit == true) {
				
				appAdapter.notifyDataDel(false);
				
			} else {
				
				gridAppClick(position);
			}
			
		}

		@Override
		public void onEditAction(int position) {

		}

	};
	// Same flow as itemListener with a few differences. Position -1 is ignored. For an installed
	// native APK, the app row is deleted right after the uninstall screen starts. The add screen
	// is launched through the fragment after storing NEED_REFRESH_INDEX as false, and nothing is
	// launched when there is no fragment.
	private void gridAppClick(int position) {
		if (position != -1) {
			final MicroApp app = apps.get(position);
			final AppOperationUtil util = AppOperationUtil.getInstance(mCtx, progressDialog, false, false);
			util.setLoadFaliureListener(new AppOperationUtil.LoadFaliureListener() {
				
				@Override
				public void loadFaliure() {
					try {
						componentDao = getHelper().getComponentDao();
						msgComponentDao = getHelper().getMsgComponentDao();
						componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId() + "");
						msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId() + "");
						appDao = getHelper().getMicroAppDao();
						appDao.delete(app);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					apps.remove(app);
					appsShow.remove(app);
					appAdapter.notifyDataSetChanged();
					notifyDataSetChanged();
				}
			});
			
			util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener() {
				@Override
				public void unloadClick() {
					if (app.getType() == MicroApp.AppType_LocalHtml) {
						uninstallAppInDb(app);
					} else if (app.getType() == MicroApp.AppType_NativeApk) {
						PackageInfo packageInfo = null;
						try {
							packageInfo = mCtx.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						if (packageInfo == null) {
							Toast.makeText(mCtx, "该应用未成功安装！", Toast.LENGTH_SHORT).show();
							uninstallAppInDb(app);
						} else {
							Uri packageURI = Uri.parse("package:" + app.getInstallUrl());
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							mCtx.startActivityForResult(uninstallIntent, 3006);
							uninstallAppInDb(app);
						}
					} else if (app.getType() == MicroApp.AppType_URL) {
						uninstallAppInDb(app);
					} else if (app.getType() == MicroApp.AppType_PreApk) {
						uninstallAppInDb(app);
					}
					try {
						componentDao = getHelper().getComponentDao();
						msgComponentDao = getHelper().getMsgComponentDao();
						componentDao.executeRaw("delete from t_m_component where appId=?", app.getOrginAppId() + "");
						msgComponentDao.executeRaw("delete from t_m_msgcomponent where appId=?", app.getOrginAppId() + "");
					} catch (SQLException e) {
						e.printStackTrace();
					}
					//删除应用目录下(jar,资源)
					String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId()); 
					File _f = new File(filePath);
					SeuUtil.clearFiles(_f);
					apps.remove(app);
					appAdapter.notifyDataSetChanged();
					notifyDataSetChanged();
				}
			});
			if (app.getType() != 5) {
				util.openAppMethod(app, mCtx);
			} else {
				if (app.isLast()) {
					PreferenceUtil.getInstance(mCtx).savePersistSys("NEED_REFRESH_INDEX", false);
					final Intent intent = new Intent(mCtx, AppAddActivity.class);
					if(fragment != null){
						fragment.startActivityForResult(intent, 3008);
					}
				}
			}
		}
	}
	
	// Result of SeuMobileUtil.getAppValidCode as used by constructUrlParams: true lets the
	// parameters be built, and false removes the card.
	public interface OnGetAppValidateCodeSuccess{
		void onSucess(boolean result);
	}
	
}
