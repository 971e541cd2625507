/*
 * Full-screen, zoomable picture viewer paged by a ViewPager. For type "1", onCreate copies
 * DialogPersonActivity.photoChatList and remembers the page index of the requested chatId. For
 * other types, or when that id is not in the list, only that one chat is loaded from the database.
 * pictureUrl chooses the best source both for display and for the save/forward screen. The adapter
 * decodes embedded Base64 only when no URL exists, and the page-change listener keeps the index
 * label in step.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPhoto;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.ZoomImageView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 查看聊天里的图片（可缩放）。一对一聊天（type "1"）可左右翻看该聊天已显示的所有图片；
 * “保存/转发”交给 DialogSavePicActivity。
 */
public class DialogPictureActivity extends BaseActivity {

	/**
	 * Chats shown as pages. The list is fixed once onCreate ends, and both the adapter's count and
	 * showIndex read it.
	 */
	private final List<Chat> photos = new ArrayList<Chat>();
	private ViewPager pager;
	private TextView indexView;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SeuUtil.hideActionBar(this);
		setContentView(R.layout.activity_dialog_picture);
		String chatId = getIntent().getStringExtra("chatId");
		int current = 0;
		if ("1".equals(getIntent().getStringExtra("type"))) {
			for (Chat chat : new ArrayList<Chat>(DialogPersonActivity.photoChatList)) {
				// current is overwritten on each match, so the last match wins. For example, list
				// [a, b, c] with chatId b gives current 1.
				if (chat.getId().equals(chatId)) {
					current = photos.size();
				}
				photos.add(chat);
			}
		}
		// Covers an empty list and a chatId that never matched. In both cases current is 0 and
		// photos[0] does not carry the requested id, so only the requested chat is shown.
		if (photos.size() <= current || !photos.get(current).getId().equals(chatId)) {
			photos.clear();
			current = 0;
			try {
				Chat chat = DBHelper.getInstance(this).getChatDao().queryForId(chatId);
				if (chat != null) {
					photos.add(chat);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (photos.isEmpty()) {
			Toast.makeText(getApplicationContext(), "图片不存在", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// 保存图片从图片缓存中复制，所以要缓存到磁盘
		options = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.imgload_news)
				.cacheInMemory(true).cacheOnDisk(true).build();

		indexView = (TextView) findViewById(R.id.picture_index);
		pager = (ViewPager) findViewById(R.id.picture_pager);
		pager.setAdapter(new PicturePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		// showIndex is also called directly, because selecting page 0 while the pager is already
		// on it raises no page change.
		pager.setCurrentItem(current);
		showIndex(current);
		findViewById(R.id.picture_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.picture_more).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts on the page visible at tap time. Without a URL (only embedded data or
				// nothing), the save screen would have nothing to load.
				Chat chat = photos.get(pager.getCurrentItem());
				String url = pictureUrl(chat);
				if (url == null) {
					Toast.makeText(getApplicationContext(), "图片还没有上传，不能保存或转发", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(DialogPictureActivity.this, DialogSavePicActivity.class);
				intent.putExtra("imgUrl", url);
				intent.putExtra("chatId", chat.getId());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 聊天界面暂停时停了图片加载
		ImageLoader.getInstance().resume();
	}

	private void showIndex(int position) {
		indexView.setText((position + 1) + "/" + photos.size());
	}

	/** 原图地址：本机的图片文件，否则服务器上的原图，再否则缩略图；都没有时为 null */
	private String pictureUrl(Chat chat) {
		ChatPhoto photo = chat.getChatPhoto();
		if (photo == null) {
			return null;
		}
		ChatThumb thumb = photo.getThumb();
		ChatPic pic = photo.getPic();
		// Local files beat remote sources, and at each tier the full picture beats the thumbnail.
		// A recorded path whose file is gone falls through to the server ids.
		if (pic != null && notEmpty(pic.getPath()) && new File(pic.getPath()).exists()) {
			return "file://" + pic.getPath();
		}
		if (thumb != null && notEmpty(thumb.getPath()) && new File(thumb.getPath()).exists()) {
			return "file://" + thumb.getPath();
		}
		if (pic != null && notEmpty(pic.getResId())) {
			return SeuUtil.analyzeFileUrl(pic.getResId(), chat.getId());
		}
		if (pic != null && notEmpty(pic.getSrc())) {
			return pic.getSrc();
		}
		if (thumb != null && notEmpty(thumb.getResId())) {
			return SeuUtil.analyzeThumbUrl(thumb.getResId(), chat.getId());
		}
		return thumb != null && notEmpty(thumb.getSrc()) ? thumb.getSrc() : null;
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}

	class PicturePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets a new ZoomImageView that destroyItem removes again. isViewFromObject
			// compares by identity because the view itself is the page key.
			ZoomImageView view = new ZoomImageView(DialogPictureActivity.this, null);
			Chat chat = photos.get(position);
			String url = pictureUrl(chat);
			ChatPhoto photo = chat.getChatPhoto();
			if (url != null) {
				// 按看图前记下的屏幕大小解码
				ImageSize size = DeviceInfo.screenWidth > 0 && DeviceInfo.displayHeight > 0
						? new ImageSize(DeviceInfo.screenWidth, DeviceInfo.displayHeight) : null;
				// The target size limits decoding to the recorded screen size. A null size leaves
				// sizing to ImageLoader.
				ImageLoader.getInstance().displayImage(url, new ImageViewAware(view), options, size, null, null);
			} else if (photo != null && photo.getPic() != null && notEmpty(photo.getPic().getEmbed())) {
				// Reached only when pictureUrl found nothing. The full picture's Base64 wins over
				// the thumbnail's; with neither, the page stays blank.
				view.setImageBitmap(ImageUtil.base64ToBitmap(photo.getPic().getEmbed(), "", ""));
			} else if (photo != null && photo.getThumb() != null && notEmpty(photo.getThumb().getEmbed())) {
				view.setImageBitmap(ImageUtil.base64ToBitmap(photo.getThumb().getEmbed(), "", ""));
			}
			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
