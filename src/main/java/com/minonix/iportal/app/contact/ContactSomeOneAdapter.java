/*
 * Binds a person's contact detail rows to a list. Each item shows a name and content, and its type
 * decides what a tap does. "联系方式" rows with content show a formatted number and open
 * CallMsgPopupWindow, offering a call or a call with a text message. "邮箱" rows open an email
 * chooser. Every other row hides its arrow and ignores taps. Row views are reused through a
 * ViewHolder cached in each view's tag.
 */
package com.minonix.iportal.app.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuUtil;

import java.util.List;
import java.util.regex.Pattern;

public class ContactSomeOneAdapter extends BaseAdapter{

	private List<ContactSomeOneItem> list;
	private Context ctx;
	private LayoutInflater inflater;

	public ContactSomeOneAdapter(Context ctx,List<ContactSomeOneItem> list) {
		this.ctx = ctx;
		this.list = list;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids are stable only while the list order is.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactSomeOneItem item = (ContactSomeOneItem)getItem(position);
		View view = convertView;
		ViewHolder viewHolder = null;
		if(view == null) {
			view = inflater.inflate(R.layout.item_contact_someone, null);
			viewHolder = new ViewHolder();
			viewHolder.contactlayout = (LinearLayout)view.findViewById(R.id.contactdetail_layout);
			viewHolder.contactName = (TextView)view.findViewById(R.id.contact_name);
			viewHolder.contactContent = (TextView)view.findViewById(R.id.contact_content);
			viewHolder.msgView = (ImageView)view.findViewById(R.id.contact_msg_fun);
			viewHolder.callView = (ImageView)view.findViewById(R.id.contact_call_fun);
			viewHolder.emailView = (ImageView)view.findViewById(R.id.contact_email_fun);
			viewHolder.arrowView = (ImageView)view.findViewById(R.id.cotact_someone_arrow_view);
			// Sizes the name label to about four characters. For example, a text size of 30.6
			// gives (int)31.6 = 31, times 4, which is 124 pixels.
			viewHolder.contactName.setLayoutParams(new LinearLayout.LayoutParams((int)(viewHolder.contactName.getTextSize()+1)*4,LinearLayout.LayoutParams.WRAP_CONTENT));
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)view.getTag();
		}
		viewHolder.contactName.setText(item.getName());
		//不可点，隐藏功能图标
		viewHolder.contactContent.setText(item.getContent());
		// Hidden on every bind because a reused view may come from any row.
		viewHolder.callView.setVisibility(View.GONE);
		viewHolder.msgView.setVisibility(View.GONE);
		viewHolder.emailView.setVisibility(View.GONE);
		//电话和短信
		if(item.getType().equals("联系方式") && item.getContent() != null && !"".equals(item.getContent())){
			
			
			// Formatting is for display only. The click handler reads the raw content.
			String phoneNum = SeuUtil.getMobileStyle(item.getContent());
			viewHolder.contactContent.setText(phoneNum);

			viewHolder.arrowView.setVisibility(View.VISIBLE);
			viewHolder.contactlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String phoneNum = item.getContent();
					Intent intent = new Intent(ctx,CallMsgPopupWindow.class);
					// Taps do nothing on tablets.
					if(SeuUtil.isTablet(ctx))
					{
						return;
					}
					//判断是否包含多个电话号码
					if(phoneNum != null && !"".equals(phoneNum.trim())){
						boolean isManyNumber = false;
						// Splits on an ASCII comma, a pipe or a full-width comma. For example,
						// "123,456" gives two parts, so isManyNumber is true.
						Pattern p = Pattern.compile("(\\,)|(\\|)|(\\，)");
						String strArray[] = p.split(phoneNum);
						if(strArray.length > 1){
							isManyNumber = true;
						}
						intent.putExtra("isManyNumber", isManyNumber);
						// true表示需要显示短信按钮
						boolean flag = false ;
						String type = item.getName();
						if(item.isExtra() ){
							if(type !=null && type.equals("手机")){
								flag = true;
							}
						}else{
							if("mobilePhone".equalsIgnoreCase(item.getId())){
								flag = true;
							}
						}
						if(flag){
							intent.putExtra("type", "callMsg");
							intent.putExtra("phoneNum", phoneNum.trim());
							ctx.startActivity(intent);
						}else{
							intent.putExtra("type", "call");
							intent.putExtra("phoneNum", phoneNum.trim());
							ctx.startActivity(intent);
						}
					}
				}
			});
		}

		//邮箱
		else if(item.getType().equals("邮箱") && item.getContent() != null && !"".equals(item.getContent())){
			viewHolder.arrowView.setVisibility(View.VISIBLE);
			viewHolder.contactlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The trimmed address becomes a mailto URI. If no app can handle it, a toast
					// is shown instead of the chooser.
					Uri uri = Uri.parse("mailto:" + item.getContent().trim());
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

					if (intent.resolveActivity(ctx.getPackageManager()) != null) {
						ctx.startActivity(Intent.createChooser(intent, "Choose Email Client"));
					} else {
						Toast.makeText(ctx, "请先安装邮件客户端", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		else{
			//不可点,隐藏箭头标示
			viewHolder.arrowView.setVisibility(View.GONE);
			// Sets an empty listener to replace any handler left by the row this view showed
			// before.
			viewHolder.contactlayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {



				}
			});
		}

		return view;
	}

	private class ViewHolder {
		LinearLayout contactlayout;
		TextView contactName;
		TextView contactContent;
		ImageView msgView;
		ImageView callView;
		ImageView emailView;
		ImageView arrowView;
	}

}
