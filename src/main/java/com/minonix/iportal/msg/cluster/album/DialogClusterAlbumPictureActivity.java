/*
 * Shows the pictures of one album in a box as full-screen zoomable pages, read once from the local
 * database, newest first. The pager opens on the picture whose id came in the intent, and the
 * title shows "n/total". The menu key or the right button sends the current picture to
 * DialogSavePicActivity. When that screen returns RESULT_OK, the picture is removed, and the pager
 * restarts at the first remaining picture or the screen closes if none are left.
 */
package com.minonix.iportal.msg.cluster.album;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.msg.dialog.DialogSavePicActivity;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.ZoomImageView;

import java.sql.SQLException;
import java.util.List;

public class DialogClusterAlbumPictureActivity extends BaseActivity {
	/**
	 * The same instance is shared with MyAdapter, so removals in onActivityResult change the pages
	 * directly.
	 */
	private List<AlbumPicture> photoList;

	private ViewPager viewPager;
	private TextView centerView;

	private MyAdapter myAdapter;
	/**
	 * Index of the starting page found by initImage; it stays 0 when the id is not found.
	 */
	private int position = 0;
	
	private String currentPhotoId;
	private String albumId;
	private String boxId;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group_pic_scan);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		albumId=bundle.getString("albumId");
		currentPhotoId = bundle.getString("currentPhotoId");
		// boxId stays null when the extra is absent, and the query below still filters on it.
		if(bundle.getString("boxId")!=null){
			boxId = bundle.getString("boxId");
		}

		try {
			// Both albumId and boxId must match. Rows are ordered by createTime descending.
			photoList = DBHelper.getInstance(getApplicationContext()).getAlbumPictureDao().queryBuilder().orderBy("createTime", false).where().eq("albumId", albumId).and().eq("boxId", boxId).query();
		} catch (SQLException e) {
			Log.e("MsgPicActivity.onCreate", "onCreate" + e.getMessage());
			// On a database error the screen closes before any view is set up, and the return
			// keeps a null list from reaching the adapter.
			finish();
			return;
		}

		// Must run before initImage, because initImage writes the title into centerView, which is
		// found here.
		initActionBar();

		initImage();

		myAdapter = new MyAdapter(photoList);
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(pageListener);
		viewPager.setCurrentItem(position);
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		//两边和背景颜色一致，父布局背景色
		builder.leftViewOptions(R.drawable.nav_back_white, R.color.black_bg, backListener);
		builder.centerViewOptions(0, null);
		// 居中是TextView
		builder.centerTextViewOptions("", 0);
		builder.rightViewOptions(R.color.black_bg, rightListener);
		builder.rightImageViewOptions(R.drawable.more2x);
		//actionbar的背景色和更多的背景色
		builder.actionBarBackgroundOptions(R.color.black_bg);

		SeuActionBarView actionbar = new SeuActionBarView(this, null);
		actionbar.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionbar, this.getResources().getDrawable(R.drawable.actionbar_bg_msg));
		
		centerView = (TextView) findViewById(R.id.title_actionbar_base);
	}
	
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			finish();
		}
	};
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			passToSaveActivity();
		}
	};

	/**
	 * Linear scan for currentPhotoId. For example, with five pictures and a match at index 2,
	 * position becomes 2 and the title reads "3/5". With no match, both position and the title are
	 * left unchanged. If ids repeat, the last match wins.
	 */
	private void initImage() {
		for (int i = 0; i < photoList.size(); i++) {
			if (currentPhotoId.equals(photoList.get(i).getPhotoId())) {
				position = i;
				centerView.setText((position + 1) + "/" + photoList.size());

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
		super.onBackPressed();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key does the same as the right button; the event is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			passToSaveActivity();

		}
		return super.onKeyDown(keyCode, event);
	}

	private void passToSaveActivity() {
		// Uses the pager's visible page, not the position field, which only records the starting
		// page.
		AlbumPicture photo = photoList.get(viewPager.getCurrentItem());
		
		Intent intent = new Intent(getApplicationContext(), DialogSavePicActivity.class);	
		GroupPicture pic = ReflectUtil.fromJsonString(photo.getPicContent(), GroupPicture.class);
		// "imgUrl" is added only when the stored picture JSON holds a non-empty resource id.
		if(pic!=null&&pic.getPic()!=null&&pic.getPic().getResId()!=null&&!pic.getPic().getResId().equals("")){
			String imgUrl = SeuUtil.analyzeFileUrl(pic.getPic().getResId(), photo.getPhotoId());
			intent.putExtra("imgUrl", imgUrl);
		}
		intent.putExtra("hasDelete", true);

		// Remembered so that onActivityResult knows which picture to drop.
		currentPhotoId = photo.getPhotoId();
		intent.putExtra("currentPhotoId", currentPhotoId);
		intent.putExtra("albumId", albumId);
		intent.putExtra("boxId", boxId);
		DialogClusterAlbumPictureActivity.this.startActivityForResult(intent, 5017);
	}

	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		if (arg0 == 5017 && arg1 == RESULT_OK) {
			AlbumPicture msg = new AlbumPicture();
			msg.setPhotoId(currentPhotoId);
			// Removes the element equal to a new object that carries only the photo id, so the
			// match depends on AlbumPicture.equals.
			photoList.remove(msg);
			if (photoList.size() > 0) {
				// Jumps to the first remaining picture. initImage sets position to 0 and updates
				// the title, and setting the adapter again rebuilds the pages from item 0.
				currentPhotoId = photoList.get(0).getPhotoId();
				initImage();				
				myAdapter.notifyDataSetChanged();
				viewPager.setAdapter(myAdapter);
				
			} else {
				// With the album now empty there is nothing to show, so the screen closes.
				finish();
			}

		}
	}
	

	/**
	 * Each page is the inflated layout itself, which is why isViewFromObject compares by identity.
	 */
	public class MyAdapter extends PagerAdapter {
		private DisplayImageOptions options;
		private List<AlbumPicture> photoList;
		private LayoutInflater inflater;

		public MyAdapter(List<AlbumPicture> photoChatList) {
			this.photoList = photoChatList;

			options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_album_bg).showImageOnFail(R.drawable.icon_album_bg).cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build();
			inflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Recycles a Bitmap only when one was stored as the page view's tag, then detaches the
			// page.
			if (((View) object).getTag() instanceof Bitmap) {
				((Bitmap) ((View) object).getTag()).recycle();
			}
			((ViewPager) container).removeView((View) object);
		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(View container, int position) {
			AlbumPicture photo = photoList.get(position);
			final View imageLayout = inflater.inflate(R.layout.item_group_album_picture_scan, null);
			ZoomImageView imageView = (ZoomImageView) imageLayout.findViewById(R.id.image);
			TextView textView = (TextView) imageLayout.findViewById(R.id.text);
			photo.showImage(imageView, getApplicationContext(), options);
			// A null remark is shown as an empty caption.
			textView.setText(photo.getRemark() == null ? "" : photo.getRemark());
			((ViewPager) container).addView(imageLayout);

			return imageLayout;
		}
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int position, float arg1, int arg2) {
			// Updated on every scroll callback. position is the leftmost page in view, so during a
			// swipe the number can lag until the page settles.
			centerView.setText((position + 1) + "/" + photoList.size());
		}

		@Override
		public void onPageSelected(int position) {
			
		}
		
	};

}
