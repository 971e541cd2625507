/*
 * Builds the signed-in user's profile screen from two sources that are merged on every refresh:
 * the per-identity rule list stored as systemConfig, and the attribute array fetched from the
 * server. A value the server did not return falls back to the stored login_user JSON. buildItems
 * always refills one shared list that the adapter reads. It runs once right away from local data
 * and again whenever a network read or an edit screen returns OK. A new head picture goes through
 * copy, crop and upload in three steps driven by request codes. After an upload, the stored user
 * and the image caches are updated so the new picture appears.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactDefaultTelEditActivity;
import com.minonix.iportal.app.contact.ContactShortNumEditActivity;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的资料：头像（选图、裁剪后上传）、姓名、账号，以及按身份配置（systemConfig）列出的个人信息
 * 和自己添加的联系方式。内容和公开范围取自服务器（findUserAttribute14），没有时取登录信息；
 * 可修改的行打开对应的修改界面，改完后重新读取。
 */
public class UserDetailActivity extends BaseActivity {

	/**
	 * Request code for UpdateSelfInfoActivity. onActivityResult has no branch of its own for it,
	 * so it reaches the final refresh branch.
	 */
	private static final int EDIT_ATTRIBUTE = SettingManager.UserDetailActivity_editAttributes_ForResult;

	private ImageView headView;
	/**
	 * The adapter keeps this same list instance, so buildItems clears and refills it in place
	 * instead of assigning a new list. That is why the field is final.
	 */
	private final ArrayList<ContactSomeOneItem> items = new ArrayList<ContactSomeOneItem>();
	private UsreDetailAdapter adapter;
	/** 服务器返回的属性：id、name、value、type（phone/mail/im）、isExtra、shares */
	private JSONArray attributes = new JSONArray();
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_userdetail);
		initActionBar();
		User user = SeuMobileUtil.getCurrentUser(this);
		// The method finishes and returns before any view work, so every later step can rely on a
		// non-null user.
		if (user == null) {
			Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nologon_my)
				.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true).cacheOnDisk(true).build();
		headView = (ImageView) findViewById(R.id.user_detail_head_img);
		((TextView) findViewById(R.id.user_detail_name)).setText(user.getUserName());
		((TextView) findViewById(R.id.user_detail_login_name)).setText("账号：" + user.getLoginName());
		findViewById(R.id.user_detail_head_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, "选择头像"), SettingManager.PHOTO_PICKED_WITH_DATA);
			}
		});
		ListView listView = (ListView) findViewById(R.id.user_detail_listview);
		// The adapter must exist before buildItems runs a few lines below, because buildItems ends
		// with adapter.notifyDataSetChanged.
		adapter = new UsreDetailAdapter(this, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				edit(items.get(position));
			}
		});
		// options and headView are both assigned above, and showHead needs both.
		showHead();
		buildItems();
		// The request is asynchronous. The list is first shown from local data, and buildItems
		// runs again when the response arrives.
		getAttributesFromNet();
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("个人资料", 0);
		builder.rightViewOptions(R.drawable.app_bg, new View.OnClickListener() {
			public void onClick(View v) {
				chooseAddType();
			}
		});
		builder.rightTextViewOptions("添加", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView actionBarView = new SeuActionBarView(this, null);
		actionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, actionBarView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private void showHead() {
		ImageUtil.showNetWorkRoundImage(ShowHeadUtil.getMyHeadUrl(), headView, options);
	}

	/** 添加一条自己的联系方式 */
	private void chooseAddType() {
		final String[] types = { "phone", "mail", "im" };
		new AlertDialog.Builder(this).setTitle("添加")
				.setItems(new String[] { "电话", "邮箱", "其它联系方式" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(UserDetailActivity.this, UpdateSelfInfoActivity.class);
						// types is parallel to the dialog labels, so which 1 (邮箱) sends "mail".
						intent.putExtra("type", types[which]);
						startActivityForResult(intent, EDIT_ATTRIBUTE);
					}
				}).show();
	}

	private void edit(ContactSomeOneItem item) {
		// Only rule rows whose canEdit and canUpdateShare are both not "1" are stopped here,
		// because buildItems sets canEdit for every extra row.
		if (!item.isCanEdit()) {
			return;
		}
		// Only built-in rows whose content may change reach a dedicated editor. Email is matched
		// ignoring case and the other ids exactly. A row that may change only its sharing, an
		// extra row, or a built-in id with no editor falls through to UpdateSelfInfoActivity
		// below.
		if (!item.isExtra() && item.isCanUpdateContent()) {
			String id = item.getId();
			Intent intent = null;
			int code = 0;
			if ("mobilePhone".equals(id)) {
				intent = new Intent(this, UserPhoneEditActivity.class).putExtra("mobilePhone", item.getContent());
				code = SettingManager.UserPhoneEditActivity_ForResult;
			} else if ("Email".equalsIgnoreCase(id)) {
				intent = new Intent(this, UserEmailEditActivity.class).putExtra("email", item.getContent());
				code = SettingManager.UserEmailEditActivity_ForResult;
			} else if ("ContactTel".equals(id)) {
				intent = new Intent(this, ContactDefaultTelEditActivity.class).putExtra("defaultTel", item.getContent());
				code = SettingManager.ContactDefaultTelEditActivity_ForResult;
			} else if ("Field4".equals(id)) {
				intent = new Intent(this, ContactShortNumEditActivity.class).putExtra("shortNum", item.getContent());
				code = SettingManager.ContactShortNumEditActivity_ForResult;
			}
			if (intent != null) {
				startActivityForResult(intent, code);
				return;
			}
		}
		Intent intent = new Intent(this, UpdateSelfInfoActivity.class);
		// The item stores the display label made by typeLabel, so editType maps it back. For
		// example, 邮箱 becomes "mail", and any unknown label becomes "im".
		intent.putExtra("type", editType(item.getType()));
		intent.putExtra("contactsome", item);
		startActivityForResult(intent, EDIT_ATTRIBUTE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, crop or edit screen never triggers a refresh.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == SettingManager.PHOTO_PICKED_WITH_DATA && data != null && data.getData() != null) {
			// One fixed file name per user, so each new pick overwrites the previous copy.
			File file = new File(SettingManager.DIALOG_IMAGE_PATH, "head_" + SeuMobileUtil.getLoginUserId(this) + ".jpg");
			if (copyPicked(data, file)) {
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("photoPath", file.getAbsolutePath());
				startActivityForResult(intent, SettingManager.CAMERA_WITH_CROP);
			} else {
				Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == SettingManager.CAMERA_WITH_CROP && data != null) {
			uploadHead(data.getStringExtra("photoPath"));
		} else {
			// 修改界面已保存：登录信息可能已更新，再向服务器读一次
			buildItems();
			getAttributesFromNet();
		}
	}

	/**
	 * Streams the picked content into file in 8 KB chunks. It returns false on any exception, for
	 * example when the content cannot be opened, and the caller then shows a toast instead of
	 * starting the crop.
	 */
	private boolean copyPicked(Intent data, File file) {
		InputStream in = null;
		OutputStream out = null;
		try {
			// The target folder may not exist yet, and the FileOutputStream below needs it.
			file.getParentFile().mkdirs();
			in = getContentResolver().openInputStream(data.getData());
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void uploadHead(String path) {
		RequestParams params = new RequestParams();
		try {
			// If the cropped file cannot be attached, the upload is not sent.
			params.put("photo", new File(path), "image/jpeg");
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_User_Photo_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// The old URL is read before the stored user changes and the new one
							// after, so both cache entries are evicted below even if the URL
							// depends on hasPhoto.
							String oldUrl = ShowHeadUtil.getMyHeadUrl();
							// If login_user does not parse, loginUser returns an empty object, and
							// the saved login_user then holds only hasPhoto.
							JSONObject user = loginUser();
							user.put("hasPhoto", "1");
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user", user.toString());
							SeuMobileUtil.clearCurrentUser();
							// 同一地址的旧头像还在图片缓存里
							String url = ShowHeadUtil.getMyHeadUrl();
							// Each URL is removed from both the memory cache and the disk cache,
							// so showHead downloads the picture again instead of showing the old
							// one.
							for (String u : new String[] { oldUrl, url }) {
								MemoryCacheUtils.removeFromCache(u, ImageLoader.getInstance().getMemoryCache());
								DiskCacheUtils.removeFromCache(u, ImageLoader.getInstance().getDiskCache());
							}
							showHead();
							Toast.makeText(getApplicationContext(), "头像已更新", Toast.LENGTH_SHORT).show();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
							Toast.makeText(getApplicationContext(), "头像上传失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Toast.makeText(getApplicationContext(), "头像上传失败", Toast.LENGTH_SHORT).show();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
		});
	}

	private void getAttributesFromNet() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttribute_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							// Only a result of "1" replaces the attributes. On any other result
							// the previous array stays and the list is not rebuilt.
							attributes = response.getJSONArray("data");
							buildItems();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Returns an empty object when the stored text is not valid JSON, so callers reading it with
	 * optString get "" rather than an exception.
	 */
	private JSONObject loginUser() {
		try {
			return new JSONObject(PreferenceUtil.getInstance(this).queryPersistSysString("login_user"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/** 身份配置中的属性（姓名、账号在上方显示），再加上自己添加的属性 */
	private void buildItems() {
		// Rows come in rule order first, then extra attributes in server order.
		items.clear();
		JSONObject login = loginUser();
		JSONArray rules = null;
		try {
			// The rules are the array stored under the current identity type. If that key is
			// missing or systemConfig does not parse, rules stays null and only extra rows are
			// listed.
			rules = new JSONObject(PreferenceUtil.getInstance(this).queryPersistSysString("systemConfig"))
					.optJSONArray(SystemConfigUtil.getInstance(this).getType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i = 0; rules != null && i < rules.length(); i++) {
			JSONObject rule = rules.optJSONObject(i);
			if (rule == null) {
				continue;
			}
			// The property name is trimmed, so a rule such as " Email " still matches the label
			// table and the server attribute.
			String id = rule.optString("propertyName").trim();
			if (id.equals("loginName") || id.equals("userName")) {
				continue;
			}
			JSONObject attr = findAttribute(id);
			ContactSomeOneItem item = new ContactSomeOneItem();
			item.setId(id);
			item.setName(label(id));
			item.setType(typeLabel(builtinType(id)));
			// A server attribute wins even when its value is empty. login_user is only used when
			// the server sent no attribute with that id.
			item.setContent(attr != null ? attr.optString("value") : localValue(login, id));
			item.setPermission(shares(attr));
			boolean content = "1".equals(rule.optString("canEdit"));
			boolean share = "1".equals(rule.optString("canUpdateShare"));
			item.setCanUpdateContent(content);
			item.setCanUpdateShare(share);
			// For example, canEdit "0" with canUpdateShare "1" makes the row clickable, and edit
			// then sends it to UpdateSelfInfoActivity.
			item.setCanEdit(content || share);
			item.setCannotUpdateContentTip(rule.optString("tip"));
			items.add(item);
		}
		for (int i = 0; i < attributes.length(); i++) {
			JSONObject attr = attributes.optJSONObject(i);
			// Non-extra attributes are already shown through the rule rows above, so only those
			// flagged isExtra "1" are added as rows of their own.
			if (attr == null || !"1".equals(attr.optString("isExtra"))) {
				continue;
			}
			ContactSomeOneItem item = new ContactSomeOneItem();
			item.setId(attr.optString("id"));
			item.setName(attr.optString("name"));
			item.setContent(attr.optString("value"));
			item.setType(typeLabel(attr.optString("type")));
			item.setPermission(shares(attr));
			item.setExtra(true);
			item.setCanEdit(true);
			item.setCanUpdateContent(true);
			item.setCanUpdateShare(true);
			items.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Matches ids ignoring case and returns the first match, or null when the server returned no
	 * such attribute.
	 */
	private JSONObject findAttribute(String id) {
		for (int i = 0; i < attributes.length(); i++) {
			JSONObject attr = attributes.optJSONObject(i);
			if (attr != null && id.equalsIgnoreCase(attr.optString("id"))) {
				return attr;
			}
		}
		return null;
	}

	private String localValue(JSONObject login, String id) {
		// sex "1" shows 男, "2" shows 女, and any other value shows an empty string.
		if (id.equals("Gender")) {
			String sex = login.optString("sex");
			return sex.equals("1") ? "男" : sex.equals("2") ? "女" : "";
		}
		// The exact key is tried first, then the lower-case form. For id "Email", a stored "email"
		// field is found when "Email" itself is absent.
		return login.has(id) ? login.optString(id) : login.optString(id.toLowerCase(Locale.US));
	}

	/** 公开范围；服务器以空串表示不公开（记为 "p"），没有时也是不公开 */
	private ArrayList<AttributesItem> shares(JSONObject attr) {
		ArrayList<AttributesItem> list = new ArrayList<AttributesItem>();
		JSONArray keys = attr == null ? null : attr.optJSONArray("shares");
		for (int i = 0; keys != null && i < keys.length(); i++) {
			String key = keys.optString(i);
			// The server's empty key is turned into "p" here. For example, shares ["", "a"]
			// becomes 不公开 and 完全公开.
			list.add(share(key.length() == 0 ? "p" : key));
		}
		// A missing attribute, a missing shares array or an empty array all yield the single entry
		// "p".
		if (list.isEmpty()) {
			list.add(share("p"));
		}
		return list;
	}

	/** 范围的名称取自修改界面保存的范围列表 */
	private AttributesItem share(String key) {
		AttributesItem item = new AttributesItem();
		item.setId(key);
		// These built-in names, or the raw key, apply when no saved list exists or the key is not
		// in it. A matching entry in the saved list replaces the name, and if several entries
		// match, the last one wins.
		item.setName(key.equals("a") ? "完全公开" : key.equals("p") ? "不公开" : key);
		try {
			JSONArray known = new JSONArray(PreferenceUtil.getInstance(this).queryPersistUserString("shares_other_attributes"));
			for (int i = 0; i < known.length(); i++) {
				if (key.equals(known.getJSONObject(i).optString("key"))) {
					item.setName(known.getJSONObject(i).optString("name"));
				}
			}
		} catch (JSONException e) {
			// 还没有保存过范围列表
		}
		return item;
	}

	/**
	 * Fixes the type of the built-in rows. The four phone ids are matched exactly and Email
	 * ignoring case. Everything else, for example "dormitory" or "selfIntro", counts as "im".
	 */
	private static String builtinType(String id) {
		if (id.equals("mobilePhone") || id.equals("ContactTel") || id.equals("Field4") || id.equals("dormitoryTel")) {
			return "phone";
		}
		return id.equalsIgnoreCase("Email") ? "mail" : "im";
	}

	/**
	 * The result is stored on the item and must stay in step with editType, which turns these
	 * labels back into type keys.
	 */
	private static String typeLabel(String type) {
		return "phone".equals(type) ? "联系方式" : "mail".equals(type) ? "邮箱" : "其它";
	}

	private static String editType(String label) {
		return "联系方式".equals(label) ? "phone" : "邮箱".equals(label) ? "mail" : "im";
	}

	/**
	 * Matches ignoring case. Ids not in the table, such as a custom property, are shown under
	 * their own name.
	 */
	private static String label(String id) {
		String[][] names = { { "Gender", "性别" }, { "mobilePhone", "手机" }, { "ContactTel", "办公电话" },
				{ "Field4", "短号" }, { "selfIntro", "个人简介" }, { "Email", "邮箱" }, { "dormitory", "宿舍" },
				{ "dormitoryTel", "宿舍电话" } };
		for (String[] name : names) {
			if (name[0].equalsIgnoreCase(id)) {
				return name[1];
			}
		}
		return id;
	}
}
