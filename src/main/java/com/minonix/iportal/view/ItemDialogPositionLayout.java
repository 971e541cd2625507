/*
 * Binds a Chat's ChatPosition: the address text, or else the coordinates, and a map image from the
 * first usable of four sources in the ChatThumb. The image is cleared on every bind before any
 * source is tried, so a reused row never shows an earlier map.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Chat bubble for a location message: the map snapshot over the address.
 */
public class ItemDialogPositionLayout extends LinearLayout {

	private ImageView mapView;
	private TextView addressView;

	public ItemDialogPositionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_item_dialog_position, this, true);
		mapView = (ImageView) findViewById(R.id.view_item_position_map);
		addressView = (TextView) findViewById(R.id.view_item_position_address);
	}

	public void setChatData(Chat chat) {
		ChatPosition position = chat.getChatPosition();
		if (position == null) {
			addressView.setText("");
			mapView.setImageDrawable(null);
			return;
		}
		// Without an address the text is y, then x, joined by a comma; e.g. y 10.5 and x 20.25
		// give '10.5, 20.25'.
		addressView.setText(position.getAddress() != null ? position.getAddress()
				: position.getY() + ", " + position.getX());
		ChatThumb thumb = position.getThumb();
		mapView.setImageDrawable(null);
		if (thumb == null) {
			return;
		}
		// The snapshot comes embedded, as a local file, or from the server.
		if (thumb.getEmbed() != null && thumb.getEmbed().length() > 0) {
			// The order matters: embedded data, then an existing local file, then a server
			// resource id, then a plain source address. Only the first one present is used.
			mapView.setImageBitmap(ImageUtil.base64ToBitmap(thumb.getEmbed(), "", ""));
		} else if (thumb.getPath() != null && new File(thumb.getPath()).exists()) {
			// The path must exist on disk; a stale path falls through to the remote sources.
			mapView.setImageBitmap(ImageUtil.compress(thumb.getPath()));
		} else if (thumb.getResId() != null && thumb.getResId().length() > 0) {
			// The resource id becomes an address through SeuUtil.analyzeThumbUrl together with the
			// chat id; the image loads asynchronously.
			ImageLoader.getInstance().displayImage(SeuUtil.analyzeThumbUrl(thumb.getResId(), chat.getId()), mapView);
		} else if (thumb.getSrc() != null && thumb.getSrc().length() > 0) {
			ImageLoader.getInstance().displayImage(thumb.getSrc(), mapView);
		}
	}
}
