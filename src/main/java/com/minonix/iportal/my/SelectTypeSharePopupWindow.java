package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息一项的选择框。option 1：选类别（单选，"自定义"可输入新类别名），返回 typeSelect；
 * option 2：选公开范围（"a" 全部公开、"p" 不公开各自独占，其余可多选），返回 sharesSelect。
 * 可选项取自 UpdateSelfInfoActivity 保存的 types_other_attributes / shares_other_attributes。
 */
public class SelectTypeSharePopupWindow extends BaseActivity {

	private int option;
	private List<AttributesItem> list = new ArrayList<AttributesItem>();
	private SelectAttributesAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_type_share);
		SeuUtil.hideActionBar(this);
		Intent intent = getIntent();
		option = intent.getIntExtra("option", 1);
		String fromType = intent.getStringExtra("fromType");
		String what = "phone".equals(fromType) ? "电话" : "mail".equals(fromType) ? "邮箱" : "联系方式";
		((TextView) findViewById(R.id.select_type_share_title)).setText(option == 1 ? "选择" + what + "类别"
				: "选择" + what + "的公开范围");
		if (option == 1) {
			loadItems("types_other_attributes", null);
			for (AttributesItem item : list) {
				item.setSelect(item.getName().equals(intent.getStringExtra("typeSelect")));
			}
			findViewById(R.id.select_type_share_ok).setVisibility(View.GONE);
		} else {
			loadItems("shares_other_attributes", "key");
			@SuppressWarnings("unchecked")
			List<AttributesItem> shares = (List<AttributesItem>) intent.getSerializableExtra("shares");
			for (AttributesItem item : list) {
				item.setSelect(shares != null && shares.contains(item));
			}
			checkPrivate();
		}
		adapter = new SelectAttributesAdapter(this, list, option == 1 ? 1 : 2);
		ListView listView = (ListView) findViewById(R.id.select_type_share_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemListener);
		View.OnClickListener cancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.select_type_share_bg).setOnClickListener(cancel);
		findViewById(R.id.select_type_share_cancel).setOnClickListener(cancel);
		findViewById(R.id.select_type_share_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<AttributesItem> selected = new ArrayList<AttributesItem>();
				for (AttributesItem item : list) {
					if (item.isSelect()) {
						selected.add(item);
					}
				}
				Intent data = new Intent();
				data.putExtra("sharesSelect", selected);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/** 读取保存的可选项；idKey 为 null 时不设 id */
	private void loadItems(String prefKey, String idKey) {
		try {
			JSONArray array = new JSONArray(PreferenceUtil.getInstance(this).queryPersistUserString(prefKey));
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				AttributesItem item = new AttributesItem();
				item.setName(obj.getString("name"));
				if (idKey != null) {
					item.setId(obj.getString(idKey));
				}
				list.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 没有选中任何范围时选中“不公开” */
	private void checkPrivate() {
		for (AttributesItem item : list) {
			if (item.isSelect()) {
				return;
			}
		}
		for (AttributesItem item : list) {
			item.setSelect("p".equals(item.getId()));
		}
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AttributesItem item = list.get(position);
			if (option == 1) {
				if ("自定义".equals(item.getName())) {
					showCustomDialog();
				} else {
					returnType(item.getName());
				}
				return;
			}
			boolean exclusive = "a".equals(item.getId()) || "p".equals(item.getId());
			boolean select = exclusive || !item.isSelect();
			for (AttributesItem other : list) {
				if (exclusive || "a".equals(other.getId()) || "p".equals(other.getId())) {
					other.setSelect(false);
				}
			}
			item.setSelect(select);
			checkPrivate();
			adapter.notifyDataSetChanged();
		}
	};

	private void returnType(String type) {
		Intent data = new Intent();
		data.putExtra("typeSelect", type);
		setResult(RESULT_OK, data);
		finish();
	}

	private void showCustomDialog() {
		final EditText editText = new EditText(this);
		editText.setHint("类别名称");
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("创建自定义类别名称").setView(editText)
				.setPositiveButton("确定", null).setNegativeButton("取消", null).create();
		dialog.show();
		// 名称不合格时对话框不关闭
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editText.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(getApplicationContext(), "请输入类别名称", Toast.LENGTH_LONG).show();
				} else if (name.length() > 20) {
					Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", Toast.LENGTH_LONG).show();
				} else if (list.contains(nameItem(name))) {
					Toast.makeText(getApplicationContext(), "类别名称已经存在", Toast.LENGTH_LONG).show();
				} else {
					dialog.dismiss();
					returnType(name);
				}
			}
		});
	}

	private AttributesItem nameItem(String name) {
		AttributesItem item = new AttributesItem();
		item.setName(name);
		return item;
	}
}
