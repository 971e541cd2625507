/*
 * Holds a chat photo's title, thumbnail and full-picture descriptors, and renders them into an
 * ImageView. showImage first sizes the view to the thumbnail's dimensions. It then tries sources
 * in a fixed order: the thumbnail's embedded Base64, resource id, src URL and local path, and
 * after those the picture's embed, resource id and src. The picture is used only when the
 * thumbnail is absent or has none of these. The first non-empty source is used, and later ones are
 * not tried even if that load fails.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

public class ChatPhoto {
	private String title;
	private ChatThumb thumb;
	private ChatPic pic;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	public ChatPic getPic() {
		return pic;
	}

	public void setPic(ChatPic pic) {
		this.pic = pic;
	}

	/**
	 * <pre>
	 * 显示缩略图，缺少缩略图时显示原图
	 * </pre>
	 */
	public void showImage(ImageView imageView, Context context,
			DisplayImageOptions photoOptions, String msgId) {
		ChatThumb thumb = getThumb();
		if (thumb != null) {
			int height = getThumb().getHeight();// 得到缩略图原始高度
			int width = getThumb().getWidth();// 得到缩略图原始宽度
			// The size is applied only when the thumbnail height is non-zero, and the width is
			// copied as it is. The view must already have layout params.
			if (height != 0) {
				ViewGroup.LayoutParams param = imageView.getLayoutParams();
				param.height = height;
				param.width = width;
				imageView.setLayoutParams(param);
			}
		}
			// Every thumbnail read is guarded, so a null thumb passes straight through to the
			// picture branch.
			String embed = thumb != null ? getThumb().getEmbed() : null;// 判断是否具有图片内置内容
			if (embed != null && !embed.equals("")) {
				// 存在Base64内置内容
				imageView.setImageBitmap(ImageUtil.base64ToBitmap(embed, "", ""));
			} else {
				String resId = thumb != null ? getThumb().getResId() : null;
				if (resId != null && !resId.equals("")) {
					// Resource ids become URLs through SeuUtil together with the message id;
					// thumbnail ids use analyzeThumbUrl, while picture ids below use
					// analyzeFileUrl.
					String iconUrl = SeuUtil.analyzeThumbUrl(resId, msgId);
					ImageLoader.getInstance().displayImage(iconUrl, imageView,
							photoOptions, null);
				} else {
					String src = thumb != null ? getThumb().getSrc() : null;
					if (src != null && !src.equals("")) {
						ImageLoader.getInstance().displayImage(src, imageView,
								photoOptions, null);
					} else {
						String path = thumb != null ? getThumb().getPath() : null;
						if (path != null && path.length() > 0) {
							if (path.startsWith("/sdcard")) {
								File file = new File(path);
								if (!file.exists()) {
									return;
								} else {
									path = "file:///" + path;
								}
							}
							ImageLoader.getInstance().displayImage(path,
									imageView, photoOptions, null);
						} else {
							// Reached only when the thumbnail gives no source; if the picture has
							// none either, nothing is displayed.
							if (getPic() != null) {
								// 内置图片 传输Base64字符串
								String picEmbed = getPic().getEmbed();
								if (picEmbed != null && !picEmbed.equals("")) {
									// 存在Base64内置内容
									imageView.setImageBitmap(ImageUtil
											.base64ToBitmap(picEmbed, "", ""));
								} else {
									String picResId = getPic().getResId();
									if (picResId != null && !picResId.equals("")) {
										String iconUrl = SeuUtil
												.analyzeFileUrl(picResId, msgId);
										ImageLoader.getInstance().displayImage(
												iconUrl, imageView, photoOptions,
												null);
									} else {
										String picSrc = getPic().getSrc();
										if (picSrc != null && !picSrc.equals("")) {
											// 图片加载
											ImageLoader.getInstance()
													.displayImage(picSrc,
															imageView,
															photoOptions, null);
										}
									}
								}
							}
						}
					}
				}
			}
	}
}
