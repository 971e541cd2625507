/*
 * Binds a list of ContactSomeOneItem entries to rows of a user detail screen. getView reuses
 * inflated rows through a ViewHolder stored as the view tag, fills the name and content, picks a
 * visibility label and icon from the item's permission list, then sets what a tap does: nothing
 * for editable items, a call or call-and-message popup for non-empty entries of type 联系方式, an
 * email chooser for non-empty entries of type 邮箱, and a do-nothing listener for the rest. Types
 * are matched against these exact literals, so the values set on ContactSomeOneItem must match
 * them character for character.
 */
package com.minonix.iportal.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.CallMsgPopupWindow;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.util.SeuUtil;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class UsreDetailAdapter extends BaseAdapter {

	private Context ctx;
	private ArrayList<ContactSomeOneItem> list;
	private LayoutInflater inflater;
	public UsreDetailAdapter(Context context,
			ArrayList<ContactSomeOneItem> list) {
		this.ctx = context;
		this.list = list;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {

		// Backed directly by the list passed in; later changes to that list show only after the
		// adapter is told to refresh.
		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Uses the position as the id, so ids are not stable across list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactSomeOneItem item = (ContactSomeOneItem) getItem(position);
		View view;
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, which the SuppressLint above covers.
			view =  inflater.inflate(R.layout.item_my_userdetail_phone, null);
			holder = new ViewHolder();
			holder.contentView = (TextView) view.findViewById(R.id.phone_content_text);
			holder.nameView = (TextView)view.findViewById(R.id.phone_name_text);
			holder.iconView = (ImageView)view.findViewById(R.id.phone_edit_icon_img);
			holder.arrowView = (ImageView)view.findViewById(R.id.cotact_arrow);
			holder.shareView = (TextView)view.findViewById(R.id.phone_share_text);
			// Fixes the name column to about four characters: text size plus one is truncated to
			// int before multiplying, so a 14.5 px size gives (int)15.5 = 15, times 4 = 60 px. Set
			// only on first inflation and kept by recycled rows.
			holder.nameView.setLayoutParams(new LinearLayout.LayoutParams((int)(holder.nameView.getTextSize() + 1) * 4, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				view = convertView;
			// Recycled rows reuse the holder saved by setTag at the end of an earlier getView
			// call.
			holder = (ViewHolder) view.getTag();
		}
		holder.contentView.setText(item.getContent());
		holder.nameView.setText(item.getName());
		// No permissions, or only an entry with id "p", gives the closed label and icon; only "a"
		// gives the open label and hides the icon; any other list, such as two entries, gives the
		// partial label with the some-open icon.
		if (item.getPermission() == null || item.getPermission().size() == 0) {
			holder.shareView.setText("(不公开)");
			holder.iconView.setImageResource(R.drawable.limit_totally_close);
		} else if (item.getPermission().size() == 1 && "p".equals(((AttributesItem) item.getPermission().get(0)).getId())) {
			holder.shareView.setText("(不公开)");
			holder.iconView.setImageResource(R.drawable.limit_totally_close);
		} else if (item.getPermission().size() == 1	&& "a".equals(((AttributesItem) item.getPermission().get(0)).getId())) {
			holder.shareView.setText("(公开)");
			holder.iconView.setVisibility(View.INVISIBLE);
		} else {
			holder.iconView.setImageResource(R.drawable.limit_some_open);
			holder.shareView.setText("(半公开)");
		}
		// For non-empty contact-type entries the displayed text is replaced by
		// SeuUtil.getMobileStyle's formatting; the raw content is still what gets dialled below.
		if(item.getType().equals("联系方式")&&null != item.getContent()&&!"".equals(item.getContent())){
			String content = SeuUtil.getMobileStyle(item.getContent());
			holder.contentView.setText(content);
		}
		
		if(item.isCanEdit()){
			holder.arrowView.setVisibility(View.VISIBLE);	
			// setOnClickListener marks a view clickable even when given null, so
			// setClickable(false) must follow it to leave editable rows non-clickable and drop any
			// listener left on a recycled row.
			view.setOnClickListener(null);
			view.setClickable(false);
		}else if(item.getType().equals("联系方式")&&null != item.getContent()&&!"".equals(item.getContent())){
			
			holder.arrowView.setVisibility(View.VISIBLE);
			
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					final String phoneNum = item.getContent();
					Intent intent = new Intent(ctx, CallMsgPopupWindow.class);
					// On tablets the intent is built but never started, so taps do nothing.
					if(!SeuUtil.isTablet(ctx)){
						if(phoneNum == null || "".equals(phoneNum.trim())){
							return;
						}
						String type = item.getName();
						boolean isManyNumber = false;
						// Splits on ASCII comma, vertical bar or full-width comma; "123,456"
						// yields two parts, so isManyNumber is true and the popup still receives
						// the whole trimmed string.
						Pattern pattern = Pattern.compile("(\\,)|(\\|)|(\\，)");
						String []tmp = pattern.split(phoneNum);
						if(tmp.length > 1){
							isManyNumber = true;
						}
						intent.putExtra("isManyNumber", isManyNumber);
						boolean isMobile;
						// Extra items count as mobile only when their name is the literal 手机,
						// other items only when their id equals "mobilePhone" ignoring case;
						// mobile numbers get type "callMsg", the rest "call".
						if (item.isExtra()) {
							if(null != type  && type.equals("手机")){
								isMobile = true;
							}else{
								isMobile = false;
							}
						} else {
							isMobile = "mobilePhone".equalsIgnoreCase(item.getId());
						}
						if (isMobile) {
							intent.putExtra("type", "callMsg");
							intent.putExtra("phoneNum", phoneNum.trim());
							ctx.startActivity(intent);
						}else {
							intent.putExtra("type", "call");
							intent.putExtra("phoneNum", phoneNum.trim());
							ctx.startActivity(intent);
						}
					}
				}
			});
		}else if(item.getType().equals("邮箱")&&null != item.getContent()&&!"".equals(item.getContent())){
			
				holder.arrowView.setVisibility(View.VISIBLE);
				
				view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Uri uri = Uri.parse("mailto:" + item.getContent().trim());
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    // Starting ACTION_SENDTO with no matching app would throw
                    // ActivityNotFoundException, so a toast is shown instead.
                    if(intent.resolveActivity(ctx.getPackageManager()) != null){
                    	ctx.startActivity(Intent.createChooser(intent, "Choose Email Client"));
                    }else{
						Toast.makeText(ctx, "请先安装邮件客户端", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}else{
			holder.arrowView.setVisibility(View.INVISIBLE);
			// The empty listener still makes the row clickable, so taps are consumed without
			// effect and no listener from a recycled row survives.
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
				}
			});
		}
		
		// Re-set on every call, recycled views included, so the holder stays attached to the row.
		view.setTag(holder);
		return view;
	}
	
	/**
	 * Caches the five child views found once per inflated row so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView contentView;
		TextView nameView;
		ImageView iconView;
		ImageView arrowView;
		TextView shareView;
	}

}
