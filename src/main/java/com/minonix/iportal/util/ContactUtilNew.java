/*
 * Keeps a local SQLite copy of the department and user directory in step with the server, fetching
 * it page by page. A call to initContactFomeNet starts a run. initData (a full load) or
 * updateData(int) (resume at a stored page) posts one page request. The downloaded file goes to
 * InitTask or UpdateTask, which parse it and write batches through the list-taking updateData in a
 * transaction. onPostExecute then asks for the next page or finalises. Progress lives in
 * preferences (version, new version, page read, op count, update time), so an interrupted run
 * resumes on the next call. Static flags and the tstId counter are shared by all of these to stop
 * overlapping runs and to drop stale callbacks.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.simple.parser.JSONParser;

public class ContactUtilNew {
	/**
	 * Set on every initContactFomeNet call and used by all later steps. sendResultMessage casts it
	 * to a Sherlock activity, so it must be one.
	 */
	private static Context ctx;
	/**
	 * True from the moment a page request is sent until its task's doInBackground ends. While
	 * true, a new start or page request is ignored.
	 */
	private static boolean isAlive = false;
	/**
	 * Rows per server page, used both as the request size and to decide whether more pages remain
	 * after the op count.
	 */
	private static int pageSize = 2000;

	/**
	 * Set when the parser reports an error, and read in onPostExecute to choose the reset path.
	 */
	private static boolean isError = false;
	/**
	 * Set when a request fails or a task throws. The failure was then already reported, so
	 * onPostExecute does nothing.
	 */
	private static boolean isInExc = false;
	private static String errorMsg = "";
	private static String permissions = "";
	/**
	 * Generation counter: each new run or cancelLoad bumps it, and requests or callbacks carrying
	 * an older value are dropped.
	 */
	private static int tstId = 1;
	
	/**
	 * Public flag for callers showing a loading state. It is cleared on the UI thread by
	 * sendResultMessage or when a run is skipped or stale.
	 */
	public static boolean isIniting = true;
	/**
	 * Set once any run reports failure. Nothing shown here resets it.
	 */
	public static boolean isErrorResult = false;
	/**
	 * Entry point. With isUpdate false, an update finished under two hours ago skips the fetch.
	 * With isUpdate true, the fetch always runs unless one is already in progress.
	 */
	public static void initContactFomeNet(Context context, boolean isUpdate){
		ctx = context;
		
		if(!isUpdate){//非更新操作
			long timeStamp = PreferenceUtil.getInstance(context).queryPersistUserLong(SettingManager.Contact_UpdateTime);
			long nowTimeStap = System.currentTimeMillis();
			// Window check: 2 * 3600 * 1000 = 7,200,000 ms. An update 90 minutes ago (5,400,000
			// ms) returns early, leaving isIniting true only if a run is already active.
			if(nowTimeStap - timeStamp < 2 * 3600 * 1000L){
				//两小时内已更新过，不再加载
				if(isAlive)
					isIniting = true;
				else
					isIniting = false;
				return;
			} else {
				//如果更新时间比较早，这时候加载页面出来的可能是旧的渲染界面。
				Toast.makeText(ctx, context.getResources().getString(R.string.tip_contact_updating), Toast.LENGTH_LONG).show();
			}
		} else {//更新操作
			Toast.makeText(ctx, context.getResources().getString(R.string.tip_contact_updating), Toast.LENGTH_LONG).show();
		}

		// A run already in flight is left alone. The toast is still shown, but no new request is
		// made.
		if(!isAlive){
			isInExc = false;
			// Bumping the generation here makes any callback from an earlier run that is still
			// pending ignore its result.
			tstId++;
			
			//看是否有新版本的版本号。
			String newVersion = PreferenceUtil.getInstance(context).queryPersistUserString(SettingManager.Contact_NewVersion);
			
			isIniting = true;
			// A stored new version means an earlier run stopped between pages, so updateData
			// resumes at the saved page instead of starting over.
			if(newVersion == null || newVersion.length() == 0){
				initData(tstId);
			} else {
				updateData(tstId);
			}
		}
	}
	
	/**
	 * Only bumps the generation: an in-flight request still completes, but its success callback
	 * sees a stale id and skips parsing.
	 */
	public static void cancelLoad(){
		tstId ++;
	}
	


	/**
	 * Requests page 1. Both guards re-check under the class lock, so two starts racing with the
	 * same id still send only one request.
	 */
	private static synchronized void initData(final int tstId){
		if(tstId != ContactUtilNew.tstId)
			return;
		
		if(isAlive)
			return;
		
		isAlive = true;
		
		RequestParams params = new RequestParams();
		params.put("deviceKey", SeuMobileUtil.getUserSerialNoMd5(ctx));
		String version = PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_Version);
		// Without a local version the server is sent empty version and permissions, and InitTask
		// clears the tables before inserting. With one, the server can answer with changes only.
		if(version != null && version.length() > 0){
			params.put("version", version);
			params.put("permissions", PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_Permissions));
		} else {
			params.put("version", "");
			params.put("permissions", "");
		}
		params.put("page", 1);
		// Records page 1 before the response arrives, so onPostExecute's page arithmetic starts
		// from 1.
		PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, 1L);
		
		params.put("pageSize", pageSize);
		params.setNeedLogin(true);//需要登录

		SeuHttpClient.getClient().post(Urls.Get_Dept_User_URL, params, new SudyFileHttpResponseHandler(ctx){
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file){
				// Hands parsing to a background task only if no newer run or cancel happened since
				// the request was sent.
				if(tstId == ContactUtilNew.tstId){
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
						// From Jelly Bean on, execute() runs tasks serially on one shared thread,
						// so a fresh cached pool is used to run this one in parallel.
						new InitTask(tstId).executeOnExecutor(Executors.newCachedThreadPool(), file);
					} else {
						new InitTask(tstId).execute(file);
					}
				} else {
					// Stale response: releases the busy flag and the loading state without
					// touching data or posting an event.
					ContactUtilNew.isAlive = false;
					ContactUtilNew.isIniting = false;
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file){
				super.onFailure(statusCode, headers, throwable, file);
				// Clearing isAlive lets a later initContactFomeNet retry. The empty message
				// suppresses the toast but still posts an error event.
				ContactUtilNew.isAlive = false;
				ContactUtilNew.isInExc = true;

				sendResultMessage(false, "");
			}
		});
	}
	
	
	/**
	 * Requests the page stored in Contact_HadReadPage. onPostExecute calls it for each following
	 * page, and initContactFomeNet calls it to resume an interrupted run. It needs isAlive false,
	 * which the task's finally block ensures.
	 */
	private static synchronized void updateData(final int tstId){
		if(tstId != ContactUtilNew.tstId)
			return;
		
		if(isAlive)
			return;
		
		isAlive = true;
		
		RequestParams params = new RequestParams();
		params.put("deviceKey", SeuMobileUtil.getUserSerialNoMd5(ctx));
		String version = PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_Version);
		params.put("version", version);
		params.put("permissions", PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_Permissions));
		// Uses the page counter as already incremented by onPostExecute, so after page 1 completes
		// this asks for page 2.
		params.put("page", PreferenceUtil.getInstance(ctx).queryPersistUserLong(SettingManager.Contact_HadReadPage));
		params.put("pageSize", pageSize);
		
		params.setNeedLogin(true);//需要登录

		SeuHttpClient.getClient().post(Urls.Get_Dept_User_URL, params, new SudyFileHttpResponseHandler(ctx){
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file){
				if(tstId == ContactUtilNew.tstId){
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						new UpdateTask(tstId).executeOnExecutor(Executors.newCachedThreadPool(), file);
					} else {
						new UpdateTask(tstId).execute(file);
					}
				} else {
					ContactUtilNew.isAlive = false;
					ContactUtilNew.isIniting = false;
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file){
				super.onFailure(statusCode, headers, throwable, file);
				ContactUtilNew.isAlive = false;
				ContactUtilNew.isInExc = true;
				sendResultMessage(false, "");
			}
		});
	}
	
	/**
	 * Parses the first page of a run. Besides the row changes, it stores the server's top-level
	 * orgs, new version, permissions and total op count, which the later pages rely on.
	 */
	static class InitTask extends AsyncTask<Object, Integer, String> {
		private int tstId;
		public InitTask(int tstId){
			this.tstId = tstId;
		}
		@Override
		protected String doInBackground(Object... params) {
			File file = (File)params[0];
			JSONParser parser = new JSONParser();
			Reader reader = null;
			try {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				reader = new InputStreamReader(in, "UTF-8");
				
				UpdateDeptUserParser p = new UpdateDeptUserParser();
				
				//如果本地没有版本号，则清空所有数据。
				String version = PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_Version);
				// No local version means a full load, so existing departments, links and users are
				// wiped before the new rows are written.
				if(version == null || version.length() == 0){
					TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), Department.class);
					TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), DepartmentUser.class);
					TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), User.class);
				}
				
				int count = 0;
				// Each parse call with resume set continues from where the handler last stopped.
				// The loop repeats until the handler signals the end or an error.
				while(!p.isEnd()){
					//生成一次数据量
					if(p.isError()){
						isError = true;
						errorMsg = p.errorMsg;
						break;
					}
					
					// The handler may ask for a full wipe partway through the stream. The flag is
					// cleared so the tables are wiped only once per request.
					if(p.needclear){
						TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), Department.class);
						TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), DepartmentUser.class);
						TableUtils.clearTable(DBHelper.getInstance(ctx).getConnectionSource(), User.class);
						p.needclear = false;
					}
					
					// After 10,000 parse calls the collected lists are written in one transaction
					// and replaced with empty ones. This caps memory and splits the work into
					// smaller transactions.
					if(count == 10000){
						count = 0;
						updateData(p.newDepartmentList, p.newUserList, p.newDeptUserList,
								p.updateDepartmentList, p.updateUserList,
								p.delDeptList, p.delUserList);
						
						p.newDepartmentList = new ArrayList<Department>();
						p.newUserList = new ArrayList<User>();
						p.newDeptUserList = new ArrayList<DepartmentUser>();
						p.updateDepartmentList = new ArrayList<Department>();
						p.updateUserList = new ArrayList<User>();
						p.delDeptList = new ArrayList<Long>();
						p.delUserList = new ArrayList<Long>();
						
						sleep();
					}

					// The third argument resumes the parser's state across calls instead of
					// starting a new document.
					parser.parse(reader, p, true);
					count++;
				}
				
				// Only a clean parse writes the last batch and the run metadata. After an error,
				// nothing past the last flushed batch is stored.
				if(!p.isError()){
					isError = false;
					updateData(p.newDepartmentList, p.newUserList, p.newDeptUserList,
							p.updateDepartmentList, p.updateUserList,
							p.delDeptList, p.delUserList);

					//存储和更新 部门顶级树。
					PreferenceUtil.getInstance(ctx).savePersistUser("contact_toporgs", p.topOrgs);

					//新的版本号
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_NewVersion, p.ouVersion);

					// Kept in a static until the last page. It is saved to preferences only when
					// the whole run succeeds.
					permissions = p.permissions;
					
					// Total operation count reported by the server. onPostExecute compares it with
					// pageSize times pages read to decide whether to fetch more.
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_OpCount, p.count + 0L);
				} else {
					isError = true;
					errorMsg = p.errorMsg;
				}
				
				// The downloaded file is removed once read, on both the success and the
				// parse-error path.
				file.delete();

			} catch (Exception e) {
				// A thrown exception, including a failed transaction rethrown by updateData,
				// resets progress so the next run starts with a fresh full request.
				isInExc = true;
				//这里如果更新出了问题，则需要进行数据重置，从头开始更新，否则会一直更新有问题的部分。
				resetInfo();
				
				e.printStackTrace();
				
				sendResultMessage(true, 
					ctx.getResources().getString(R.string.tip_contact_update_failed));
			} finally {
				// Released before onPostExecute runs, so the next page request there is not
				// blocked by the isAlive guard.
				isAlive = false;
				
				if(reader != null){
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// The exception path has already sent its own message, so nothing more happens here.
			if(!isInExc){
				if(isError){
					//这里如果更新出了问题，则需要进行数据重置，从头开始更新，否则会一直更新有问题的部分。
					resetInfo();
					
					sendResultMessage(true, errorMsg);
				} else {
					// Example with op count 4500: after page 1 the stored counter goes 1 to 2 and
					// 2000 < 4500 requests page 2. After page 2, 4000 < 4500 requests page 3.
					// After page 3, 6000 >= 4500 finishes.
					long hadReadCount = PreferenceUtil.getInstance(ctx).queryPersistUserLong(SettingManager.Contact_HadReadPage);
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, hadReadCount + 1);
					// pageSize is an int and the counter a long, so the product is computed as a
					// long.
					if(pageSize * hadReadCount <
						PreferenceUtil.getInstance(ctx).queryPersistUserLong(SettingManager.Contact_OpCount)){
						updateData(tstId);
					} else {
						//成功提示
						sendResultMessage(true, 
							ctx.getResources().getString(R.string.tip_contact_update_success));
						
						//通讯录数据更新时间
						long nowTimeStap = System.currentTimeMillis();
						// Final page: permissions, update time and version are committed only now.
						// A run stopped earlier keeps the old version and resumes from the saved
						// page.
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_Permissions, permissions);
						permissions = "";
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_UpdateTime, nowTimeStap);
						//已经加载的页 和 总的操作条目 数 清空
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, 0L);
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_OpCount, 0L);
						//当前应用中的联系人版本号 = 新版本，新版本号清空
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_Version,
								PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_NewVersion));
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_NewVersion, "");
					}
				}
				
				super.onPostExecute(result);
			}
		}
		
		/**
		 * sleep(0) only gives the thread a chance to yield between batch commits. It adds no real
		 * delay.
		 */
		private void sleep(){
			//每次提交完10000条数据后短暂让出线程。
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses each page after the first, or a resumed page. It writes row changes only and leaves
	 * the stored version, top orgs and op count as the first page set them.
	 */
	static class UpdateTask extends AsyncTask<Object, Integer, String> {
		private int txtId;
		
		public UpdateTask(int txtId){
			this.txtId = txtId;
		}
		
		@Override
		protected String doInBackground(Object... params) {
			File file = (File)params[0];
			JSONParser parser = new JSONParser();
			Reader reader = null;
			try {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				reader = new InputStreamReader(in, "UTF-8");
				
				// No table clearing here, unlike InitTask. A resumed or later page only applies
				// its changes on top of earlier pages.
				UpdateDeptUserParser p = new UpdateDeptUserParser();
				int count = 0;
				while(!p.isEnd()){
					//生成一次数据量
					if(p.isError()){
						isError = true;
						errorMsg = p.errorMsg;
						break;
					}
					
					if(count == 10000){
						count = 0;
						updateData(p.newDepartmentList, p.newUserList, p.newDeptUserList,
								p.updateDepartmentList, p.updateUserList,
								p.delDeptList, p.delUserList);
						
						p.newDepartmentList = new ArrayList<Department>();
						p.newUserList = new ArrayList<User>();
						p.newDeptUserList = new ArrayList<DepartmentUser>();
						p.updateDepartmentList = new ArrayList<Department>();
						p.updateUserList = new ArrayList<User>();
						p.delDeptList = new ArrayList<Long>();
						p.delUserList = new ArrayList<Long>();
						
						//每次提交完10000条数据后短暂让出线程。
						sleep();
					}
					
					parser.parse(reader, p, true);
					count++;
				}
				
				// On success only the last partial batch is written. Run-level values are left to
				// onPostExecute on the final page.
				if(!p.isError()){
					updateData(p.newDepartmentList, p.newUserList, p.newDeptUserList,
							p.updateDepartmentList, p.updateUserList,
							p.delDeptList, p.delUserList);
				} else {
					isError = true;
					errorMsg = p.errorMsg;
				}
				
				file.delete();
			} catch (Exception e) {
				isInExc = true;
				
				//这里如果更新出了问题，则需要进行数据重置，从头开始更新，否则会一直更新有问题的部分。
				resetInfo();
				
				e.printStackTrace();
				
				sendResultMessage(true, ctx.getResources().getString(R.string.tip_contact_update_failed));
			} finally {
				isAlive = false;
				
				if(reader != null){
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// Same paging and finalise logic as InitTask.onPostExecute, keyed on this task's own
			// id, so a cancel stops the chain at the next request.
			if(!isInExc){
				if(isError){
					//这里如果更新出了问题，则需要进行数据重置，从头开始更新，否则会一直更新有问题的部分。
					resetInfo();
					
					sendResultMessage(true, errorMsg);
				} else {
					long hadReadCount = PreferenceUtil.getInstance(ctx).queryPersistUserLong(SettingManager.Contact_HadReadPage);
					PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, hadReadCount + 1);
					// The op count compared here is still the one the first page stored, since
					// UpdateTask never overwrites it.
					if(pageSize * hadReadCount <
						PreferenceUtil.getInstance(ctx).queryPersistUserLong(SettingManager.Contact_OpCount)){
						updateData(txtId);
					} else {
						//成功提示
						sendResultMessage(true, ctx.getResources().getString(R.string.tip_contact_update_success));
						
						//通讯录数据更新时间
						long nowTimeStap = System.currentTimeMillis();
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_Permissions, permissions);
						permissions = "";
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_UpdateTime, nowTimeStap);
						//已经加载的页 和 总的操作条目 数 清空
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, 0L);
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_OpCount, 0L);
						//当前应用中的联系人版本号 = 新版本，新版本号清空
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_Version,
								PreferenceUtil.getInstance(ctx).queryPersistUserString(SettingManager.Contact_NewVersion));
						PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_NewVersion, "");
					}
				}
				
				super.onPostExecute(result);
			}
		}
		
		private void sleep(){
			//每次提交完10000条数据后短暂让出线程。
			try {
				Thread.sleep(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Reports a run's outcome on the UI thread: an optional toast, a ContactInitCompleteEvent with
	 * "ok" or "error", and isIniting cleared. A context that is not a SherlockFragmentActivity is
	 * cast to SherlockActivity.
	 */
	private static void sendResultMessage(final boolean success, final String msg){
		if(ctx instanceof SherlockFragmentActivity){
			final SherlockFragmentActivity ac = ((SherlockFragmentActivity)ctx);
			ac.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// An empty message means the event is posted with no toast, as in the
					// request-failure callbacks.
					if(!msg.equals(""))
						Toast.makeText(ac, msg, Toast.LENGTH_SHORT).show();
					
					if(success){
						ContactInitCompleteEvent	event = new ContactInitCompleteEvent("ok");
						BusProvider.getInstance().post(event);
						
					}else{
						// The error event and flag are set before isIniting is cleared, so a
						// listener that checks isIniting sees the final state.
						isErrorResult = true;
						ContactInitCompleteEvent	event = new ContactInitCompleteEvent("error");
						BusProvider.getInstance().post(event);
					}
					ContactUtilNew.isIniting = false;
					
				}				
			});
		} else {
			final SherlockActivity ac = ((SherlockActivity)ctx);
			ac.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(!msg.equals(""))
						Toast.makeText(ac, msg, Toast.LENGTH_SHORT).show();
					
					if(success){
						ContactInitCompleteEvent	event = new ContactInitCompleteEvent("ok");
						BusProvider.getInstance().post(event);
						
					}else{
						isErrorResult = true;
						ContactInitCompleteEvent	event = new ContactInitCompleteEvent("error");
						BusProvider.getInstance().post(event);
					}
					ContactUtilNew.isIniting = false;
				}				
			});
		}
	}
	
	/**
	 * 
	 * @param newDepts 新增部门信息
	 * @param newUsers 新增用户信息
	 * @param newDeptUsers 新增部门用户关联关系
	 * @param updateDeptList 更新部门列表
	 * @param updateUserList 更新用户列表
	 * @param delDeptList 删除部门
	 * @param delUserList 删除用户
	 */
	private static void updateData(
			final List<Department> newDepts, 
			final List<User> newUsers,
			final List<DepartmentUser> newDeptUsers,
			final List<Department> updateDeptList,
			final List<User> updateUserList,
			final List<Long> delDeptList,
			final List<Long> delUserList){
		
		try {
			final Dao<User, Long> userDao = DBHelper.getInstance(ctx).getUserDao();
			final Dao<DepartmentUser, Long> deptUserDao = DBHelper.getInstance(ctx).getDepartmentUserDao();
			final Dao<Department, Long> deptDao = DBHelper.getInstance(ctx).getDeptDao();
			
			// All seven lists are applied in one transaction. An exception inside rolls back the
			// whole batch and comes out of this method as a RuntimeException.
			TransactionManager.callInTransaction(DBHelper.getInstance(ctx).getConnectionSource(),
	            new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						//先更新用户列表，然后再更新部门
						//删除待删除的用户与部门关系
						for(int i=0;i<updateUserList.size();i++){
							// Links of updated users are removed first, so any links sent again in
							// newDeptUsers are recreated and dropped ones disappear.
							deptUserDao.executeRaw("delete from t_m_dept_user where userId=?", String.valueOf(updateUserList.get(i).getId()));
						}
						for(int i=0;i<delUserList.size();i++){
							deptUserDao.executeRaw("delete from t_m_dept_user where userId=?", delUserList.get(i) + "");
						}
						
						//删除待删除的用户
						List<Long> tempUserList = new ArrayList<Long>();
						// Ids are deleted in chunks of at most 900, which keeps each generated IN
						// list under SQLite's usual 999 bound-variable limit. 2000 ids go as
						// [0,900), [900,1800), [1800,2000).
						int deleteMaxLenght = 900;
						for(int i=0;i<delUserList.size();){
							if(i + deleteMaxLenght < delUserList.size()){
								tempUserList = delUserList.subList(i, i + deleteMaxLenght);
							} else {
								tempUserList = delUserList.subList(i, delUserList.size());
							}
							i += deleteMaxLenght;
							userDao.deleteIds(tempUserList);
						}
						
						//更新新增的用户
						for(int i=0;i<newUsers.size();i++){
							userDao.createOrUpdate(newUsers.get(i));
						}
						
						
						//更新原有用户
						for(int i=0;i<updateUserList.size();i++){
							//如果用户头像，有更新，这里先删除最新的用户头像缓存
							String path = updateUserList.get(i).getIconUrl();
							// Drops the cached avatar for the user's icon URL, so the image loader
							// fetches it again instead of showing a stale picture.
							File file = path == null ? null : ImageLoader.getInstance().getDiskCache().get(path);
							if (file != null && file.exists()) {
								file.delete();
							}
							userDao.createOrUpdate(updateUserList.get(i));
						}
						
						//删除待删除的部门
						int tempLenght = 900;
						for(int i=0;i<delDeptList.size();){
							if(i + tempLenght < delDeptList.size()){
								tempUserList = delDeptList.subList(i, i + tempLenght);
							} else {
								tempUserList = delDeptList.subList(i, delDeptList.size());
							}
							i += tempLenght;
							deptDao.deleteIds(tempUserList);
						}
						
						//更新新增的部门
						for(int i=0;i<newDepts.size();i++){
							deptDao.createOrUpdate(newDepts.get(i));
						}
						
						//更新原有部门
						for(int i=0;i<updateDeptList.size();i++){
							// Plain update: a listed department with no existing row is not
							// created.
							deptDao.update(updateDeptList.get(i));
						}
						
						//更新新增的用户-部门关系
						for(int i=0;i<newDeptUsers.size();i++){
							DepartmentUser du = newDeptUsers.get(i);
							// Link ids are built as "deptId_userId", so the same pairing sent
							// twice overwrites one row instead of adding a duplicate.
							du.setId(du.getDeptId() + "_" +du.getUserId());
							deptUserDao.createOrUpdate(du);
						}
						
						return null;
					}
	            });
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing makes the calling task take its exception path, which resets progress and
			// reports failure.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Sets progress back to a fresh start but keeps Contact_Version, so the next initData sends
	 * the old version.
	 */
	private static void resetInfo(){
		long nowTimeStap = System.currentTimeMillis();
		// Stamping the update time means a non-forced initContactFomeNet waits two hours before
		// retrying after a failure.
		PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_UpdateTime, nowTimeStap);
		PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_HadReadPage, 0L);
		PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_OpCount, 0L);
		// An empty new version makes the next run go through initData from page 1 instead of
		// resuming.
		PreferenceUtil.getInstance(ctx).savePersistUser(SettingManager.Contact_NewVersion, "");
	}
	
	

}
