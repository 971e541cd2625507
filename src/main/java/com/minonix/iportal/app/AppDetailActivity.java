/*
 * Shows one catalogue app, chosen by the appId intent extra, as a details tab and a comments tab,
 * and drives its install, open and uninstall button. Details come from the locally cached CacheApp
 * row, refreshed from the server when a network is available, and initViews repaints the screen
 * from the app field whenever it changes or the tab switches. Comments are paged through a local
 * table: MyReadTask reads a page older than lastPubTime, and while hasMoreOnNet is set it instead
 * fetches that page from the server, stores it with MyInsertDBTask and reads again. The fields
 * comments, lastPubTime, hasMoreOnNet and isRefresh carry this paging state between the tasks, the
 * HTTP callbacks and the refresh and load-more handlers.
 */
package com.minonix.iportal.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.InstallListener;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.EvaluateView;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.ScrollListView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the pull-to-refresh and load-more listener of the comment list, through onRefresh
 * and onLoadMore.
 */
public class AppDetailActivity extends BaseActivity implements
		ScrollListView.IXListViewListener {
	/**
	 * Intent extra keys; the id must be put as a long extra, since getLongExtra returns the
	 * default 0 for a missing or differently typed value.
	 */
	public static String AppId = "appId";
	public static String AppName = "appName";
	/**
	 * Used as the primary key of the cached app, the id sent to the details request and the filter
	 * of every comment query.
	 */
	private long appId;
	private String appName;
	/**
	 * Filled only from the allCategorys field of a successful details response, so it stays null
	 * when the screen is built from the cache alone.
	 */
	private String categoryNames;// 应用分类名称

	/**
	 * Empty-state view of the comment list; starts as the loading animation and is switched to the
	 * no-comment image when a page comes back empty or the server rejects the comment request.
	 */
	private GifMovieView emptyView;

	private ImageView iamgeView;
	private TextView titleView;
	private TextView appSizeView;
	private TextView appCategoryView;
	private TextView appRankcountView;
	private TextView openInstall;

	private TextView detailView;
	private TextView detailMoreView;
	private TextView newFunctionView;
	private TextView developersView;
	private TextView developerView;
	private TextView sortView;
	private TextView updateTimeView;
	private TextView versionView;
	private TextView sizeView;
	private TextView compatibilityView;

	private EvaluateView evaluateView;
	private EvaluateView evaluateViewNormal;
	private EvaluateView evaluateViewFive;
	private EvaluateView evaluateViewFour;
	private EvaluateView evaluateViewThree;
	private EvaluateView evaluateViewTwo;
	private EvaluateView evaluateViewOne;
	private TextView rankDesView;

	private ProgressBar progressBarFive;
	private ProgressBar progressBarFour;
	private ProgressBar progressBarThree;
	private ProgressBar progressBarTwo;
	private ProgressBar progressBarOne;

	private HorizontalListView mainUrlView;
	private AppMainUrlAdapter appMainUrlAdapter;
	private List<String> appMainUrls = new ArrayList<String>();

	private ScrollView appDetailScrollView;

	private DisplayImageOptions options;

	/**
	 * Cached details of the shown app; null until initData runs, and still null if no cached row
	 * exists and no server data arrives.
	 */
	private CacheApp app;

	private RadioButton detailRadio;
	private RadioButton commentRadio;
	private ScrollListView commentsListView;
	private RadioGroup radioGroup;
	private List<AppComment> comments = new ArrayList<AppComment>();
	private AppCommentAdapter commentsAdapter;

	private LinearLayout detailLayout;
	private LinearLayout commentsLayout;

	private DBHelper dbHelper = null;

	private Dao<CacheApp, Long> appDao = null;// 微应用数据
	private Dao<MicroApp, Long> microAppDao = null;// 微应用数据
	private Dao<AppComment, Long> appCommentDao = null;// 评价数据

	/**
	 * 1 means the comments tab; initViews reads it to choose which of the two layouts is visible.
	 */
	private int state = 0;// 默认选中的是详情按钮

	private ProgressDialog progressDialog = null;

	/**
	 * Tells the next comment read whether its result should trigger a server fetch;
	 * getCommentsDataFromNet clears it at once, so the read that follows a fetch renders instead
	 * of fetching again.
	 */
	private boolean hasMoreOnNet = true;// 是否从网络加载评论
	/**
	 * Exclusive upper bound on publishTime for the next page, sent as lastCommentTime and used in
	 * the local query; after a render it holds the publishTime of the oldest comment in the list.
	 */
	private long lastPubTime = System.currentTimeMillis();// 最后下载得评论得评论时间，第一次得为当前时间
	/**
	 * When true the next insert empties the comment table before storing, and render saves the
	 * current time as the list's refresh time.
	 */
	private boolean isRefresh = true;// 判断是否刷新

	private String lastRefershTime = "";// 最后评论的刷新时间

	/**
	 * Set from AppOperationUtil.checkState in initViews and switched to true by the install
	 * success callback; it picks both the button label and whether a click installs or opens.
	 */
	private boolean installOrNot = false;// 判断是否安装此应用

	/**
	 * Cleared when the comment editor is launched and set again in onResume, so only the first
	 * click before returning opens it.
	 */
	private boolean clickCheck = true;// 防止点击两次发表评论按钮，又开启了一次评论界面
	
	private TextView createCommentView;

	/**
	 * Gets the DBHelper singleton on first use; the background tasks also reach their DAOs through
	 * it.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		appId = intent.getLongExtra(AppId, 0);
		appName = intent.getStringExtra(AppName);

		setContentView(R.layout.activity_app_detail);
		MainActivity.deleteNewApp(getApplicationContext(), appId);// 清除此应用的最新标记
		// The key is the preference prefix followed by the app id, the same key render writes
		// after a refresh.
		lastRefershTime = PreferenceUtil.getInstance(this).queryCacheSysString(
				SettingManager.RefershAppCommentKey + appId + "");
		// A stored value of "0" is shown as the "just now" text; any other value is formatted by
		// DateUtil.getDateStr.
		if (lastRefershTime.equals("0")) {
			lastRefershTime = "刚刚";
		} else {
			lastRefershTime = DateUtil.getDateStr(lastRefershTime);
		}
		appDetailScrollView = (ScrollView) findViewById(R.id.app_detail_scroll_view);
		detailLayout = (LinearLayout) findViewById(R.id.app_detail_layout);
		commentsLayout = (LinearLayout) findViewById(R.id.app_comments_layout);
		initActionBar();
		// Shared by the icon and the screenshot strip: the app_mainurl drawable stands in while
		// loading and on failure, and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.app_mainurl)
				.showImageOnFail(R.drawable.app_mainurl).cacheInMemory(true)
				.cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
				.build();
		radioGroup = (RadioGroup) findViewById(R.id.radio_group_detail);
		detailRadio = (RadioButton) findViewById(R.id.app_detail);
		commentRadio = (RadioButton) findViewById(R.id.app_comments);
		// Choosing comments clears the list, restarts paging from the current time and reads the
		// first page; hasMoreOnNet is not reset here, so a server fetch happens only while it is
		// still set, which is true on the first visit since it starts true.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
						if (checkedId == detailRadio
								.getId()) {
							detailRadio.setTextColor(getResources().getColor(R.color.white_bg));
							commentRadio.setTextColor(getResources().getColor(R.color.fun_window_pressed));
							state = 0;

						} else {
							commentRadio.setTextColor(getResources().getColor(R.color.white_bg));
							detailRadio.setTextColor(getResources().getColor(R.color.fun_window_pressed));
							state = 1;
							comments.clear();// 清空数据
							lastPubTime = System.currentTimeMillis();
							try {
								initCommentsData();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						appDetailScrollView.smoothScrollTo(0, 0);// 防止切换时，滚到中间
						try {
							// initViews runs on every switch because it is what toggles the two
							// layouts; it also repaints the details from app.
							initViews();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
		mainUrlView = (HorizontalListView) findViewById(R.id.app_mainurls);
		appMainUrlAdapter = new AppMainUrlAdapter(getApplicationContext(),
				appMainUrls, options);
		mainUrlView.setAdapter(appMainUrlAdapter);
		evaluateView = (EvaluateView) findViewById(R.id.evaluate_view);
		detailView = (TextView) findViewById(R.id.app_detail_detail);
		detailMoreView = (TextView) findViewById(R.id.app_detail_more);
		detailMoreView.setOnClickListener(detailmoreLisener);
		iamgeView = (ImageView) findViewById(R.id.app_icon_img);
		titleView = (TextView) findViewById(R.id.app_name_text);
		appSizeView = (TextView) findViewById(R.id.app_size_text);
		appCategoryView = (TextView) findViewById(R.id.app_category);
		appRankcountView = (TextView) findViewById(R.id.app_rankcount);
		openInstall = (TextView) findViewById(R.id.app_detail_open_install);
		newFunctionView = (TextView) findViewById(R.id.app_detail_new_function);

		developersView = (TextView) findViewById(R.id.app_developers);
		developerView = (TextView) findViewById(R.id.app_developer);
		sortView = (TextView) findViewById(R.id.app_sort);
		updateTimeView = (TextView) findViewById(R.id.app_update_time);
		versionView = (TextView) findViewById(R.id.app_version);
		sizeView = (TextView) findViewById(R.id.app_size_name);
		compatibilityView = (TextView) findViewById(R.id.app_compatibility);
		commentsListView = (ScrollListView) findViewById(R.id.listview_articlecomment);
		commentsAdapter = new AppCommentAdapter(getApplicationContext(),
				comments);
		commentsListView.setAdapter(commentsAdapter);
		commentsListView.setXListViewListener(this);
		commentsListView.setPullRefreshEnable(false);// 进入页面不刷新
		evaluateViewNormal = (EvaluateView) findViewById(R.id.evaluate_view_normal);
		rankDesView = (TextView) findViewById(R.id.app_rank_des);
		evaluateViewFive = (EvaluateView) findViewById(R.id.evaluate_view_five);
		evaluateViewFour = (EvaluateView) findViewById(R.id.evaluate_view_four);
		evaluateViewThree = (EvaluateView) findViewById(R.id.evaluate_view_three);
		evaluateViewTwo = (EvaluateView) findViewById(R.id.evaluate_view_two);
		evaluateViewOne = (EvaluateView) findViewById(R.id.evaluate_view_one);
		progressBarFive = (ProgressBar) findViewById(R.id.progressBar_five);
		progressBarFour = (ProgressBar) findViewById(R.id.progressBar_four);
		progressBarThree = (ProgressBar) findViewById(R.id.progressBar_three);
		progressBarTwo = (ProgressBar) findViewById(R.id.progressBar_two);
		progressBarOne = (ProgressBar) findViewById(R.id.progressBar_one);

		createCommentView = (TextView) findViewById(R.id.comment_detail_ac); // 评论发表
		// Fixed label rows of the rating histogram, each drawn with a maximum of 5 and the level
		// it labels, from 5 down to 1.
		evaluateViewFive.setData(5, 5, true);
		evaluateViewFour.setData(5, 4, true);
		evaluateViewThree.setData(5, 3, true);
		evaluateViewTwo.setData(5, 2, true);
		evaluateViewOne.setData(5, 1, true);
		emptyView = SeuUtil.setListEmptyView(getApplicationContext(), commentsListView,
				R.drawable.iportal_loading);// 设置ListView的空值显示
		try {
			// Database errors from the initial lookup are only printed, leaving the layout with
			// its defaults.
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 初始化actionbar
	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);// 左边
	
		builder.centerViewOptions(R.drawable.app_bg, null);// 中间
		builder.centerTextViewOptions("应用详情", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);// 设置背景
	
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		// 获得了actionbar布局对象
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this,actionBarView,this.getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cancels HTTP requests registered under the application context before closing;
			// onBackPressed does the same.
			SeuHttpClient.getClient().cancelByContext(getApplicationContext());
			AppDetailActivity.this.finish();
		}
	};

	/**
	 * 初始化数据
	 * 
	 * @throws Exception
	 */
	private void initData() throws Exception {
		// The cached row is read first so the offline branch and a failed request both have data
		// to show; the online branch repaints only from the request callbacks.
		dbHelper = getHelper();
		appDao = dbHelper.getCacheAppDao();
		app = (CacheApp) appDao.queryForId(appId);
		if (NetWorkHelper.isNetworkAvailable(getApplicationContext())) {
			getDataFromNet();
		} else {
			initViews();
		}
	}

	/**
	 * Field views are filled only when app is non-null, but the button label and click listener
	 * are set in all cases; an exception such as a bad update time stops the repaint part way and
	 * reaches the caller's catch.
	 */
	private void initViews() throws Exception {
		if (state == 0) {// 如果点击过详情
			detailLayout.setVisibility(View.VISIBLE);
			commentsLayout.setVisibility(View.GONE);
		} else {
			detailLayout.setVisibility(View.GONE);
			commentsLayout.setVisibility(View.VISIBLE);
		}
		if (app != null) {
			ImageUtil.showNetWorkRoundImage(app.getIconUrl(), iamgeView,
					options);
			detailView.setText(app.getDescription());
			// Fewer than three lines hides the more link; otherwise the text is ellipsized at the
			// end. TruncateAt.valueOf("END") is TruncateAt.END.
			if (detailView.getLineCount() < 3) {
				detailMoreView.setVisibility(View.GONE);
			} else {
				detailMoreView.setVisibility(View.VISIBLE);
				detailView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			}
			// The title comes from the appName extra, not from the cached row, with a test-version
			// prefix for test builds.
			if (app.isTest()) {
				titleView.setText("[测试版]" + appName);
			} else {
				titleView.setText(appName);
			}

			appSizeView.setText(app.getAppSize());
			appCategoryView.setText(categoryNames);
			// Rating count in parentheses, e.g. 12 becomes (12).
			appRankcountView.setText("(" + app.getRankCount() + ")");
			newFunctionView.setText(app.getNewFunction());
			developersView.setText(app.getDeveloper());
			developerView.setText(app.getAuthor());
			sortView.setText(categoryNames);
			// getUpdateTime holds epoch milliseconds as text; a non-numeric value throws
			// NumberFormatException out of initViews.
			updateTimeView
					.setText(app.getUpdateTime() != null ? DateUtil
							.convertLongToDateString(Long.parseLong(app
									.getUpdateTime())) : "");
			versionView.setText(app.getVersion());
			sizeView.setText(app.getAppSize());
			compatibilityView.setText(app.getCompatibility());
			// The same rating value on the header and summary star views, with 18 and 12 as their
			// third argument.
			evaluateView.setData(5, app.getRankAmount(), 18);
			evaluateViewNormal.setData(5, app.getRankAmount(), 12);
			// Share of each star level as a whole percentage by integer division, e.g. 7 five-star
			// ratings out of 20 gives 700 / 20 = 35; with no ratings the division is skipped and
			// the bars keep their current progress.
			if (app.getRankCount() != 0) {
				progressBarFive.setProgress(app.getFiveRank() * 100
						/ app.getRankCount());
				progressBarFour.setProgress(app.getFourRank() * 100
						/ app.getRankCount());
				progressBarThree.setProgress(app.getThreeRank() * 100
						/ app.getRankCount());
				progressBarTwo.setProgress(app.getTwoRank() * 100
						/ app.getRankCount());
				progressBarOne.setProgress(app.getOneRank() * 100
						/ app.getRankCount());
			}
			// Reads as: version x, n ratings.
			rankDesView.setText("版本  " + app.getVersion() + " 的  "
					+ app.getRankCount() + " 个评分");
			// The installed state is looked up by the app's id on each repaint.
			installOrNot=AppOperationUtil.checkState(app.getId());
			if (app != null && installOrNot) {
				createCommentView.setVisibility(View.VISIBLE);
				createCommentView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Logged-in users open the comment editor with request code 3005, which
						// onActivityResult answers with a full refresh; others are sent to login.
						if (MainActivity.isLogin) {
							if (clickCheck) {
								clickCheck = false;
								Intent intent = new Intent(AppDetailActivity.this,
										CreateAppCommentActivity.class);
								intent.putExtra(AppId, appId);
								startActivityForResult(intent, 3005);
							}
						} else {
							SeuMobileUtil.startLoginActivityForResult(AppDetailActivity.this);
						}
					}
				});
			} else {
				createCommentView.setVisibility(View.GONE);
			}
			// IndexBarType 0 hides the comment button whatever the install state.
			if (Urls.IndexBarType == 0) {
				createCommentView.setVisibility(View.GONE);
			}

			// Cleared first so repeated repaints don't stack duplicates; screenshots arrive as one
			// comma-separated string, e.g. "a.png,b.png" gives two entries.
			appMainUrls.clear();
			if (app.getScreenshots() != null
					&& app.getScreenshots().length() > 0) {
				String[] urls = app.getScreenshots().split(",");
				for (String url : urls) {
					appMainUrls.add(url);
				}
				appMainUrlAdapter.notifyDataSetChanged();
			}
		}
		// Non-test app: when not installed the label is update if an older version is present,
		// else install; when installed it is open.
		if (app != null && !app.isTest()) {// 微应用
			if (!installOrNot) {
				boolean hasInstallOldVersion = AppOperationUtil
						.hasInstallOldVersion(app);
				if (hasInstallOldVersion) {// 有旧版本
					openInstall
							.setText("更新");
				} else {
					openInstall
							.setText("安装");
				}
				openInstall.setBackgroundResource(R.drawable.corner_view_app_install);
				openInstall.setTextColor(getResources().getColor(R.color.white_bg));
			} else {
				openInstall.setText("打开");
				openInstall.setBackgroundResource(R.drawable.corner_view_app_open);
				openInstall.setTextColor(getResources().getColor(R.color.app_normal));
			}
		} else {// 测试版
			// A test build that is not installed gets the test label; an installed test build, and
			// a null app, get the open label in test colours.
			if (app != null && !installOrNot) {
				openInstall
						.setText("测试版");
				openInstall.setBackgroundResource(R.drawable.corner_view_app_install_test);
				openInstall.setTextColor(getResources().getColor(R.color.white_bg));
			} else {
				openInstall.setText("打开");
				openInstall.setBackgroundResource(R.drawable.corner_view_app_open_test);
				openInstall.setTextColor(getResources().getColor(R.color.app_test));
			}
		}
		// This listener is set even when app is null. With no logged-in user and no app, the
		// login screen is opened.
		openInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no logged-in user (id 0), login is required unless the app's authType is 2,
				// 3 or 5; a missing app always requires login in that case.
				if (SeuMobileUtil.getLoginUserId(AppDetailActivity.this) == 0
						&& (app == null || (app.getAuthType() != 2
						&& app.getAuthType() != 3
						&& app.getAuthType() != 5))) {
					SeuMobileUtil.startLoginActivityForResult(AppDetailActivity.this);
					return;
				}
				// Install path: AppOperationUtil performs the install and calls back on success.
				if (app != null && !installOrNot) {// 安装
					AppOperationUtil
							.getInstance(AppDetailActivity.this,
									progressDialog)
							.setInstallSuccessListener(new InstallListener() {
								@Override
								public void onInstallSuccess() {
									// Success repaints only the button, choosing test or normal
									// styling the same way initViews does.
									openInstall.setText("打开");
									installOrNot = true;// 设置安装的标识
									if (app.isTest()) {
										openInstall
												.setBackgroundResource(R.drawable.corner_view_app_open_test);
										openInstall
												.setTextColor(getResources()
														.getColor(
																R.color.app_test));
									} else {
										openInstall
												.setBackgroundResource(R.drawable.corner_view_app_open);
										openInstall
												.setTextColor(getResources()
														.getColor(
																R.color.app_normal));
									}

									// The install count, download flag and hideActionbar copied
									// from the MicroApp row change only the in-memory app; nothing
									// in this callback saves them.
									try {
										microAppDao = getHelper()
												.getMicroAppDao();
										MicroApp _app = microAppDao
												.queryForId(app.getId());
										app.setInstallCount(app
												.getInstallCount() + 1);
										app.setDownload(true);
										app.setHideActionbar(_app
												.getHideActionbar());

									} catch (SQLException e) {
										SeuLogUtil.error("AppDetailActivity", e.getMessage());
									}
								}
							}).installApp(app);
				} else {// 打开，或者卸载
					// Open path: the installed MicroApp row is loaded by id and handed to
					// openAppMethod; it stays null if the query throws.
					MicroApp _app = null;
					try {
						_app = (MicroApp) getHelper().getMicroAppDao()
								.queryForId(app.getId());
					} catch (SQLException e) {
						e.printStackTrace();
					}
					final MicroApp tempApp = _app;
					AppOperationUtil util = AppOperationUtil.getInstance(
							AppDetailActivity.this, progressDialog, false,
							false);
					// Runs when uninstall is chosen: local HTML, URL and PreApk apps only lose
					// their MicroApp row, while a native APK goes to the system uninstall screen
					// if its package, named by installUrl, is present.
					util.setUnloadClickListener(new AppOperationUtil.UnloadClickListener() {
						@Override
						public void unloadClick() {
							if (app.getType() == MicroApp.AppType_LocalHtml) {// 本地包
								uninstallAppInDb(tempApp);// 卸载
							} else if (app.getType() == MicroApp.AppType_NativeApk) {// 原生
								PackageInfo packageInfo = null;
								try {
									packageInfo = getPackageManager()
											.getPackageInfo(
													app.getInstallUrl(), 0);
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								// A native app whose package is not found gets a not-installed
								// toast and is just removed from the database.
								if (packageInfo == null) {
									Toast.makeText(AppDetailActivity.this,
											"该应用未成功安装！", Toast.LENGTH_SHORT)
											.show();
									uninstallAppInDb(tempApp);// 卸载
								} else {
									// ACTION_DELETE with a package: URI opens the system uninstall
									// dialog for that package.
									Uri packageURI = Uri.parse("package:"
											+ app.getInstallUrl());
									Intent uninstallIntent = new Intent(
											Intent.ACTION_DELETE, packageURI);
									startActivity(uninstallIntent);
								}
							} else if (app.getType() == MicroApp.AppType_URL) {
								uninstallAppInDb(tempApp);
							} else if (app.getType() == MicroApp.AppType_PreApk) {
								uninstallAppInDb(tempApp);
							}

							// For every type, components and messages keyed by the original app id
							// are deleted and the app directory is cleared before the screen
							// closes; for a native APK this runs without waiting for the outcome
							// of the system dialog.
							try {
								getHelper()
										.getComponentDao()// 删除应用的组件
										.executeRaw(
												"delete from t_m_component where appId=?",
												app.getOrginAppId() + "");
								getHelper()
										.getMsgComponentDao()// 删除应用的消息
										.executeRaw(
												"delete from t_m_msgcomponent where appId=?",
												app.getOrginAppId() + "");
							} catch (SQLException e) {
								e.printStackTrace();
							}
							String filePath = SettingManager
									.getSettingsManager(AppDetailActivity.this)
									.getAppDirectory(app.getOrginAppId());
							File _f = new File(filePath);
							SeuUtil.clearFiles(_f);
							AppDetailActivity.this.finish();
						}
					});
					util.openAppMethod(_app, AppDetailActivity.this);
				}
			}
		});

	}

	private View.OnClickListener detailmoreLisener = new View.OnClickListener() {
		// flag true means collapsed. Expanding removes the ellipsis and single-line mode;
		// collapsing restores two lines with an end ellipsis. The labels mean collapse and more.
		boolean flag = true;

		@Override
		public void onClick(View v) {
			if (flag) {
				flag = false;
				detailView.setEllipsize(null);
				detailView.setSingleLine(flag);
				detailMoreView.setText("收缩");
			} else {
				flag = true;
				detailView.setLines(2);
				detailView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
				detailMoreView.setText("更多");
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Same as the action bar's back button.
		SeuHttpClient.getClient().cancelByContext(getApplicationContext());
		AppDetailActivity.this.finish();
	}

	/**
	 * 接收从评论页面返回的结果，如果用户同意，更新列表，否则不更新
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results act: 3005 comes from the comment editor and triggers a full refresh of
		// details and comments; 3002 refetches the comments alone, starting from the current time.
		if (resultCode == RESULT_OK) {
			if (requestCode == 3005) {
				onRefresh();
			} else if (requestCode == 3002) {
				isRefresh = true;
				comments.clear();
				hasMoreOnNet = true;
				try {
					lastPubTime = System.currentTimeMillis();
					getCommentsDataFromNet();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts the app id for its details; both callbacks end in initViews, so the screen is drawn
	 * from the cached row when the request fails or the result is not 1.
	 */
	private void getDataFromNet() {
		RequestParams params = new RequestParams();
		params.put("id", appId);
		SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						try {
							initViews();
						} catch (Exception e) {
							e.printStackTrace();
						}
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								// A result of "1" marks success; otherwise the reason field is
								// logged.
								if (response.getString("result").equals("1")) {
									JSONObject object = response
											.getJSONObject("data");
									try {
										// The row is read again so the server fields are merged
										// into the current cached values; a new CacheApp is used
										// when none is stored.
										app = (CacheApp) appDao
												.queryForId(appId);
									} catch (SQLException e) {
										e.printStackTrace();
									}
									if (app == null) {
										app = new CacheApp();
									}
									JSONObjectUtil.setApp(object, app);
									// Star counts arrive as strings and are parsed one by one into
									// the counts initViews turns into percentages.
									app.setFiveRank(Integer.parseInt(object
											.getString("fiveRank")));
									app.setFourRank(Integer.parseInt(object
											.getString("fourRank")));
									app.setThreeRank(Integer.parseInt(object
											.getString("threeRank")));
									app.setTwoRank(Integer.parseInt(object
											.getString("twoRank")));
									app.setOneRank(Integer.parseInt(object
											.getString("oneRank")));
									categoryNames = object
											.getString("allCategorys");
									try {
										// Write-back errors are only printed; the screen still
										// shows the merged values.
										appDao.update(app);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(TAG, "解析json数据失败", e);
							}
						}
						try {
							initViews();
						} catch (Exception e) {
							e.printStackTrace();
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Starts a local read; the read itself decides whether a server fetch follows.
	 */
	private void initCommentsData() throws Exception {
		new MyReadTask().execute();
	}

	/**
	 * 从网络请求评论数据，参数为appId、pageSize和lastCommentTime
	 */
	private void getCommentsDataFromNet() {
		hasMoreOnNet = false;// 获取了网上数据之后，设置为false
		RequestParams params = new RequestParams();
		params.put("appId", appId);
		params.put("pageSize", SettingManager.PageSize + "");
		// lastCommentTime is the same bound the local query uses, so the requested page lines up
		// with the next local page.
		params.put("lastCommentTime", lastPubTime + "");
		SeuHttpClient.getClient().post(Urls.AppsCommentsByArticleId_URL,
				params, new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// On failure the page is read from the database instead; hasMoreOnNet is
						// already false, so that read renders.
						new MyReadTask().execute();
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (response != null) {
							try {
								if (response.getString("result").equals("1")) {
									JSONArray data = response
											.getJSONArray("data");
									// Each element maps to an AppComment tied to this appId; title
									// is optional and defaults to empty, while a missing required
									// field throws JSONException, which drops the whole page.
									List<AppComment> _comments = new ArrayList<AppComment>();
									for (int i = 0; i < data.length(); i++) {
										AppComment comment = new AppComment();
										JSONObject object = data
												.getJSONObject(i);
										comment.setId(Long.parseLong(object
												.getString("id")));
										comment.setAppId(appId);
										comment.setContent(object
												.getString("content"));
										comment.setPublishTime(object
												.getString("commentTime"));
										comment.setUserHeadUrl(object
												.getString("commentUserImage"));
										comment.setUserId(Long.parseLong(object
												.getString("commentUserId")));
										comment.setUserName(object
												.getString("commentUserName"));
										comment.setTitle(object.has("title") ? object.getString("title") : "");
										_comments.add(comment);
									}
									// Stored in the background; the insert task then starts a
									// read, which renders.
									new MyInsertDBTask().execute(_comments);
								} else {
									// A rejected request shows the no-comment image and falls back
									// to the local rows.
									emptyView
											.setMovieResource(R.drawable.no_comment);
									new MyReadTask().execute();
									SeuLogUtil.error(TAG,
											response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(TAG, "解析json数据失败", e);
							}
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Writes the page in one batch; createOrUpdate matches on id, so a comment received twice
	 * replaces its row instead of duplicating it. appCommentDao must be set first, as
	 * MyInsertDBTask does.
	 */
	private void insertOrUpdateDB(final List<AppComment> comments)
			throws Exception {
		appCommentDao.callBatchTasks(new Callable<Void>() {
			public Void call() throws Exception {
				for (AppComment comment : comments) {
					appCommentDao.createOrUpdate(comment);
				}
				return null;
			}
		});
	}

	/**
	 * 将信息展示到ListView上
	 */
	private void render() {
		// Only refreshes record a refresh time, saved under the key onCreate reads and shown on
		// the list header.
		if (isRefresh) {
			lastRefershTime = DateUtil
					.convertDateToString(Calendar.getInstance().getTime());
			PreferenceUtil.getInstance(this).saveCacheSys(
					SettingManager.RefershAppCommentKey + appId,
					lastRefershTime);
			commentsListView.setRefreshTime(DateUtil
					.getDateStr(lastRefershTime));
		}
		// Both spinners are stopped on every render, whether it came from a refresh or a
		// load-more.
		commentsAdapter.notifyDataSetChanged();
		commentsListView.stopRefresh();
		commentsListView.stopLoadMore();
	}

	@Override
	protected void onResume() {
		// Resumes image loading paused in onPause and rearms the comment button and the open
		// guard.
		ImageLoader.getInstance().resume();
		clickCheck = true;
		AppOperationUtil.isOpening = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		// Cancels any pending app-open request held by AppOperationUtil.
		if (AppOperationUtil.appOpenHandler != null) {
			SeuHttpClient.getClient().cancel(AppOperationUtil.appOpenHandler);
		}
		super.onPause();
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Resets paging to now, reloads details through initData, which may repaint the screen,
		// and fetches the first comment page; isRefresh makes the insert empty the table first.
		isRefresh = true;
		comments.clear();
		hasMoreOnNet = true;// 下拉刷新时将hasMoreOnNet设置为从网上获取
		try {
			lastPubTime = System.currentTimeMillis();
			initData();
			getCommentsDataFromNet();// 重新获取评论
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 上拉加载更多评论
	 */
	@Override
	public void onLoadMore() {
		// Keeps the list and lastPubTime. With a network the local page is discarded and the next
		// older page is fetched, stored without clearing and read back; offline the local page is
		// appended directly.
		isRefresh = false;
		hasMoreOnNet = true;// 判断是否还能再从网络加载，在加载完网上数据之后就设置为false
		try {
			initCommentsData();// 从本地数据库取数据
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 将评论保存到本地数据库
	 */
	class MyInsertDBTask extends AsyncTask<Object, Integer, List<AppComment>> {
		@SuppressWarnings("unchecked")
		@Override
		protected List<AppComment> doInBackground(Object... params) {
			// params[0] must be the page list; it is returned unchanged for onPostExecute.
			List<AppComment> comments = (List<AppComment>) params[0];
			try {
				// clearTable empties the whole AppComment table, removing stored comments of every
				// app, not only this one.
				if (isRefresh) {// 刷新的时候，清空类型为此类的所有表记录
					TableUtils.clearTable(getHelper().getConnectionSource(),
							AppComment.class);
				}
				appCommentDao = getHelper().getAppCommentDao();
				insertOrUpdateDB(comments);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return comments;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppComment> result) {
			// Reading after the insert is what shows the new page; hasMoreOnNet is false by now,
			// so that read renders.
			new MyReadTask().execute();
			super.onPostExecute(result);
		}
	}

	/**
	 * 从本地数据库读取评论
	 * 
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<AppComment>> {
		@Override
		protected List<AppComment> doInBackground(Object... params) {
			List<AppComment> comments = null;
			try {
				appCommentDao = getHelper().getAppCommentDao();
				try {
					// Newest first, at most PageSize rows of this app published before
					// lastPubTime; the task returns null if the query throws.
					QueryBuilder<AppComment, Long> builder = appCommentDao
							.queryBuilder();
					builder.limit((long) (SettingManager.PageSize));
					builder.orderBy("publishTime", false);
					builder.where().lt("publishTime", (lastPubTime)).and()
							.eq("appId", appId);
					comments = builder.query();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return comments;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<AppComment> _comments) {
			if (hasMoreOnNet
					&& NetWorkHelper
							.isNetworkAvailable(getApplicationContext())) {// 当允许了从网上获取并且有网络时
				getCommentsDataFromNet();// 并没有包含更新lastpubtime，因此回调中依然属于刷新控件是正在加载中的状态，因此无需主动调用stopLoadMore方法
			} else {// 当已经加载完网上数据，或没有网络时
				// The page is appended; e.g. with a page size of 10, a page of 4 rows disables
				// pull-up loading and a full page enables it.
				comments.addAll(_comments);
				if (_comments.size() < SettingManager.PageSize) {// 数据不足，不显示上拉加载
					commentsListView.setPullLoadEnable(false);
				} else {
					commentsListView.setPullLoadEnable(true);
				}
				if (comments == null || comments.size() == 0) {// 数据为空，显示提示
					emptyView
							.setMovieResource(R.drawable.no_comment);
				} else {
					// The oldest comment's publishTime, parsed as a long, becomes the bound for
					// the next page.
					lastPubTime = Long.parseLong(comments.get(
							comments.size() - 1).getPublishTime());
				}
				render();
			}
			super.onPostExecute(_comments);
		}
	}

	/**
	 * 删除应用，在数据库中删除
	 * 
	 * @param app
	 */
	private void uninstallAppInDb(MicroApp app) {
		try {
			// Deletes the MicroApp row; errors are printed and otherwise ignored.
			getHelper().getMicroAppDao().delete(app);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
