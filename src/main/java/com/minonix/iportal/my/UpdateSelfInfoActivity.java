/*
 * Lets the logged-in user add, edit or delete one of their own contact entries of kind "phone",
 * "mail" or "im". The kind comes from the "type" intent extra, and an existing entry may come as a
 * serialized ContactSomeOneItem under "contactsome". onCreate reads the intent, builds the views
 * and action bar, and, when a kind is given, fetches the allowed types and share options from the
 * server, caching them as JSON in user preferences. Type and share choices come back through
 * onActivityResult and are written into item; saving validates the text with checkChangeShake and
 * then posts item through updataDataToNet. Leaving compares item against the snapshot taken in
 * initData and asks whether to save.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.SeuActionBarView.ActionBarBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSelfInfoActivity extends BaseActivity {
	/**
	 * Preference key holding the selectable type list as a JSON array whose elements have "name"
	 * and "allowDel".
	 */
	private final static String types_other_attributes = "types_other_attributes";
	/**
	 * Preference key holding the share options as a JSON array of "key"/"name" objects, whose
	 * first element is always the locally added "p" option.
	 */
	private final static String shares_other_attributes = "shares_other_attributes";
	/**
	 * Null when the intent has no "type" extra; then no server fetch runs, and submit only shows
	 * the network toast.
	 */
	private String fromType;
	/**
	 * Null while adding until getTypesSharesFromNet builds one from the first returned type; the
	 * pickers, submit and exitActivity all check it before use.
	 */
	private ContactSomeOneItem item;
	private long userId;
	private TextView contactTypeTextView, contactTypeContentTextView;
	private EditText contactContentEditText;
	private TextView sharecontentTextView, deleteContactTextView;
	private LinearLayout typeLayout, shareLayout;
	private ImageView typeArrowView, shareArrowView, shareIconView;
	/**
	 * Cached type JSON read back from preferences; the type picker opens only when this is not the
	 * empty string.
	 */
	String typesSharedPreferences;
	private boolean clickable =true;
	/**
	 * oldContent, oldName and oldShare snapshot the entry in initData; exitActivity compares the
	 * current field text, type label and permission list against them to decide whether to prompt.
	 */
	private String oldContent = "";
	private String oldName = "";
	private List<AttributesItem> oldShare = new ArrayList<AttributesItem>();
	/**
	 * initData must run first because initView and initActionBar branch on fromType and item. The
	 * fetch runs last because its callbacks write into views that initView creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initData();
		initView(savedInstanceState);
		if(fromType != null){	
			getTypesSharesFromNet();
		}
	}

	/**
	 * Binds the views and listeners, sets kind-specific labels, then fills content, type name and
	 * share level from item; a visible arrow marks a picker that can be opened.
	 */
	private void initView(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_selfinfo);
		contactTypeTextView = (TextView) findViewById(R.id.contact_type_textview);
		deleteContactTextView = (TextView) findViewById(R.id.delete_textview);
		deleteContactTextView.setOnClickListener(deleteContactListener);

		typeLayout = (LinearLayout) findViewById(R.id.updateselfino_type_layout);
		typeLayout.setOnClickListener(selectTypeListener);
		shareLayout = (LinearLayout) findViewById(R.id.updateselfino_share_layout);
		shareLayout.setOnClickListener(selectShareListener);

		contactTypeContentTextView = (TextView) findViewById(R.id.phone_type_content_textview);
		sharecontentTextView = (TextView) findViewById(R.id.share_content_textview);

		contactContentEditText = (EditText) findViewById(R.id.contact_content_edittext);
		contactContentEditText.setOnClickListener(tipListener);

		typeArrowView = (ImageView) findViewById(R.id.updatecotact_arrow_view);
		shareArrowView = (ImageView) findViewById(R.id.share_arrow_view);
		shareIconView = (ImageView) findViewById(R.id.share_icon_view);

		initActionBar();
		
		// Any other kind value leaves the layout's default labels and hint.
		if (fromType != null) {
			if ("phone".equals(fromType)) {
				contactTypeTextView.setText("电话");
				deleteContactTextView.setText("删除电话");
				contactContentEditText.setHint("请输入您的电话");
			} else if ("mail".equals(fromType)) {
				contactTypeTextView.setText("邮箱");
				deleteContactTextView.setText("删除邮箱");
				contactContentEditText.setHint("请输入您的邮箱");
			} else if ("im".equals(fromType)) {
				contactTypeTextView.setText("其它");
				deleteContactTextView.setText("删除其它联系方式");
				contactContentEditText.setHint("请输入其它联系方式");
			}
		}

		if (item != null) {
			
			// Entries flagged extra may change both type and share. Other entries always lock the
			// type, and unlock share and content only by their own flags.
			if (item.isExtra()){
				typeArrowView.setVisibility(View.VISIBLE);
				shareArrowView.setVisibility(View.VISIBLE);
			}else{
				if(!item.isCanUpdateShare()){
					
					shareArrowView.setVisibility(View.INVISIBLE);
				}else{
					shareArrowView.setVisibility(View.VISIBLE);
				}
				
				// A non-focusable field cannot be edited, but it still takes clicks, which
				// tipListener uses to explain why the content is locked.
				if(!item.isCanUpdateContent()){
					contactContentEditText.setFocusable(false);
					contactContentEditText.setFocusableInTouchMode(false);
				}else{ 
					
					contactContentEditText.setEnabled(true);
				}
				typeArrowView.setVisibility(View.INVISIBLE);
			}
			if(item.getContent() != null){
				contactContentEditText.setText(item.getContent());
				if(item.getContent() != null )
				contactContentEditText.setSelection(item.getContent().length());
			}
			if(item.getName() != null ){
				contactTypeContentTextView.setText(item.getName());
			}
			
			// Exactly one permission with id "p" shows not public, and exactly one with id "a"
			// shows fully public. Any other list falls to partly public; for example, [a, b] shows
			// partly public.
			String content = "半公开";
			if (item.getPermission().size() == 1
					&& "p".equals(item.getPermission().get(0).getId()) ) {
				shareIconView.setImageResource(R.drawable.limit_totally_close);
				content = "不公开";

			} else if (item.getPermission().size() == 1
					&& "a".equals(item.getPermission().get(0).getId())) {
				shareIconView.setImageResource(R.drawable.limit_totally_open);
				content = "完全公开";

			} else {
				shareIconView.setImageResource(R.drawable.limit_some_open);

			}
			sharecontentTextView.setText(content);
		} else {
			// Without an entry the screen starts as not public, with both pickers marked open.
			shareIconView.setImageResource(R.drawable.limit_totally_close);
			sharecontentTextView.setText("不公开");
			typeArrowView.setVisibility(View.VISIBLE);
			shareArrowView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the permission elements into oldShare, a separate list, so replacing item's list in
	 * onActivityResult leaves the snapshot intact.
	 */
	private void initData() {
		Intent data = getIntent();
		fromType = data.getStringExtra("type");
		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		if(data.getSerializableExtra("contactsome") != null){
			item = (ContactSomeOneItem) data.getSerializableExtra("contactsome");
			oldContent = item.getContent();
			oldName = item.getName();
			oldShare.addAll(item.getPermission());
		}
	}

	/**
	 * The title depends on the kind and on whether an entry is being added (item null) or edited.
	 * The right-hand save button calls submit through rightListener.
	 */
	private void initActionBar() {
		ActionBarBuilder builder = new ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		if (fromType != null) {
			if ("phone".equals(fromType)) {
				if(item ==null){
					builder.centerTextViewOptions("添加联系电话",0);
				}else{
					builder.centerTextViewOptions("修改联系电话",0);
				}
			} else if ("mail".equals(fromType)) {
				if(item ==null){
					builder.centerTextViewOptions("添加邮箱",0);
				}else{
					builder.centerTextViewOptions("修改邮箱",0);
				}
			} else if ("im".equals(fromType)) {
				if(item ==null){
					builder.centerTextViewOptions("添加其他联系方式",0);
				}else{
					builder.centerTextViewOptions("修改其他联系方式",0);
				}
			}
		}

		// The delete link is hidden when adding. For entries not flagged extra it is shown greyed
		// out and disabled; only extra entries can be deleted.
		if(item == null){
			deleteContactTextView.setVisibility(View.GONE);
		}else if(!item.isExtra()){
			deleteContactTextView.setVisibility(View.VISIBLE);
			deleteContactTextView.setTextColor(getResources()
					.getColor(R.color.fun_window_pressed));
			deleteContactTextView.setEnabled(false);
		}else{
			deleteContactTextView.setVisibility(View.VISIBLE);
			deleteContactTextView.setEnabled(true);
		}

		builder.rightViewOptions(0, rightListener);
		builder.rightTextViewOptions("保存",0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/**
	 * The keyboard is hidden before submit so that any toast or shake from validation is not
	 * covered by it.
	 */
	private OnClickListener rightListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			SoftInputUtil.hideSoftInput(view);
			submit();
		}
	};
	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			SoftInputUtil.hideSoftInput(view);
			exitActivity();
		}
	};
	
	private boolean isDataChange = false;
	
	/**
	 * checkChangeShake returns true when the input is invalid, after it has already shaken the
	 * field and shown a toast, so the upload runs only on false.
	 */
	private void submit(){
		if(!checkChangeShake()){
			if(item != null && fromType != null){
				// clickable is cleared before the request and set back when the upload fails, so
				// only one upload runs at a time.
				if(clickable){
					clickable = false;
					updataDataToNet();
				}
				
			}else{
				// Reached when either item or fromType is null, for example when the type fetch
				// failed while adding.
				Toast.makeText(this, "请检查您的网络", Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
    public void onBackPressed(){
		exitActivity();
	}

	/**
	 * When adding (item null), the screen closes without asking. Otherwise a change in the text,
	 * the type label or the permission list sets isDataChange and triggers the save prompt.
	 */
	private void exitActivity(){
		if(item == null){
			finish();
		}else{
			String newContent = contactContentEditText.getText().toString();
			if(!oldContent.equals(newContent)){
				isDataChange = true;
			}
			String newName = contactTypeContentTextView.getText().toString();
			// An empty starting name is never counted as a change.
			if(oldName.length() > 0 && !oldName.equals(newName)){
				isDataChange = true;
			}
			List<AttributesItem> newShare =item.getPermission() ;
			if(newShare == null){
				newShare = new ArrayList<AttributesItem>();
			}
			// Lists of equal size differ when any old element is missing from the new list, as
			// decided by AttributesItem.equals. For example, old [a] and new [b] have the same
			// size, but a is not in the new list, so this counts as a change.
			if(oldShare.size() == newShare.size()){
				for(AttributesItem obj :oldShare){ 
					if(!newShare.contains(obj)){
						isDataChange = true;
						break;
					}
				}
			}else{
				isDataChange = true;
			}
			
			// The dialog cannot be dismissed by back or by an outside touch. On confirm, submit
			// finishes the screen only after a successful upload; if validation fails, the dialog
			// closes and the screen stays open showing the error.
			if(isDataChange){
				final AlertDialog dialog = new AlertDialog.Builder(this)
						.create();
				dialog.setTitle("提示");
				dialog.setMessage("您有数据修改，是否保存？");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submit();
					}
				});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}else{
				finish();
			}
		}
	}
	/**
	 * Opens the type picker with request code 3040, only for extra entries once a kind is set and
	 * the cached type list is not the empty string. The current name and permissions go with it.
	 */
	private android.view.View.OnClickListener selectTypeListener = new OnClickListener() {

		@Override  
		public void onClick(View view) {
			Intent intent = new Intent(getApplicationContext(),
					SelectAttributesActivity.class);
			if(item != null ){
				if (item.isExtra() && 
						!"".equals(typesSharedPreferences) && fromType != null) {
					intent.putExtra("typeSelect", item.getName());
					intent.putExtra("shares", (Serializable) item.getPermission());
					startActivityForResult(intent, 3040);
				} 
			}
		}
	};
	
	
	private android.view.View.OnClickListener selectShareListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(getApplicationContext(),
					SelectAttributesActivity.class);
			if (item != null && fromType != null) {
				// The share picker opens for extra entries, or for built-in entries whose share
				// setting may be changed; only an extra entry's type can be picked there too.
				// Request code 3042 is matched in onActivityResult.
				if(item.isExtra() || item.isCanUpdateShare()){
					intent.putExtra("shares", (Serializable) item.getPermission());
					intent.putExtra("isExtra", item.isExtra());
					intent.putExtra("typeSelect", item.getName());
					startActivityForResult(intent, 3042);
				}
			}

		}
	};


	/**
	 * The link is hidden when item is null and disabled for entries not flagged extra, so item is
	 * set here and the check below repeats that rule.
	 */
	private OnClickListener deleteContactListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (item.isExtra() && fromType !=null) {
				final AlertDialog dialog = new AlertDialog.Builder(UpdateSelfInfoActivity.this)
						.create();
				dialog.setTitle("提示");
				dialog.setMessage("确认删除吗，确认继续？");
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								deleteContactNet();
							}
						});
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								dialog.dismiss();
							}
						});
				dialog.show();

			}
		}
	};

	/**
	 * Shows the entry's own explanation when its content is locked and that explanation is neither
	 * null nor empty.
	 */
	private OnClickListener tipListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(item != null ){
				if(!item.isCanUpdateContent() && item.getCannotUpdateContentTip() != null
						&& !"".equalsIgnoreCase(item.getCannotUpdateContentTip())){
					final AlertDialog dialog = new AlertDialog.Builder(UpdateSelfInfoActivity.this)
							.create();
					dialog.setTitle("提示");
					dialog.setMessage(item.getCannotUpdateContentTip());
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									dialog.dismiss();
								}
							});

					dialog.show();
				}
			}
		}
	};



	/**
	 * Results other than RESULT_OK are ignored. Both pickers are opened only with a non-null item,
	 * so item can be written to here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			// SelectAttributesActivity returns the type (extra entries only) and the shares together.
			if (requestCode == 3040 || requestCode == 3042) {
				// An empty returned type keeps the current name.
				if (data != null && data.getStringExtra("type") != null && !"".equals(data.getStringExtra("type"))) {
					contactTypeContentTextView.setText(data.getStringExtra("type"));
					item.setName(data.getStringExtra("type"));
				} 
				if (data != null && data.getSerializableExtra("previliegeList") != null) {
					@SuppressWarnings("unchecked")
					List<AttributesItem> shares = (List<AttributesItem>) data
					.getSerializableExtra("previliegeList");
					// Each branch replaces item's permission list with the returned one; an empty
					// list shows as not public.
					String content = "半公开";

					// The same three-way mapping as initView, where the picker leaves "p" out of
					// its list. Keep the two in step, because exitActivity compares the
					// permission list stored here against oldShare.
					if (shares.isEmpty() || shares.size() == 1
							&& "p".equals(shares.get(0)
									.getId())) {
						shareIconView
						.setImageResource(R.drawable.limit_totally_close);
						content = "不公开";
						item.setPermission(shares);

					} else if (shares.size() == 1
							&& "a".equals(shares.get(0)
									.getId())) {
						shareIconView
						.setImageResource(R.drawable.limit_totally_open);
						content = "完全公开";
						item.setPermission(shares);

					} else {
						shareIconView
						.setImageResource(R.drawable.limit_some_open);
						item.setPermission(shares);
					}
					sharecontentTextView.setText(content);
				}
			}
		}

	}
	
	
	/**
	 * Clears the cached type list before reading it back, so a list from an earlier visit is not
	 * used; onSuccess writes and reads the fresh one. The request posts the kind and needs a
	 * logged-in session.
	 */
	private void getTypesSharesFromNet(){
		PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(types_other_attributes, null);

		typesSharedPreferences = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString(types_other_attributes);
		RequestParams params = new RequestParams();
		params.put("type", fromType);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttributeAuth_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// If the type cache reads back as the empty string, the type arrow is hidden to
				// show that the picker will not open.
				if("".equals(typesSharedPreferences)){
					typeArrowView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {

							// Only "name" and "allowDel" of each server type are cached.
							JSONObject jsonObject = response.getJSONObject("data");
							JSONArray typesArray_net = jsonObject.getJSONArray("types");
							JSONArray typesArray_local = new JSONArray();
							for (int i = 0; i < typesArray_net.length(); i++) {
								JSONObject typesArray_net_item = typesArray_net.getJSONObject(i);
								JSONObject typesArray_local_item = new JSONObject();
								typesArray_local_item.put("name", typesArray_net_item.get("name"));
								typesArray_local_item.put("allowDel", typesArray_net_item.get("allowDel"));
								typesArray_local.put(typesArray_local_item);
								// When adding, the first returned type seeds a new extra entry
								// with a fresh UUID id, empty content and the change flag set. For
								// example, types [home, work] give an entry named home.
								if(i == 0 && item == null){
									item = new ContactSomeOneItem();
									item.setId(SeuUtil.getUUID());
									item.setName(typesArray_net_item.get("name").toString());
									item.setContent("");
									item.setExtra(true);
									item.setDataChangeFlag(true);
									contactTypeContentTextView.setText(item.getName());
								}
							}
							
							
							// checkLimit is false for any real array length, so a custom-name
							// entry with allowDel "0" is appended after the server types.
							if(!checkLimit(typesArray_net.length())){
								JSONObject typesArray_local_item = new JSONObject();
								typesArray_local_item.put("name", "自定义");
								typesArray_local_item.put("allowDel", "0");
								typesArray_local.put(typesArray_local_item);
							}
							

							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(types_other_attributes, typesArray_local.toString());
							typesSharedPreferences = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString(types_other_attributes);
							if("".equals(typesSharedPreferences)){
								typeArrowView.setVisibility(View.INVISIBLE);
							}

							// The local "p" option goes first, ahead of the server's options. This
							// is why "p" means not public in initView and onActivityResult, and
							// why updataDataToNet sends "p" as an empty string.
							JSONArray sharesArray_net = jsonObject.getJSONArray("shares");
							JSONArray sharesArray_local = new JSONArray();
							JSONObject sharesArray_local_item_isnull = new JSONObject();
							sharesArray_local_item_isnull.put("key", "p");
							sharesArray_local_item_isnull.put("name", "不公开");
							sharesArray_local.put(sharesArray_local_item_isnull);
							for (int i = 0; i < sharesArray_net.length(); i++) {
								JSONObject sharesArray_net_item = sharesArray_net.getJSONObject(i);
								JSONObject sharesArray_local_item = new JSONObject();
								sharesArray_local_item.put("key", sharesArray_net_item.get("key"));
								sharesArray_local_item.put("name", sharesArray_net_item.get("name"));
								sharesArray_local.put(sharesArray_local_item);
							}
							
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser(shares_other_attributes,sharesArray_local.toString());
						} else {
							// If the result is not "1", the server's reason is only logged and
							// neither cache is written.
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败",e);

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
	 * Posts the kind and the entry id. On result "1" the caller gets RESULT_OK and the screen
	 * closes; otherwise the reason is logged and the screen stays open.
	 */
	private void deleteContactNet(){
		RequestParams params = new RequestParams();
		params.put("type", fromType);
		params.put("attriId", item.getId());
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.DeleteUserSelfDefinAttribute_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							setResult(RESULT_OK);
							finish();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败",e);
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
	 * Returns true when the input is invalid, after shaking the field and showing a toast. As a
	 * side effect, the field text is first copied into item. Any kind rejects more than 255
	 * characters; beyond that, each kind has its own rules below.
	 */
	private boolean checkChangeShake() {
		boolean flag = false;
		if (item ==null ){
			return flag;
		}else{
		item.setContent(contactContentEditText.getText().toString());
		if (contactContentEditText.getText().toString().length() > 255) {
			flag = true;
			Toast.makeText(this, "长度超出最大限制", Toast.LENGTH_SHORT).show();
			AnimationUtil.shakeForLeftRight(contactContentEditText);
		} else if ("phone".equals(fromType)) {
			// For extra phone entries, empty content is rejected. When the type label equals the
			// mobile label, a leading "+" must be followed by 12 to 14 digits (for example
			// "+123456789012" passes); without "+", exactly 11 digits are required.
			if (item.isExtra()) {
				if (item.getContent() != null
						&& !item.getContent().trim()
								.equals("")) {
					if(contactTypeContentTextView.getText().equals("手机")){
						if (item.getContent().trim()
								.startsWith("+")) {
							if (!item.getContent().trim()
									.matches("^\\+\\d{12,14}$")) {
								flag = true;
								AnimationUtil
								.shakeForLeftRight(contactContentEditText);
								Toast.makeText(
										this,
										"内容格式不合法",
										Toast.LENGTH_SHORT)
										.show();
							}
						}else{
							if (!item.getContent().trim()
									.matches("^\\d{11}$")) {
								flag = true;
								AnimationUtil
								.shakeForLeftRight(contactContentEditText);
								Toast.makeText(
										this,
										"内容格式不合法",
										Toast.LENGTH_SHORT)
										.show();
							}
						}
					} else if (!item.getContent().trim().matches("^(\\d|\\+)\\d(\\d|(-)?)+\\d$")) {
						flag = true;
						AnimationUtil
						.shakeForLeftRight(contactContentEditText);
						Toast.makeText(this,
								"内容格式不合法",
								Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					flag = true;
					AnimationUtil
					.shakeForLeftRight(contactContentEditText);
					Toast.makeText(this, "内容不能为空",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Phone entries not flagged extra may be left empty; the mobile rules apply when
				// the id is "mobilePhone" (case-insensitive) rather than going by the label.
				if (item.getContent() != null
						&& !item.getContent().trim()
								.equals("")) {
					if("mobilePhone".equalsIgnoreCase(item.getId())){
						if (item.getContent().trim()
								.startsWith("+")) {
							if (!item.getContent().trim()
									.matches("^\\+\\d{12,14}$")) {
								flag = true;
								AnimationUtil
								.shakeForLeftRight(contactContentEditText);
								Toast.makeText(
										this,
										"内容格式不合法",
										Toast.LENGTH_SHORT)
										.show();
							}
						}else{
							if (!item.getContent().trim()
									.matches("^\\d{11}$")) {
								AnimationUtil
								.shakeForLeftRight(contactContentEditText);
								Toast.makeText(
										this,
										"内容格式不合法",
										Toast.LENGTH_SHORT)
										.show();
								flag = true;
							}
						}
					} else if (!item.getContent().trim().matches("^(\\d|\\+)\\d(\\d|(-)?)+\\d$")) {
						flag = true;
						AnimationUtil
						.shakeForLeftRight(contactContentEditText);
						Toast.makeText(this,
								"内容格式不合法",
								Toast.LENGTH_SHORT)
								.show();
					}
					
				}
			}
		} else if ("mail".equals(fromType)) {
			// Extra mail entries must be non-empty and pass SeuUtil.isEmailAddress; other mail
			// entries may be empty but are checked when filled.
			if (item.isExtra()) {
				if (item.getContent() != null
						&& !item.getContent().trim()
								.equals("")) {
					if (!SeuUtil
							.isEmailAddress(item
									.getContent().trim())) {
						flag = true;
						AnimationUtil
						.shakeForLeftRight(contactContentEditText);
						Toast.makeText(this,
								"内容格式不合法",
								Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(this, "内容不能为空",
							Toast.LENGTH_SHORT).show();
					AnimationUtil
					.shakeForLeftRight(contactContentEditText);
					flag = true;
				}
			} else {
				if (item.getContent() != null
						&& !item.getContent().trim()
								.equals("")) {
					if (!SeuUtil
							.isEmailAddress(item
									.getContent().trim())) {
						AnimationUtil
						.shakeForLeftRight(contactContentEditText);
						Toast.makeText(this,
								"内容格式不合法",
								Toast.LENGTH_SHORT)
								.show();
						flag = true;
					}
				}
			}
		} else if ("im".equals(fromType)) {

			// "im" content may not be empty, and it must be all digits when the type name is "qq"
			// in any case.
			if (item.getContent() != null
					&& !item.getContent().trim()
							.equals("")) {
				if (item.getName().equalsIgnoreCase("qq")) {
					if (!SeuUtil.isDigtal(item
							.getContent().trim())) {
						AnimationUtil
						.shakeForLeftRight(contactContentEditText);
						Toast.makeText(this, "内容格式不合法",
								Toast.LENGTH_SHORT)
								.show();
						flag = true;
					}
				}
			} else {
				AnimationUtil
				.shakeForLeftRight(contactContentEditText);
				Toast.makeText(this, "内容不能为空",
						Toast.LENGTH_SHORT).show();
				flag = true;
			}
		}
		return flag;
		}
	}
	
	
	/**
	 * For entries with id "email" or "mobilePhone" (case-insensitive), the new content is also
	 * written into the stored login_user JSON under that id. SeuMobileUtil.clearCurrentUser is
	 * called before the JSON is saved back.
	 */
	private void updataDataToNet() {
		if(item.getId().equalsIgnoreCase("email") || item.getId().equalsIgnoreCase("mobilePhone")){
			if(PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString(
					"login_user")!= null){
				String jsonUser = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString(
						"login_user");
				try {
					JSONObject obj = new JSONObject(jsonUser);
					if(obj != null ){
						// An id that matches only ignoring case is normalized to "email", so the
						// login_user key is "email". The request below then sends it as "Email";
						// for example, "EMAIL" becomes "email" and is sent as "Email".
						if(item.getId().equalsIgnoreCase("email")){
							item.setId("email");
						}
						obj.put(item.getId(), item.getContent());
					}
					SeuMobileUtil.clearCurrentUser();
					PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user",obj.toString());	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The content payload is one JSON object: id, name from the type label, value from the
		// text field, and shares as the list of permission ids.
		RequestParams params = new RequestParams();
		params.put("type", fromType);
		JSONObject obj = new JSONObject();
		try {
			if("email".equals(item.getId())){
				item.setId("Email");
			}
			obj.put("id", item.getId());
			obj.put("name", contactTypeContentTextView.getText().toString());
			obj.put("value", contactContentEditText.getText().toString());
			JSONArray sharesJsonArray = new JSONArray();
			if(item.getPermission() != null){
				// The loop variable shadows the item field only inside this loop.
				for(AttributesItem item :item.getPermission() ){
					if(item != null){
						// "p" is sent as an empty string, so permissions [p] give shares [""] and
						// [a] give ["a"].
						if(item.getId().equals("p")){
							sharesJsonArray.put("");
						}else{
							sharesJsonArray.put(item.getId());
						}
					}
				}
			}
			obj.put("shares", sharesJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("content", obj.toString());
		params.setNeedLogin(true);
		
		SeuHttpClient.getClient().post(Urls.UpdateUserAttribute_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Re-enables saving so the user can try again after a failed request.
				clickable = true;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// On result "1", the toast is shown and RESULT_OK is returned to the
						// caller before the screen closes; any other result re-enables saving.
						if (response.getString("result").equals("1")) {
							Toast.makeText(getApplicationContext(), "保存成功" , Toast.LENGTH_LONG).show();
							setResult(RESULT_OK);
							finish();
						} else {
							clickable = true;
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败",e);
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
	 * Returns true only when size equals Integer.MAX_VALUE; any other count, zero included,
	 * returns false.
	 */
	private boolean checkLimit(int size){
		int MAX_NUM = Integer.MAX_VALUE;
		if(size == MAX_NUM){

			return true;
		}
		return false;
	}

	
}
