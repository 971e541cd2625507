package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ShowHeadUtil {
	
	/**
	 * Set only when the first instance is built, so later getInstance calls with another context
	 * keep the first one.
	 */
	private static Context mCtx;
	private static ShowHeadUtil util;
	
	public static ShowHeadUtil getInstance(Context ctx){
		if(util==null){
			util=new ShowHeadUtil(ctx);
		}
		// Rebuilt on every getInstance call; the same default head is used as both the loading and
		// the failure placeholder.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.nologon_my) // 设置图片下载期间显示的图片
		.showImageOnFail(R.drawable.nologon_my) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true)
		.cacheOnDisk(true)// 设置下载的图片是否缓存在磁盘中
		.displayer(new SimpleBitmapDisplayer())
		.build();
		return util;
	}
	private ShowHeadUtil(Context ctx){
		this.mCtx=ctx;
	}
	
	/**
	 * 初始化联系人的头像
	 * @param user
	 * @param view
	 * @return
	 */
	public String showContactListHead(User user,ImageView view){
	// A null user shows the inactive male head and returns that drawable URI; otherwise the user's
	// flags are copied and the URL actually shown is returned.
	String url;
		if(user==null){
			url="drawable://" + R.drawable.head_inactive_male;
			ImageUtil.showNetWorkRoundImage(url, view, options);
			return url;
		}
		ShowHeadResult result=new ShowHeadResult();
		result.setUserId(user.getId());
		result.setActivated(user.isActivated());
		result.setHasPhoto(user.isHasPhoto());
		result.setSex(user.getSex());
		return this.showListHead(result, view,result.getUserId());
	}
	/**
	 * 初始化好友列表的头像
	 * @param friend
	 * @param view
	 */
	public void showFriendListHead(com.minonix.iportal.db.user.Friend friend,ImageView view){
		// Same path as showContactListHead, but the id comes from friend.getUserId() and nothing
		// is returned.
		if(friend==null){
			String url="drawable://" + R.drawable.head_inactive_male;
			ImageUtil.showNetWorkRoundImage(url, view, options);
			return ;
		}
		ShowHeadResult result=new ShowHeadResult();
		result.setUserId(friend.getUserId());
		result.setActivated(friend.isActivated());
		result.setHasPhoto(friend.isHasPhoto());
		result.setSex(friend.getSex());
		this.showListHead(result, view,result.getUserId());
	}
	
	
	/**
	 * 聊天列表头像
	 * @param result
	 * @param view
	 */
	public String showListHead(ShowHeadResult result,ImageView view,long defaultId){
		// With a null result, the server's normal-header URL for defaultId is shown instead of
		// deciding from flags; for example, defaultId 42 gives ShowNormalHeader_Url +
		// "?userId=42".
		String url;
		if(result!=null){
			url=this.showListHead(result.getUserId(), result.isActivated(), result.isHasPhoto(), result.getSex(), view);
		}else{
			url=Urls.ShowNormalHeader_Url+"?userId="+defaultId;
			String show=Urls.ShowNormalHeader_Url+"?userId="+defaultId;
			ImageUtil.showNetWorkRoundImage(show, view, options);
		}
		return url;
	}
	
	/**
	 * Decision table: an activated user with a photo gets the server icon URL; an activated user
	 * without one gets one of two fixed drawable ids chosen by sex; an inactive user gets the
	 * inactive female or male head. Only sex "2" picks the female branch, and null or any other
	 * value goes male. Example: userId 7, sex "2", activated, hasPhoto gives
	 * ShowHeaderIcon_Url?userId=7&sex=2.
	 */
	public String showListHead(long userId,boolean activated,boolean hasPhoto,String sex,ImageView view){
		
		String url="";
		if(activated){
			if(hasPhoto){
				url=Urls.ShowHeaderIcon_Url+"?userId="+userId+"&sex="+sex;
			}else{
				if(sex != null && sex.equals("2")){//女
					url="drawable://2130837908";
				}else{
					url="drawable://2130837907";
				}
			}
			
		}else{
			if(sex != null && sex.equals("2")){//女
				url="drawable://" + R.drawable.head_inactive_female;
			}else{
				url="drawable://" + R.drawable.head_inactive_male;
			}
		}
	
		ImageUtil.showNetWorkRoundImage(url, view, options);
		return url;
	}
	
	/**
	 * 通讯录详情头像显示
	 * @param userId
	 * @param view
	 */
	public void showContactDetailHead(String userId,ImageView view,ShowHeadResult def){
		// A missing user draws def directly and returns before showDetailHead; if parsing or the
		// query throws, the error is logged and the fresh sud goes to showDetailHead without the
		// user's values.
		ShowHeadResult sud=new ShowHeadResult();
		try {
			Dao<User, Long> userDao=DBHelper.getInstance(mCtx).getUserDao();
			User user=userDao.queryForId(Long.parseLong(userId));
			if(user==null){
				showListHead(def, view, Long.parseLong(userId));
				return;
			}
			sud.setActivated(user.isActivated());
			sud.setHasPhoto(user.isHasPhoto());
			sud.setUserId(Long.parseLong(userId));
			sud.setSex(user.getSex());
		} catch (Exception e) {
			Log.e(SeuUtil.SUDY_TAG, e.getMessage());
		}
		showDetailHead(sud, view, def);
	}
	/**
	 * 好友列表详情头像显示
	 * @param userId
	 * @param view
	 */
	public void showFriendDetailHead(String userId,ImageView view,ShowHeadResult def){
		
		// Looks in the user table first, then for a friend row whose userId column matches; when
		// neither exists the inactive male head is shown.
		ShowHeadResult sud=new ShowHeadResult();
		try {
			Dao<User, Long> userDao=DBHelper.getInstance(mCtx).getUserDao();
			User user=userDao.queryForId(Long.parseLong(userId));
			if(user==null){
				Dao<Friend, Long> friendDao= DBHelper.getInstance(mCtx).getFriendDao();
				QueryBuilder<Friend, Long> builder=friendDao.queryBuilder();
				Friend friend=builder.where().eq("userId", userId).queryForFirst();
				if(friend==null){
					String show="drawable://" + R.drawable.head_inactive_male;
					ImageUtil.showNetWorkRoundImage(show, view, options);
					return;
				}
				// sud takes the friend's stored sex before the next lines overwrite it, so
				// showDetailHead still compares def against the old value.
				sud.setActivated(friend.isActivated());
				sud.setHasPhoto(friend.isHasPhoto());
				sud.setUserId(Long.parseLong(userId));
				sud.setSex(friend.getSex());
				// Persists def's sex into the friend row, so the next lookup of this friend
				// returns def's sex.
				friend.setSex(def.getSex());
				friendDao.update(friend);
			}else{
				sud.setActivated(user.isActivated());
				sud.setHasPhoto(user.isHasPhoto());
				sud.setUserId(Long.parseLong(userId));
				sud.setSex(user.getSex());
			}
		} catch (Exception e) {
			Log.e(SeuUtil.SUDY_TAG, e.getMessage());
		}
		this.showDetailHead(sud, view, def);
	}
	
	/**
	 * 详情头像显示
	 * @param result
	 * @param view
	 */
	public void showDetailHead(ShowHeadResult result, ImageView view, ShowHeadResult def){
		// Draws only when def carries a sex that differs from the looked-up one; otherwise the
		// view keeps whatever the caller put there. def must be non-null.
		if(result.isActivated()&&result.isHasPhoto()){
			//获取头像
			if(!def.isHasPhoto()&&def.getSex()!=null&&!def.getSex().equals(result.getSex())){
				this.showListHead(def, view, result.getUserId());
			}
		}else{
			if((def.getSex()!=null&&!def.getSex().equals(result.getSex()))){
				// Copies the looked-up activation and photo flags into the caller's def before
				// drawing it. Example: result inactive with sex "1" and def sex "2" gives the
				// inactive female head.
				def.setActivated(result.isActivated());
				def.setHasPhoto(result.isHasPhoto());
					this.showListHead(def, view, result.getUserId());
			}
		}
	}
	
	
	
	/**
	 * 显示日志详情头像
	 * @param userId
	 * @param view
	 */
	public void showNormalDetailHead(String userId,ImageView view){
		// An empty id becomes "0" so Long.parseLong succeeds; a null id would throw here, outside
		// the try.
		if(userId.equals("")){
			userId="0";
		}
		ShowHeadResult sud=null;
		try {
			Dao<User, Long> userDao=DBHelper.getInstance(mCtx).getUserDao();
			User user=userDao.queryForId(Long.parseLong(userId));
			if(user==null){
				Dao<Friend, Long> friendDao= DBHelper.getInstance(mCtx).getFriendDao();
				QueryBuilder<Friend, Long> builder=friendDao.queryBuilder();
				Friend friend=builder.where().eq("userId", userId).queryForFirst();
				// When neither table knows the id, the server's normal-header URL is shown.
				if(friend==null){
					String show=Urls.ShowNormalHeader_Url+"?userId="+userId;
					ImageUtil.showNetWorkRoundImage(show, view, options);
					return;
				}
				sud=new ShowHeadResult();
				sud.setActivated(friend.isActivated());
				sud.setHasPhoto(friend.isHasPhoto());
				sud.setUserId(Long.parseLong(userId));
				sud.setSex(friend.getSex());
			}else{
				sud=new ShowHeadResult();
				sud.setActivated(user.isActivated());
				sud.setHasPhoto(user.isHasPhoto());
				sud.setUserId(Long.parseLong(userId));
				sud.setSex(user.getSex());
			}
		} catch (Exception e) {
			Log.e(SeuUtil.SUDY_TAG, e.getMessage());
		}
		// If an exception left sud null, showListHead falls to its normal-header URL branch for
		// this id.
		showListHead(sud, view, Long.parseLong(userId));
	}
	
	/**
	 * Shared by every instance; assigned in getInstance.
	 */
	private static DisplayImageOptions options;
	/**
	 * Applies the same flag table as showListHead to the current user but only returns the URL and
	 * displays nothing; with no current user it returns the inactive male head.
	 */
	public static String getMyHeadUrl(){
		User user=SeuMobileUtil.getCurrentUser();
		String url="";
		if(user==null){
			url="drawable://" + R.drawable.head_inactive_male;
		}else{
			if(user.isActivated()){
				if(user.isHasPhoto()){
					url=Urls.ShowHeaderIcon_Url+"?userId="+user.getId()+"&sex="+user.getSex();
				}else{
					if(user.getSex() != null && user.getSex().equals("2")){//女
						url="drawable://2130837908";
					}else{
						url="drawable://2130837907";
					}
				}
				
			}else{
				if(user.getSex() != null && user.getSex().equals("2")){//女
					url="drawable://" + R.drawable.head_inactive_female;
				}else{
					url="drawable://" + R.drawable.head_inactive_male;
				}
			}
		}
		return url;
	}
	
	@SuppressLint("UseSparseArrays")
	public Map<Long,ShowHeadResult> queryShowHeadResult(String[] ids){
		Map<Long,ShowHeadResult> map=new HashMap<Long,ShowHeadResult>();
		try {
			if(ids==null||ids.length==0){
				return map;
			}
			Dao<User, Long> usdDao=DBHelper.getInstance(mCtx).getUserDao();
			
			// Builds one placeholder per id, then trims the trailing comma; for example, three ids
			// give "?,?,?".
			String v="";
			for(int i=0;i<ids.length;i++){
				v=v+"?,";
			}
			if(v.length()>1){
				v=v.substring(0, v.length()-1);
			}
			// The first branch returns users in the list, with their own flags; the second returns
			// friend rows whose userId has no user row. A user joined to several friend rows
			// yields several rows, and map.put keeps the last one for that id.
			String sql="select u.id, "+
					   "CASE  WHEN u.id is not null THEN u.sex else f.sex END as 'sex',"+
					   "CASE  WHEN u.id is not null THEN u.isActivated else f.isActivated END as 'isActivated',"+
					   "CASE  WHEN u.id is not null THEN u.hasPhoto else f.hasPhoto END as 'hasPhoto'  "+
					   "from t_m_user u left join t_m_friend f on u.id = f.userId "+
					   " where u.id in ("+v+")"+
					   " UNION ALL "+
					   " select f.userId,  "+
					   "CASE  WHEN u.id is not null THEN u.sex else f.sex END as 'sex',"+
					   "CASE  WHEN u.id is not null THEN u.isActivated else f.isActivated END as 'isActivated',"+
					   "CASE  WHEN u.id is not null THEN u.hasPhoto else f.hasPhoto END as 'hasPhoto'"+
					   " from "+
					   " t_m_friend f left join t_m_user u on u.id = f.userId "+
					   "where u.id is null and (f.userId in ("+v+"))";
			// The placeholder list appears twice in the SQL, so the ids are bound twice; for
			// example, {"5","9"} becomes {"5","9","5","9"}.
			String[] args=new String[ids.length*2];
			System.arraycopy(ids, 0, args, 0, ids.length);
			System.arraycopy(ids, 0, args, ids.length, ids.length);
			for(String[] str:usdDao.queryRaw(sql, args)){
				ShowHeadResult su=new ShowHeadResult();
				su.setUserId(Long.parseLong(str[0]));
				su.setSex(str[1]);
				// Flags come back as text, and any value other than "0" counts as true.
				su.setActivated(!str[2].equals("0"));
				su.setHasPhoto(!str[3].equals("0"));
				map.put(su.getUserId(), su);
			}
		} catch (SQLException e) {
			Log.e("??", e.getMessage());
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Ignores activation and sex; without a photo the home default head is shown. user must be
	 * non-null.
	 */
	public String showIndexHead(User user,ImageView view){
		String url="";
		if(user.isHasPhoto()){
			url=Urls.ShowHeaderIcon_Url+"?userId="+user.getId()+"&sex="+user.getSex();
		}else{
			url="drawable://" + R.drawable.home_head_default;
		}
		ImageUtil.showNetWorkRoundImage(url, view, options);
		return url;
	}
	
	
	
}
