/*
 * Feeds a ListView with two row kinds from one list: an element that is itself a List of
 * RecommendApp becomes a swipeable ViewPager row, and any other element is cast to IportalApp and
 * shown as an app row with icon, name, counts, a new badge and action buttons. The main button
 * installs, updates or opens the app through AppOperationUtil, chosen by the item's test flag and
 * AppOperationUtil.checkState. A successful install patches the shown item and redraws. The open
 * dialog's unload callback deletes database rows and cached files and drops the item from objs.
 * The helper and DAO are fetched lazily and shared by all callbacks.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AppListViewAdapter extends BaseAdapter {
	
	/**
	 * Backing list. Constructors that take a list keep the caller's reference without copying it,
	 * so a removal after an unload also changes the caller's list. Elements must be a List (pager
	 * row) or an IportalApp, or the casts in getItemId and getView throw ClassCastException.
	 */
	private List<Object> objs = new ArrayList<Object>();
	private LayoutInflater inflater;
	private DBHelper dbHelper;
	/**
	 * Reassigned from the helper before each query or delete, so it carries no state between
	 * calls.
	 */
	private Dao<MicroApp, Long> appDao;
	private ProgressDialog progressDialog = null;
	private Activity mCtx;
	private DisplayImageOptions options;
	/**
	 * Comma-wrapped copy of the persisted new-app id list, reread at the start of every getView.
	 */
	private String appIds;
	/**
	 * Forwarded to AppOperationUtil.getInstance only in the install flows; the open flows pass
	 * false instead.
	 */
	private boolean needIndex = false;
	private String uninstallPackage;
	/**
	 * When non-null, installed apps show this text on a button that is made not clickable, in
	 * place of the open action.
	 */
	private String btnTitle;
	
	public AppListViewAdapter(Activity _ctx, List<Object> _objs){
		mCtx = _ctx;
		this.objs =  _objs;
		this.needIndex = false;
		inflater = LayoutInflater.from(mCtx);
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg) // 加载中显示
		.showImageOnFail(R.drawable.app_icon_bg) // 加载失败显示
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		.displayer(new SimpleBitmapDisplayer())
		.build(); // 创建配置过得DisplayImageOption对象
	}
	
	/**
	 * Builds its own list. The recommend list goes first as a single element, so position 0 is the
	 * ViewPager row, followed by one element per cached app. With two cached apps getCount returns
	 * 3.
	 */
	public AppListViewAdapter(Activity ctx, List<CacheApp> caps, List<RecommendApp> raps) {
		mCtx = ctx;
		this.needIndex = false;
		inflater = LayoutInflater.from(mCtx);
		objs.add(raps);
		for (CacheApp capp : caps) {
			objs.add(capp);
		}
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg) // 加载中显示
		.showImageOnFail(R.drawable.app_icon_bg) // 加载失败显示
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		.displayer(new SimpleBitmapDisplayer())
		.build(); // 创建配置过得DisplayImageOption对象
	}
	
	public AppListViewAdapter(Activity _ctx, List<Object> _objs,boolean needIndex){
		mCtx = _ctx;
		this.objs =  _objs;
		this.needIndex = needIndex;
		inflater = LayoutInflater.from(mCtx);
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg) // 加载中显示
		.showImageOnFail(R.drawable.app_icon_bg) // 加载失败显示
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
		.displayer(new SimpleBitmapDisplayer())
		.build(); // 创建配置过得DisplayImageOption对象
	}
	/**
	 * 自定义标题
	 * @param mCtx
	 * @param objs
	 * @param title
	 */
	public AppListViewAdapter(Activity mCtx, List<Object> objs,
			String title) {
		// Chains to the two-argument constructor, so needIndex stays false.
		this(mCtx, objs);
		this.btnTitle = title;
	}

	/**
	 * Lazily obtains the helper singleton. uninstallAppInDb reads dbHelper directly and relies on
	 * this having run first, which each open click does before it registers the unload callback.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null)
			dbHelper = DBHelper.getInstance(mCtx);
		return dbHelper;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value getItemViewType returns, 0 and 1, so the ListView only recycles a
		// matching layout into convertView.
		return 2;
	}

	@Override
	public int getCount() {
		return objs.size();
	}

	@Override
	public Object getItem(int position) {
		return objs.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// List elements are the ViewPager row (0); everything else is an app row (1).
		return objs.get(position) instanceof List<?> ? 0 : 1;
	}

	@Override
	public long getItemId(int position) {
		// Pager rows have no id and report -1; app rows use their IportalApp id.
		return objs.get(position) instanceof List<?> ? -1 : ((IportalApp) objs
				.get(position)).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		CacheAppHolder holder = null;
		// Wrapping in commas makes the indexOf below match whole ids only: a stored "3,15" becomes
		// ",3,15,", which contains ",15," but not ",5,".
		appIds = "," + PreferenceUtil.getInstance(mCtx).queryPersistSysString("NEW_APPS_IDS") + ",";
		if (getItemViewType(position) == 0) {
			// A recycled convertView of the same type already carries its holder as tag, set at
			// the end of the previous getView.
			if (convertView == null) {
				holder = new CacheAppHolder();
				view = inflater.inflate(
						R.layout.item_apps_listview_view_pager, null);
				holder.rappViewPager = (ViewPager) view
						.findViewById(R.id.app_recommend_view_pager);
			} else {
				view = convertView;
				holder = (CacheAppHolder) view.getTag();
			}
			// A new pager adapter is built on every bind, so a recycled pager row always shows the
			// list at this position.
			AppViewPagerAdapter appViewPagerAdapter = new AppViewPagerAdapter(
					mCtx, (List<RecommendApp>) objs.get(position));
			if (holder.rappViewPager != null) {
				holder.rappViewPager.setAdapter(appViewPagerAdapter);
			}

		} else if (getItemViewType(position) == 1) {
			// Final so the click and install callbacks below keep the item bound at this position.
			final IportalApp app = (IportalApp) objs.get(position);
			if (convertView == null) {
				holder = new CacheAppHolder();
				view = inflater.inflate(R.layout.item_apps_listview_normal,
						null);
				holder.appIconView = (ImageView) view
						.findViewById(R.id.item_app_icon_img);
				holder.appNameView = (TextView) view
						.findViewById(R.id.item_app_name_text);
				holder.appInstallCountView = (TextView) view
						.findViewById(R.id.item_app_install_count_text);
				holder.appSizeView = (TextView) view
						.findViewById(R.id.item_app_size_text);
				holder.appOpenInstallView = (TextView) view
						.findViewById(R.id.item_app_open_install);
				holder.appDescriptionView = (TextView) view
						.findViewById(R.id.item_app_description_text);
				holder.appOpenInstallTestView = (TextView) view
						.findViewById(R.id.item_app_open_install_test);
				holder.newIconView = (ImageView) view
						.findViewById(R.id.item_app_new);
			} else {
				view = convertView;
				holder = (CacheAppHolder) view.getTag();
			}
			// Both branches set visibility because a recycled row may still show the badge of the
			// app it held before.
			if(appIds.indexOf("," + app.getId() + ",") != -1){
				holder.newIconView.setVisibility(View.VISIBLE);
			}else{
				holder.newIconView.setVisibility(View.GONE);
			}
			String icoUrl = app.getIconUrl();
			if (holder.appIconView != null) {
				if (icoUrl == null || icoUrl.length() == 0) {
					ImageUtil.showNetWorkRoundImage("",
							holder.appIconView, options);
				}else if (icoUrl.startsWith("http://")) {
					ImageUtil.showNetWorkRoundImage(
							icoUrl, holder.appIconView,
							options);
				}
			}
			if (holder.appNameView != null) {
				holder.appNameView.setText(app.getName());
			}
			if (holder.appInstallCountView != null) {
				holder.appInstallCountView
						.setText(app.getInstallCount() + "次安装");
			}
			if (holder.appSizeView != null) {
				holder.appSizeView.setText(app.getAppSize());
			}
			if (holder.appDescriptionView != null) {
				holder.appDescriptionView.setText(app.getDescription());
			}
			/**
			 * 安装、开打等
			 */
			boolean isInstall = AppOperationUtil.checkState(app
					.getId());
			// Test builds use the test-styled main button for both install and open. Regular apps
			// also get the separate test button when they carry test version data.
			if (app.isTest()) {
				/**
				 * 测试版显示测试版按钮
				 */
				holder.appOpenInstallView.setVisibility(View.VISIBLE);
				// The separate test button is hidden because this app is itself flagged as a test
				// build.
				holder.appOpenInstallTestView.setVisibility(View.GONE);
				if (!isInstall) {
					/**
					 * 未安装 - 显示安装按钮
					 */
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setText("测试版");
					holder.appOpenInstallView.setTextColor(mCtx
							.getResources().getColor(R.color.white_bg));
					holder.appOpenInstallView
							.setBackgroundResource(R.drawable.corner_view_app_install_test);
					holder.appOpenInstallView
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// 判断应用权限是否已经登录
									if (SeuMobileUtil.getLoginUserId(mCtx) == 0
											&& app.getType() != 2
											&& app.getType() != 3
											&& app.getType() != 5) {
										// Reached when the login user id is 0 and the type is not
										// 2, 3 or 5; those three types skip the check and install
										// straight away.
										SeuMobileUtil.startLoginActivityForResult(mCtx);
									} else {
										// The success listener is registered on the instance
										// before installApp is called on it.
										AppOperationUtil
												.getInstance(mCtx,
														progressDialog,
														needIndex)
												.setInstallSuccessListener(
														new InstallListener() {
															@Override
															public void onInstallSuccess() {
																// The shown item is patched instead of reloaded:
																// install count rises by one, download is set, and
																// the hide-actionbar flag is copied from the stored
																// MicroApp, or 0 if no row exists for this id.
																// notifyDataSetChanged then rebinds the rows. A
																// SQLException from the query leaves the item
																// unchanged.
																try {
																	appDao = getHelper()
																			.getMicroAppDao();
																	MicroApp _app = appDao
																			.queryForId(app
																					.getId());
																	app.setInstallCount(app
																			.getInstallCount() + 1);
																	app.setDownload(true);
																	app.setHideActionbar(_app!=null? _app.getHideActionbar():0);
																	notifyDataSetChanged();
																} catch (SQLException e) {
																	e.printStackTrace();
																}
															}
														}).installApp(app);
									}
								}
							});
				} else {
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setText("打开");
					if(btnTitle != null){
						holder.appOpenInstallView.setText(btnTitle);
						holder.appOpenInstallView.setOnClickListener(null);
						holder.appOpenInstallView.setClickable(false);
					}
					holder.appOpenInstallView
							.setBackgroundResource(R.drawable.corner_view_app_open_test);
					holder.appOpenInstallView.setTextColor(mCtx
							.getResources().getColor(R.color.app_test));
					// The open listener is attached only when no custom title is set; with a title
					// the listener of a recycled view is cleared above.
					if(btnTitle == null){
						holder.appOpenInstallView
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// If the query throws, _app stays null and is still handed to
								// openAppMethod below.
								MicroApp _app = null;;
								try {
									appDao = getHelper().getMicroAppDao();
									_app = appDao
											.queryForId(app.getId());
								} catch (SQLException e) {
									e.printStackTrace();
								}
								// Final copy so the anonymous unload callback can capture the
								// queried row.
								final MicroApp tempApp = _app;
								// Open flows use the four-argument getInstance with both flags
								// false, unlike the install flows, which pass needIndex.
								AppOperationUtil util = AppOperationUtil
										.getInstance(
												mCtx,
												progressDialog,
												false,false);
								util.setUnloadClickListener(
												new AppOperationUtil.UnloadClickListener() {
													@Override
													public void unloadClick() {
														// Local HTML, URL and AppType_PreApk apps are
														// removed by deleting their MicroApp row. A native
														// APK is first looked up with installUrl used as the
														// package name.
														if (app.getType() == MicroApp.AppType_LocalHtml) {
															uninstallAppInDb(tempApp);
														} else if (app
																.getType() == MicroApp.AppType_NativeApk) {
															PackageInfo packageInfo;
															try {
																packageInfo = mCtx
																		.getPackageManager()
																		.getPackageInfo(
																				app.getInstallUrl(),
																				0);
															} catch (PackageManager.NameNotFoundException e) {
																packageInfo = null;
																e.printStackTrace();
															}
															// A missing package leaves only the database row, so
															// that row is deleted. An installed package is
															// handed to the system uninstall screen, and its row
															// is not deleted here.
															if (packageInfo == null) {
																Toast.makeText(
																		mCtx,
																		"该应用未成功安装！",
																		Toast.LENGTH_SHORT)
																		.show();
																uninstallAppInDb(tempApp);
															} else {
																// ACTION_DELETE takes the target as a package: URI
																// built from the package name.
																Uri packageURI = Uri
																		.parse("package:"
																				+ app.getInstallUrl());
																Intent uninstallIntent = new Intent(
																		Intent.ACTION_DELETE,
																		packageURI);
																mCtx.startActivity(uninstallIntent);
															}
														}else if(app.getType() == MicroApp.AppType_URL){
															uninstallAppInDb(tempApp);
														}else if(app.getType() == MicroApp.AppType_PreApk){
															uninstallAppInDb(tempApp);
														}
														// 删除客户端缓存数据
														try {
															// Component and message component rows are keyed by
															// the origin app id, passed as a string argument. A
															// failure is printed and the file cleanup below
															// still runs.
															getHelper()
																	.getComponentDao()
																	.executeRaw("delete from t_m_component where appId=?",
																			app.getOrginAppId() + "");
															getHelper()
															.getMsgComponentDao()
															.executeRaw("delete from t_m_msgcomponent where appId=?",
																	app.getOrginAppId() + "");
														} catch (SQLException e) {
															e.printStackTrace();
														}
														// The app's directory from SettingManager is cleared
														// whatever the app type.
														String filePath = SettingManager
																.getSettingsManager(
																		mCtx)
																.getAppDirectory(
																		app.getOrginAppId());
														File _f = new File(
																filePath);
														SeuUtil.clearFiles(_f);
														// position is the index bound when this row was
														// drawn, so the removal assumes objs has not shifted
														// since; notifyDataSetChanged then redraws without
														// the item.
														objs.remove(position);
														notifyDataSetChanged();
													}
												});
								 util.openAppMethod(_app, (SherlockFragmentActivity)mCtx);
							}
						});
					}
				}

			} else {
				if (!isInstall) {
					/**
					 * 未安装 - 显示安装按钮
					 */
					boolean hasInstalloldVersion = AppOperationUtil
							.hasInstallOldVersion(app);
					// hasInstallOldVersion picks only the label, update or install; both labels
					// share the same click action.
					if (hasInstalloldVersion) {
						holder.appOpenInstallView.setText("更新");
					} else {
						holder.appOpenInstallView.setText("安装");
					}
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setTextColor(mCtx
							.getResources().getColor(R.color.white_bg));
					holder.appOpenInstallView
							.setBackgroundResource(R.drawable.corner_view_app_install);
					holder.appOpenInstallView
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									MainActivity.deleteNewApp(mCtx, app.getId());
									AppOperationUtil
											.getInstance(mCtx,
													progressDialog, needIndex)
											.setInstallSuccessListener(
													new InstallListener() {
														@Override
														public void onInstallSuccess() {
															try {
																appDao = getHelper()
																		.getMicroAppDao();
																MicroApp _app = appDao
																		.queryForId(app
																				.getId());
																app.setInstallCount(app
																		.getInstallCount() + 1);
																app.setDownload(true);
																app.setHideActionbar(_app!=null? _app.getHideActionbar():0);
																notifyDataSetChanged();
															} catch (SQLException e) {
																e.printStackTrace();
															}
														}
													}).installApp(app);
								}
							});
				} else {
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setText("打开");
					if(btnTitle != null){
						holder.appOpenInstallView.setText(btnTitle);
						holder.appOpenInstallView.setOnClickListener(null);
						holder.appOpenInstallView.setClickable(false);
					}
					holder.appOpenInstallView
							.setBackgroundResource(R.drawable.corner_view_app_open);
					holder.appOpenInstallView.setTextColor(mCtx
							.getResources().getColor(R.color.app_normal));
					
					// Same open flow as the test branch above; only the button background and text
					// color differ.
					if(btnTitle == null){
						holder.appOpenInstallView
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MicroApp _app = null;;
								try {
									appDao = getHelper().getMicroAppDao();
									_app = appDao
											.queryForId(app.getId());
								} catch (SQLException e) {
									e.printStackTrace();
								}
								final MicroApp tempApp = _app;
								AppOperationUtil util = AppOperationUtil
										.getInstance(
												mCtx,
												progressDialog,
												false,false);
								util.setUnloadClickListener(
												new AppOperationUtil.UnloadClickListener() {
													@Override
													public void unloadClick() {
														if (app.getType() == MicroApp.AppType_LocalHtml) {
															uninstallAppInDb(tempApp);
														} else if (app
																.getType() == MicroApp.AppType_NativeApk) {
															PackageInfo packageInfo;
															try {
																packageInfo = mCtx
																		.getPackageManager()
																		.getPackageInfo(
																				app.getInstallUrl(),
																				0);
															} catch (PackageManager.NameNotFoundException e) {
																packageInfo = null;
																e.printStackTrace();
															}
															if (packageInfo == null) {
																Toast.makeText(
																		mCtx,
																		"该应用未成功安装！",
																		Toast.LENGTH_SHORT)
																		.show();
																uninstallAppInDb(tempApp);
															} else {
																Uri packageURI = Uri
																		.parse("package:"
																				+ app.getInstallUrl());
																Intent uninstallIntent = new Intent(
																		Intent.ACTION_DELETE,
																		packageURI);
																mCtx.startActivity(uninstallIntent);
															}
														}else if(app.getType() == MicroApp.AppType_URL){
															uninstallAppInDb(tempApp);
														}else if(app.getType() == MicroApp.AppType_PreApk){
															uninstallAppInDb(tempApp);
														}
														// 删除客户端缓存数据
														try {
															getHelper()
																	.getComponentDao()
																	.executeRaw("delete from t_m_component where appId=?",
																			app.getOrginAppId() + "");
															getHelper()
															.getMsgComponentDao()
															.executeRaw("delete from t_m_msgcomponent where appId=?",
																	app.getOrginAppId() + "");
														} catch (SQLException e) {
															e.printStackTrace();
														}
														String filePath = SettingManager
																.getSettingsManager(
																		mCtx)
																.getAppDirectory(
																		app.getOrginAppId());
														File _f = new File(
																filePath);
														SeuUtil.clearFiles(_f);
														objs.remove(position);
														notifyDataSetChanged();
													}
												});
								 util.openAppMethod(_app, (SherlockFragmentActivity)mCtx);
							}
						});
					}
				}
				// A test version string of at least three characters is parsed as JSON describing
				// the test build; null or shorter values hide the test button.
				if (app.getTestVersion() != null
						&& app.getTestVersion().length() >= 3) {
					holder.appOpenInstallTestView.setVisibility(View.VISIBLE);
					holder.appOpenInstallTestView.setText("测试版");
					holder.appOpenInstallTestView.setTextColor(mCtx
							.getResources().getColor(R.color.white_bg));
					holder.appOpenInstallTestView
							.setBackgroundResource(R.drawable.corner_view_app_install_test);
					holder.appOpenInstallTestView
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mCtx,
											AppDetailActivity.class);
									// 进入应用详情
									long appId = 0;
									// appId stays 0 when the JSON cannot be parsed, has no id, or
									// the id is not a number; the detail screen still opens with
									// 0.
									try {
										JSONObject obj = new JSONObject(app
												.getTestVersion());
										if (obj.has("id")) {
											appId = Long.parseLong(obj
													.getString("id"));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									intent.putExtra(AppDetailActivity.AppId,
											appId);
									intent.putExtra(AppDetailActivity.AppName,
											app.getName());
									// Request code 3022 only comes back as a result when the
									// context is a SherlockFragmentActivity; see the helper below.
									startActivityForResult(intent, 3022);
								}
							});
				} else {
					holder.appOpenInstallTestView.setVisibility(View.GONE);
				}
			}
		}
		// Every branch reaches this line, so each returned view carries its holder for reuse as
		// convertView.
		view.setTag(holder);
		return view;
	}
	void startActivityForResult(Intent intent,int type){
		// 上下文不是SherlockFragmentActivity时改用startActivity
		if(mCtx instanceof SherlockFragmentActivity){
			((SherlockFragmentActivity)mCtx).startActivityForResult(intent,type);
		}else{
			// With plain startActivity the request code is dropped and no result is returned.
			mCtx.startActivity(intent);
		}
	}
	/**
	 * Any exception is printed and swallowed so the caller's remaining cleanup steps still run.
	 */
	private void uninstallAppInDb(MicroApp app) {
		try {
			appDao = this.dbHelper.getMicroAppDao();
			appDao.delete(app);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only the fields of the row's own layout are set: pager rows fill rappViewPager and app rows
	 * fill the rest, so a holder's other fields stay null.
	 */
	class CacheAppHolder {
		ViewPager rappViewPager;
		ImageView appIconView;
		TextView appNameView;
		TextView appInstallCountView;
		TextView appSizeView;
		TextView appOpenInstallView;
		TextView appDescriptionView;
		TextView appOpenInstallTestView;
		ImageView newIconView;
	}
}
