/*
 * Backs a list of micro-apps that can be topped by a swipeable recommendation pager, and wires
 * each app row's install, update, open, test-version and delete buttons. getView picks one of two
 * row layouts from the item's class. A List item becomes a ViewPager fed by AppViewPagerAdapter;
 * any other item is cast to IportalApp and bound from its fields and from AppOperationUtil state
 * checks. Button handlers query the MicroApp table through a lazily fetched DBHelper, hand the
 * work to AppOperationUtil, and call notifyDataSetChanged so rows rebind with the new state. The
 * open flow's unload callback removes database rows, component rows and the app directory, then
 * drops the row from objs.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.events.AppUpdateEvent;
import com.minonix.iportal.events.BusProvider;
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

public class AppListViewHasDeleteAdapter extends BaseAdapter{

	/**
	 * Rows in display order; each entry is either a List of RecommendApp for the pager row or an
	 * IportalApp. The constructors that take a List assign the caller's list here, so removals in
	 * the unload flow act on that same list object.
	 */
	private List<Object> objs=new ArrayList<Object>();
	private Activity mCtx;
	
	private Dao<MicroApp, Long> appDao;
	private DBHelper dbHelper;
	/**
	 * Only ever null in this class; it is passed as is to AppOperationUtil on each install or
	 * open.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Forwarded to AppOperationUtil for installs; the open flow passes false instead.
	 */
	private boolean needIndex=false;
	private LayoutInflater inflater;
	private DisplayImageOptions options;
	private String uninstallPackage;//卸载的应用包名
	
	/**
	 * When set, it replaces the open label on installed apps and makes that button unclickable.
	 */
	private String btnTitle;
	
	/**
	 * Comma-delimited ids of apps flagged as new, re-read from preferences on every getView call.
	 */
	private String appIds;
	
	/**
	 * Uses the caller's list as the rows, with needIndex false and no btnTitle.
	 */
	public AppListViewHasDeleteAdapter(Activity mCtx,List<Object> objs)
	{
		this.progressDialog=null;
		this.mCtx=mCtx;
		this.objs=objs;
		needIndex=false;
		inflater=LayoutInflater.from(mCtx);
		// Loading and failure both show the same background drawable, and images are cached in
		// memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg) 
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
	}
	
	/**
	 * Builds the row list itself: the recommendation list goes in as row 0, so getItemViewType
	 * returns 0 there and the cached apps follow from row 1.
	 */
	public AppListViewHasDeleteAdapter(Activity mCtx,List<CacheApp> apps,List<RecommendApp> rapps)
	{
		this.progressDialog=null;
		this.mCtx=mCtx;
		needIndex=false;
		inflater=LayoutInflater.from(mCtx);
		objs.add(rapps);
		
		for(CacheApp app:apps)
		{
			objs.add(app);
		}
		
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg) 
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
	}
	

	public AppListViewHasDeleteAdapter(Activity mCtx,List<Object> objs,boolean needIndex)
	{
		this.progressDialog=null;
		this.mCtx=mCtx;
		this.objs=objs;
		this.needIndex=needIndex;
		inflater=LayoutInflater.from(mCtx);
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg) 
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new SimpleBitmapDisplayer())
		.build();
	}

	
	/**
	 * Delegates to the two-argument constructor, so needIndex stays false.
	 */
	public AppListViewHasDeleteAdapter(Activity mCtx,List<Object> objs,String btnTitle)
	{
		this(mCtx, objs);
		this.btnTitle=btnTitle;
	}
	
	/**
	 * Fetches the helper once and keeps it; uninstallAppInDb reads dbHelper directly and relies on
	 * this having run first, which both of its callers ensure through their queryForId step.
	 */
	private DBHelper getHelper() 
	{
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(mCtx);
        }
        return dbHelper;
	}
	
	@Override
	public int getCount() {
		return objs.size();
	}

	@Override
	public Object getItem(int position) {
		return objs.get(position);
	}

	/**
	 * Type 0 is the recommendation pager and type 1 is an app row; getViewTypeCount returns 2 to
	 * match, so a recycled convertView always comes from a row of the same type.
	 */
	@Override
	public int getItemViewType(int position)
	{
		if(objs.get(position) instanceof List)
			return 0;
		return 1;
	}
	
	/**
	 * The pager row has no app id and reports -1; every other entry must be an IportalApp, or the
	 * cast throws.
	 */
	@Override
	public long getItemId(int position) {
		if(objs.get(position) instanceof List)
			return -1;
		return ((IportalApp)objs.get(position)).getId();
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CacheAppHolder holder=null;
		View view=null;
		// Wrapping the stored list in commas makes the search below match whole ids only: stored
		// 3,15 becomes ,3,15, so id 15 finds ,15, while id 5 searches for ,5, and finds nothing.
		appIds=","+PreferenceUtil.getInstance(mCtx).queryPersistSysString("NEW_APPS_IDS")+",";
		
		if(getItemViewType(position)==0)
		{
			if (convertView == null) 
			{
				holder = new CacheAppHolder();
				view=inflater.inflate(R.layout.item_apps_listview_view_pager, null);
				holder.rappViewPager=(ViewPager)view.findViewById(R.id.app_recommend_view_pager);
			}else
			{
				view=convertView;
				holder = (CacheAppHolder)view.getTag();
			}
			// A new pager adapter is created on every bind, whether or not the view was recycled.
			AppViewPagerAdapter appViewPagerAdapter =new AppViewPagerAdapter(mCtx,(List<RecommendApp>)objs.get(position));
			if(holder.rappViewPager!=null)
				holder.rappViewPager.setAdapter(appViewPagerAdapter);
		}else if(getItemViewType(position)==1)
		{
			final IportalApp app=(IportalApp) objs.get(position);
			
			if (convertView == null) {
				holder = new CacheAppHolder();
				view = inflater.inflate(R.layout.item_apps_listview_del_version, null);
				
				holder.appIconView = (ImageView)view.findViewById(R.id.item_app_icon_img);
				holder.appNameView = (TextView)view.findViewById(R.id.item_app_name_text);
				holder.appInstallCountView = (TextView)view.findViewById(R.id.item_app_install_count_text);
				holder.appSizeView = (TextView)view.findViewById(R.id.item_app_size_text);
				holder.appOpenInstallView = (TextView)view.findViewById(R.id.item_app_open_install);
				holder.appDescriptionView = (TextView)view.findViewById(R.id.item_app_description_text);
				holder.appOpenInstallTestView = (TextView)view.findViewById(R.id.item_app_open_install_test);
				
				holder.newIconView=(ImageView)view.findViewById(R.id.item_app_new);
				holder.deleteView=(ImageView)view.findViewById(R.id.item_app_delete);
			}
			else
			{
				view=convertView;
				holder = (CacheAppHolder)view.getTag();
			}
			if(appIds.indexOf(","+app.getId()+",")!=-1)
			{
				holder.newIconView.setVisibility(View.VISIBLE);
			}else
				holder.newIconView.setVisibility(View.GONE);
			String iconUrl=app.getIconUrl();
			if(holder.appIconView!=null)
			{
				if((iconUrl==null||iconUrl.length()==0))
				{
					ImageUtil.showNetWorkRoundImage("", holder.appIconView, options);
				}else
				{
					if(iconUrl.startsWith("http://"))
					{
						ImageUtil.showNetWorkRoundImage(iconUrl, holder.appIconView, options);
					}
				}
			}
			
			if(holder.appNameView!=null)
				holder.appNameView.setText(app.getName());
			if(holder.appInstallCountView!=null)
				holder.appInstallCountView.setText(app.getInstallCount()+"次安装");
			if(holder.appSizeView!=null)
				holder.appSizeView.setText(app.getAppSize());
			if(holder.appDescriptionView!=null)
				holder.appDescriptionView.setText(app.getDescription());
			// A true flag selects the open branch below and false selects install or update;
			// either flag or hasInstallOldVersion shows the delete button.
			final boolean flag = AppOperationUtil.checkState(app.getId());
			final boolean hasInstallOldVersion = AppOperationUtil.hasInstallOldVersion(app);
			if(flag||hasInstallOldVersion)
			{
				holder.deleteView.setVisibility(View.VISIBLE);
				holder.deleteView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						AlertDialog ad=new AlertDialog.Builder(mCtx).create();
						// Apps whose isLast is true get no dialog, so tapping delete does nothing.
						if(!app.isLast())
						{
							ad.setTitle("提示");
							ad.setMessage(mCtx.getResources().getString(R.string.tip_app_delete_tip));
							ad.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										// With flag set, the row is looked up by this app's id;
										// otherwise the first MicroApp with state 1 and the same
										// orginAppId is used, so an older installed version is the
										// one removed. If neither lookup finds a row, null is
										// passed to uninstallApp.
										MicroApp _app=null;
										if(flag)
											_app=getHelper().getMicroAppDao().queryForId((long) app.getId());
										else if(hasInstallOldVersion)
										{
											try
											{
												QueryBuilder<MicroApp, Long> builder = getHelper().getMicroAppDao().queryBuilder();
												List<MicroApp> apps=builder.where().eq("state", 1).and().eq("orginAppId", app.getOrginAppId()).query();
												if(apps!=null&&apps.size()>0)
													_app=apps.get(0);
											} catch (SQLException e)
											{
												e.printStackTrace();
											}
										}
										AppOperationUtil.uninstallApp(_app, mCtx);
									} catch (SQLException e)
									{
										e.printStackTrace();
									}
									
									
									// Runs even when the lookup or the uninstall fails, so the row
									// rebinds with whatever state AppOperationUtil now reports.
									notifyDataSetChanged();
								}
							});
							ad.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							});
							
							ad.show();
						}
					}
				});
			}else
			{
				holder.deleteView.setVisibility(View.GONE);
				// A no-op listener replaces any delete handler left on a recycled view.
				holder.deleteView.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
					}
				});
			}
			// For test apps the main button handles install and open, and the separate
			// test-version button is always hidden.
			if(app.isTest())
			{
				holder.appOpenInstallView.setVisibility(View.VISIBLE);
				holder.appOpenInstallTestView.setVisibility(View.GONE);
				if(!flag)
				{
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setText("测试版");
					holder.appOpenInstallView.setTextColor(mCtx.getResources().getColor(R.color.white_bg));	
					holder.appOpenInstallView.setBackgroundResource(R.drawable.corner_view_app_install_test);
					
					
						holder.appOpenInstallView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Users whose login id is 0 are sent to login first, except for
								// app types 2, 3 and 5, which install without it.
								if(SeuMobileUtil.getLoginUserId(mCtx)==0l&&app.getType()!=2&&app.getType()!=3&&app.getType()!=5)
								{
									SeuMobileUtil.startLoginActivityForResult(mCtx);
								}else
								{
								
									AppOperationUtil.getInstance(mCtx, progressDialog, needIndex).setInstallSuccessListener(new InstallListener() {
										
										@Override
										public void onInstallSuccess() {
											try {
												appDao=getHelper().getMicroAppDao();
												// After a successful install, the bound app object
												// is updated in place (install count plus one,
												// marked downloaded) instead of being reloaded, and
												// then the row rebinds.
												MicroApp _app=appDao.queryForId((long) app.getId());
												app.setInstallCount(app.getInstallCount()+1);
												app.setDownload(true);
												app.setHideActionbar(_app.getHideActionbar());
												notifyDataSetChanged();
											} catch (SQLException e) {
												e.printStackTrace();
											}
											
											
										}
									}).installApp(app);
								}
							}
						});
					
				}else
				{
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setText("打开");
					// With btnTitle set, the button only shows that text; the listener is cleared
					// and no open handler is attached below.
					if(btnTitle!=null)
					{
						holder.appOpenInstallView.setText(btnTitle);
						holder.appOpenInstallView.setOnClickListener(null);
						holder.appOpenInstallView.setClickable(false);
					}
					holder.appOpenInstallView.setBackgroundResource(R.drawable.corner_view_app_open_test);
					holder.appOpenInstallView.setTextColor(mCtx.getResources().getColor(R.color.app_test));
					if(btnTitle==null)
						holder.appOpenInstallView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								MicroApp _app=null;
								try {
									appDao=getHelper().getMicroAppDao();
									_app=appDao.queryForId((long) app.getId());
								} catch (SQLException e)
								{
									e.printStackTrace();
								}
								// Nothing opens unless the app has a stored MicroApp row.
								if(_app==null)
									return;
								final MicroApp tempApp=_app;
								// The unload callback removes the app according to its type, then
								// deletes its pushed component data and its files, and finally
								// drops the row from the list.
								AppOperationUtil util=AppOperationUtil.getInstance(mCtx, progressDialog, false, false);
								util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener()
								{
									
									@Override
									public void unloadClick()
									{
										if(app.getType()==MicroApp.AppType_LocalHtml) //html
										{
											uninstallAppInDb(tempApp);
										}else if(app.getType()==MicroApp.AppType_NativeApk)
										{
											// For native APKs, installUrl is used as the package
											// name. If the package manager does not know it, a
											// toast appears and only the database row is dropped;
											// otherwise the system uninstall screen starts and the
											// database row is kept.
											PackageInfo packageInfo=null;
											try
											{
												packageInfo=mCtx.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
											} catch (PackageManager.NameNotFoundException e)
											{
												e.printStackTrace();
											}
											if(packageInfo==null)
											{
												Toast.makeText(mCtx, "该应用未成功安装！", Toast.LENGTH_SHORT).show();
												uninstallAppInDb(tempApp);
											}else
											{
												Uri packageURI = Uri.parse("package:"+app.getInstallUrl());
												Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
												mCtx.startActivity(uninstallIntent);
											}
										}else if(app.getType()==MicroApp.AppType_URL)//远程web
										{
											uninstallAppInDb(tempApp);
										}else if(app.getType()==MicroApp.AppType_PreApk)//预置
										{
											uninstallAppInDb(tempApp);
										}
										
										// Component and message-component rows are deleted by the
										// origin app id as a string, so every version that shares
										// that origin loses its pushed content.
										try
										{
											// 删除组件推送内容
											getHelper().getComponentDao().executeRaw(
													"delete from t_m_component where appId=?", app.getOrginAppId()+""); 
											getHelper().getMsgComponentDao().executeRaw(
													"delete from t_m_msgcomponent where appId=?", app.getOrginAppId()+""); 
										} catch (SQLException e)
										{
											e.printStackTrace();
										}
										
										// 删除文件夹
										String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId());
										File _f = new File(filePath);
										SeuUtil.clearFiles(_f);
										// position is the one captured when this row was bound;
										// removing it and notifying shrinks the list by one row.
										objs.remove(position);
										notifyDataSetChanged();
										
									}
								});
								// mCtx must be a SherlockFragmentActivity here, or the cast
								// throws.
								util.openAppMethod(_app,(SherlockFragmentActivity)mCtx);
							}
						});
				}
			}else
			{
				// When flag is false, the button reads as update if an older version exists, and
				// as install otherwise.
				if(!flag)
				{
					if(hasInstallOldVersion)
					holder.appOpenInstallView.setText("更新");
					else
					holder.appOpenInstallView.setText("安装");
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setTextColor(mCtx.getResources().getColor(R.color.white_bg));
					holder.appOpenInstallView.setBackgroundResource(R.drawable.corner_view_app_install);
					
					
						holder.appOpenInstallView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Called as soon as the button is tapped, before the install
								// starts and whatever its outcome.
								MainActivity.deleteNewApp(mCtx, app.getId());
								AppOperationUtil.getInstance(mCtx, progressDialog, needIndex).setInstallSuccessListener(new InstallListener() {
									
									@Override
									public void onInstallSuccess() {
										try {
											appDao=getHelper().getMicroAppDao();
											MicroApp _app=appDao.queryForId((long) app.getId());
											app.setInstallCount(app.getInstallCount()+1);
											app.setDownload(true);
											
											// A missing MicroApp row falls back to 0 here instead
											// of being dereferenced.
											app.setHideActionbar(_app!=null?_app.getHideActionbar():0);
											notifyDataSetChanged();
											
											// Only an update over an older version posts an
											// AppUpdateEvent on the bus.
											if(hasInstallOldVersion)
											{
												BusProvider.getInstance().post(new AppUpdateEvent("y"));
											}
										} catch (SQLException e) {
											e.printStackTrace();
										}
										
										
									}
								}).installApp(app);
							}
						});
				}else
				{
					holder.appOpenInstallView.setVisibility(View.VISIBLE);
					holder.appOpenInstallView.setText("打开");
					if(btnTitle!=null)
					{
						holder.appOpenInstallView.setText(btnTitle);
						holder.appOpenInstallView.setOnClickListener(null);
						holder.appOpenInstallView.setClickable(false);
					}
					holder.appOpenInstallView.setBackgroundResource(R.drawable.corner_view_app_open);
					holder.appOpenInstallView.setTextColor(mCtx.getResources().getColor(R.color.app_normal));
					if(btnTitle==null)
						holder.appOpenInstallView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								MicroApp _app=null;
								try {
									appDao=getHelper().getMicroAppDao();
									_app=appDao.queryForId((long) app.getId());
								} catch (SQLException e)
								{
									e.printStackTrace();
								}
								if(_app==null)
									return;
								// Mirrors the test-app open flow above: the same lookup, the same
								// type-based unload and the same cleanup, differing only in button
								// colours.
								final MicroApp tempApp=_app;
								AppOperationUtil util=AppOperationUtil.getInstance(mCtx, progressDialog, false, false);
								util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener()
								{
									
									@Override
									public void unloadClick()
									{
										if(app.getType()==MicroApp.AppType_LocalHtml) //html
										{
											uninstallAppInDb(tempApp);
										}else if(app.getType()==MicroApp.AppType_NativeApk)
										{
											PackageInfo packageInfo=null;
											try
											{
												packageInfo=mCtx.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
											} catch (PackageManager.NameNotFoundException e)
											{
												e.printStackTrace();
											}
											if(packageInfo==null)
											{
												Toast.makeText(mCtx, "该应用未成功安装！", Toast.LENGTH_SHORT).show();
												uninstallAppInDb(tempApp);
											}else
											{
												Uri packageURI = Uri.parse("package:"+app.getInstallUrl());
												Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
												mCtx.startActivity(uninstallIntent);
											}
										}else if(app.getType()==MicroApp.AppType_URL)//远程web
										{
											uninstallAppInDb(tempApp);
										}else if(app.getType()==MicroApp.AppType_PreApk)//预置
										{
											uninstallAppInDb(tempApp);
										}
										
										try
										{
											// 删除组件推送内容
											getHelper().getComponentDao().executeRaw(
													"delete from t_m_component where appId=?", app.getOrginAppId()+""); 
											getHelper().getMsgComponentDao().executeRaw(
													"delete from t_m_msgcomponent where appId=?", app.getOrginAppId()+""); 
										} catch (SQLException e)
										{
											e.printStackTrace();
										}
										
										// 删除文件夹
										String filePath = SettingManager.getSettingsManager(mCtx).getAppDirectory(app.getOrginAppId());
										File _f = new File(filePath);
										SeuUtil.clearFiles(_f);
										objs.remove(position);
										notifyDataSetChanged();
										
									}
								});
								util.openAppMethod(_app,(SherlockFragmentActivity) mCtx);
							}
						});
				}
				// A test version string shorter than three characters counts as none; otherwise it
				// is parsed as JSON, and its id opens the detail screen.
				if(app.getTestVersion()!=null&&app.getTestVersion().length()>=3)
				{
					holder.appOpenInstallTestView.setVisibility(View.VISIBLE);
					holder.appOpenInstallTestView.setText("测试版");
					holder.appOpenInstallTestView.setTextColor(mCtx.getResources().getColor(R.color.white_bg));
					holder.appOpenInstallTestView.setBackgroundResource(R.drawable.corner_view_app_install_test);
					holder.appOpenInstallTestView.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							
							Intent intent=new Intent(mCtx,AppDetailActivity.class);
							// Stays 0 when the JSON has no id or fails to parse, and 0 is still
							// sent to AppDetailActivity in that case.
							long appId=0l;
							try
							{
								JSONObject obj=new JSONObject(app.getTestVersion());
								
								if(obj.has("id"))
									appId=Long.parseLong(obj.getString("id"));
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							intent.putExtra(AppDetailActivity.AppId, appId);
							intent.putExtra(AppDetailActivity.AppName, app.getName());
							// Request code 3022 reaches the hosting activity only when it is a
							// SherlockFragmentActivity.
							startActivityForResult(intent,3022);
						
						}
					});
				}else
				{
					holder.appOpenInstallTestView.setVisibility(View.GONE);
				}
			}
			
		}
		
		// Tagging on every path lets recycled views of either type recover their holder.
		view.setTag(holder);
		
		return view;
	}
	
	/**
	 * Falls back to a plain startActivity when the context is not a SherlockFragmentActivity, so
	 * in that case no result with the request code comes back.
	 */
	void startActivityForResult(Intent intent,int type)
	{
		if(mCtx instanceof SherlockFragmentActivity)
		{
			((SherlockFragmentActivity) mCtx).startActivityForResult(intent, type);
		}else
			mCtx.startActivity(intent);
	}
	
	/**
	 * Cached child views: pager rows fill only rappViewPager, and app rows fill everything else.
	 */
	class CacheAppHolder
	{
		ImageView newIconView;
		ImageView deleteView;
		ImageView appIconView;
		TextView appNameView;
		TextView appInstallCountView;
		TextView appSizeView;
		TextView appOpenInstallView;
		TextView appDescriptionView;
		TextView appOpenInstallTestView;
		
		ViewPager rappViewPager;
	}
	
	/**
	 * Deletes only the MicroApp row; any exception is printed and otherwise ignored.
	 */
	private void uninstallAppInDb(MicroApp app)  //卸载数据库信息
	{
		try {
			appDao=dbHelper.getMicroAppDao();
			appDao.delete(app);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
}
