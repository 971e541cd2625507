/*
 * Backs a contact list that mixes department rows and person rows, picking a layout per row by
 * whether the item is a department. Person rows show a message button when
 * ContactActivity.fromType is 0. Otherwise they show add or added markers, chosen by looking for
 * the item's id in the JSON array text held in idsNames. Tapping add posts the contact to the
 * favourites URL. On result "1" the returned array is persisted, replaces idsNames through setIds,
 * and notifyDataSetChanged redraws the rows so the marker flips to added.
 */
package com.minonix.iportal.app.contact;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactAdapter extends BaseAdapter{
	/**
	 * Id of the current user; a row with this id hides its message button, and the id becomes the
	 * sender address when opening a chat.
	 */
	private long myId=0 ; 
	private List<ContactItem> _list;
	private Context ctx;
	private LayoutInflater mInflater;
	/**
	 * JSON array text whose objects carry an "id" key; when it is null or empty, no contact counts
	 * as added.
	 */
	private String idsNames;
	public ContactAdapter(Context context, List<ContactItem> list, String idsnames,long myId) {
		ctx = context;
		_list = list;
		mInflater = LayoutInflater.from(ctx);
		this.idsNames = idsnames;
		this.myId = myId;
	}
	
	/**
	 * 添加到服务器常用联系人
	 * @param item
	 */
	private void addGeneralContactToNet(final ContactItem item){
		// Sends act=add with the contact's id, and the response's data array is then taken as the
		// whole favourites list, replacing idsNames rather than being appended to it.
		RequestParams params = new RequestParams();
		params.put("act","add");
		params.put("userId", item.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FavoriteContacts_URL,params,new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Redraws so rows reflect idsNames, which a failed request leaves unchanged.
				notifyDataSetChanged();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				if (response != null){
					String info = "";
					try {
						if (response.getString("result").equals("1")){
							JSONArray idsNamesarray =  response.getJSONArray("data");
							// Persisted under "general_contact" so the list outlives this adapter,
							// then applied to the adapter's own copy below.
							PreferenceUtil.getInstance(ctx).savePersistUser("general_contact", idsNamesarray.toString());		
							info = "添加成功";
							setIds(idsNamesarray.toString());
							notifyDataSetChanged();
							Toast.makeText(ctx, info, 0).show();
							
						}else{
							info = response.getString("reason");
							// A result other than "1" only logs the reason; no toast is shown and
							// the rows keep their state.
							SeuLogUtil.error(toString(),info);
						}
					} catch (JSONException e){
						info =  "解析json数据失败";
						SeuLogUtil.error(toString(),info);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

		});
	}

	@Override
	public int getCount() {
		return _list.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 1 for departments and 0 for people, within the two types of getViewTypeCount.
		// Recycled views therefore come back only for rows of the same layout, which keeps the
		// getTag cast to Holder valid.
		return ((ContactItem) _list.get(position)).isDept() ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return _list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ContactItem item = (ContactItem) getItem(position);
		View rootView = null;
		if (!item.isDept()) {
			Holder holder;
			if (convertView != null) {
				rootView = convertView;
				holder = (Holder) rootView.getTag();
			} else {
				holder = new Holder();
				rootView = mInflater.inflate(R.layout.item_app_user_conncat, parent, false);
				holder.headView = (ImageView) rootView.findViewById(R.id.img_user_conncat);
				holder.titleView = (TextView) rootView.findViewById(R.id.txt_user_conncat);
				holder.addView = (TextView) rootView.findViewById(R.id.txt_user_conncat_add);
				holder.addedView = (TextView) rootView.findViewById(R.id.txt_user_conncat_added);
				holder.msgView = (ImageView) rootView.findViewById(R.id.item_contact_msg);
			}
			if(item != null){
				ShowHeadUtil.getInstance(ctx).showContactListHead(item.convert2User(), holder.headView);
			}
			holder.titleView.setText(item.getName());

			// Mode 0 offers chat; any other value offers add-to-favourites instead.
			if(ContactActivity.fromType == 0){
				holder.addView.setVisibility(View.GONE);
				holder.addedView.setVisibility(View.GONE);
				holder.msgView.setVisibility(View.VISIBLE);
				// INVISIBLE rather than GONE keeps the row's spacing on the user's own entry.
				if (myId==item.getId()){
					holder.msgView.setVisibility(View.INVISIBLE);
				}else{
					holder.msgView.setVisibility(View.VISIBLE);

				holder.msgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx,DialogPersonActivity.class);
						// Both ids are wrapped as Address values of kind "u" and passed as
						// strings.
						intent.putExtra("userId",new Address("u",myId+"").toString()); 
						intent.putExtra("targetId",new Address("u",item.getId()+"").toString());
						intent.putExtra("targetName",item.getName());
						ctx.startActivity(intent);
					}
				});
				}
			
			}else{
				holder.msgView.setVisibility(View.GONE);
				
				// Without a favourites list, every row offers add.
				if (idsNames == null || idsNames.length() == 0){
					holder.addView.setVisibility(View.VISIBLE);
					holder.addView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addGeneralContactToNet(item);
						}
					});
					holder.addedView.setVisibility(View.GONE);
				}else{
					boolean isAddedTag = false;
					try {
						// Linear scan on each bind. With idsNames [{"id":"12"}] and item id 12,
						// the trimmed "12" parses to 12, the loop breaks, and the row shows added.
						// If the JSON cannot be parsed, the trace is printed, isAddedTag stays
						// false, and add is shown.
						JSONArray idsNamesArray = new JSONArray(idsNames);
						for (int i = 0; i < idsNamesArray.length(); i++) {
							JSONObject obj = idsNamesArray.getJSONObject(i);
							if (obj.get("id") != null) {
								if (Long.parseLong(obj.get("id").toString().trim()) == item.getId()) {
									isAddedTag = true;
									break;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (isAddedTag){
						holder.addView.setVisibility(View.GONE);
						holder.addedView.setVisibility(View.VISIBLE);
					}else {
						holder.addView.setVisibility(View.VISIBLE);
						holder.addedView.setVisibility(View.GONE);
						holder.addView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								addGeneralContactToNet(item);
							}
						});
					}
				}
				
				// In add mode the own row is found through the logged-in id from SeuMobileUtil,
				// not through the constructor's myId.
				long myId = SeuMobileUtil.getLoginUserId(ctx);
				//隐藏自己
				if(myId==item.getId()){
					holder.addView.setVisibility(View.GONE);
					holder.addedView.setVisibility(View.GONE);
				}
			}
			
			// These global switches run after the mode logic, so a value of 0 hides the message
			// button in every mode.
			if((Urls.IndexBarType == 0)){
				holder.msgView.setVisibility(View.GONE);
			}
			if((Urls.NeedMsg == 0)){
				holder.msgView.setVisibility(View.GONE);
			}
			
			
			// The holder is tagged on each bind so a recycled view brings its looked-up children
			// with it.
			rootView.setTag(holder);
		} else {
			Holder holder;
			if (convertView != null) {
				rootView = convertView;
				holder = (Holder) rootView.getTag();
			} else {
				holder = new Holder();
				// Department rows hold only a title.
				rootView = mInflater.inflate(R.layout.item_app_department_conncat, parent, false);
				holder.titleView = (TextView) rootView.findViewById(R.id.txt_dept_conncat);
			}
			holder.titleView.setText(item.getName());
			rootView.setTag(holder);
		}
		return rootView;
	}
	

	/**
	 * Current favourites JSON text, updated after each successful add.
	 */
	public String getIds() {
		return idsNames;
	}

	public void setIds(String ids) {
		this.idsNames = ids;
	}

}
