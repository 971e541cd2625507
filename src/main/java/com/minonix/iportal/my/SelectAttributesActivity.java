/*
 * Lets the user pick one category and a set of sharing permissions, then returns them to the
 * calling activity as a result. onCreate builds the views and loads both lists from persisted user
 * preferences plus the intent's preselection. It binds each list to a SelectAttributesAdapter that
 * holds the same list object, so click handlers change items in place and then call
 * notifyDataSetChanged. Choosing the custom entry opens a dialog that inserts a new category and
 * rewrites the persisted category array. Saving or pressing back both go through exitActivity,
 * which packs the selected category name and the non-private permissions into the result intent.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAttributesActivity extends BaseActivity {

	private SimpleScrollListView simpleViewType;
	private SimpleScrollListView simpleViewPreViliege;
	private List<AttributesItem> listType = new ArrayList<AttributesItem>();
	private List<AttributesItem> listPreviliege = new ArrayList<AttributesItem>();
	private SelectAttributesAdapter adapterType;
	private SelectAttributesAdapter adapterPreviliege;
	private long userId;
	private TextView rightView;
	private TextView typeNoDataView, previliegeNoDataView;
	/**
	 * Stays true unless the launching intent passes isExtra=false; in that case the category
	 * section is hidden and exitActivity leaves the type extra out of the result.
	 */
	private boolean isExtra = true;
	private LinearLayout attriTypelayout;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_select_attributes);
		
		userId = SeuMobileUtil.getLoginUserId(SelectAttributesActivity.this.getApplicationContext());
		initActionBar();
		// initViews must run before initDatas, because getDataFromSharedPreference hides the
		// no-data text views that initViews looks up.
		initViews();
		if(!getIntent().getBooleanExtra("isExtra", true)){
			
			attriTypelayout.setVisibility(View.GONE);
			isExtra = getIntent().getBooleanExtra("isExtra", true);
		}else
			attriTypelayout.setVisibility(View.VISIBLE);
		
		initDatas();
		// The adapters store references to listType and listPreviliege, not copies, so every later
		// setSelect or insert on these lists shows up after notifyDataSetChanged.
		adapterType = new SelectAttributesAdapter(SelectAttributesActivity.this, listType, 1);
		adapterPreviliege = new SelectAttributesAdapter(SelectAttributesActivity.this, listPreviliege, 2);
		simpleViewType.setAdapter(adapterType);
		simpleViewPreViliege.setAdapter(adapterPreviliege);
		simpleViewType.setOnItemClickListener(itemClickType);
		simpleViewPreViliege.setOnItemClickListener(itemClickPreViliege);
		
		
	}
	
	private void initViews() {

		simpleViewType = (SimpleScrollListView) findViewById(R.id.simplelistview_attribute_type);
		simpleViewPreViliege = (SimpleScrollListView) findViewById(R.id.simplelistview_attribute_previliege);
		typeNoDataView = (TextView) findViewById(R.id.type_no_data_view);
		previliegeNoDataView = (TextView) findViewById(R.id.previliege_no_data_view);
		
		attriTypelayout = (LinearLayout) findViewById(R.id.attribute_type_layout);
	}

	private void initActionBar() {

		SeuActionBarView.ActionBarBuilder actionbar = new SeuActionBarView.ActionBarBuilder(this);
		actionbar.LeftViewOptions("取消", R.drawable.app_bg, backListener);
		actionbar.centerViewOptions(0, null);
		actionbar.centerTextViewOptions("请选择", 0);
		actionbar.rightViewOptions(R.drawable.app_bg, rightListener);
		actionbar.rightTextViewOptions("保存", 0);
		actionbar.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView view = new SeuActionBarView(this, null);
		view.init(actionbar);
		CommonActionBar.getInstance().setActionBar(this, view,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
		rightView = (TextView) findViewById(R.id.right_actionbar_text_base);
	}
	
	/**
	 * listviewType点击事件
	 */
	private AdapterView.OnItemClickListener itemClickType = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

			rightView.setVisibility(View.VISIBLE);
			AttributesItem item = listType.get(position);
			// Any entry other than the one named 自定义 makes the category list single-select: all
			// items are cleared, then the tapped one is set. The 自定义 entry instead opens a dialog
			// and leaves the current selection alone until a name is confirmed.
			if(!item.getName().equals("自定义")){
				for (AttributesItem attributesItem : listType) {
					//将列表中的其他item全部置为未选
					attributesItem.setSelect(false);
				}
				item.setSelect(true);
				
			}else{
				//弹出输入框设置自定义类别名称
                View textEntryView = LayoutInflater.from(SelectAttributesActivity.this).inflate(R.layout.item_msg_group_dialog, null);	
                final EditText etCon = (EditText)textEntryView.findViewById(R.id.edittext_edit);
                etCon.setHint("类别名称");
                Editable editText = etCon.getText();
				// Moves the cursor to the end of any text already in the field.
				if (editText instanceof Spannable) {
					Spannable spanText = (Spannable) editText;
					Selection.setSelection(spanText, editText.length());
				}
            	TextView  textView = (TextView) textEntryView.findViewById(R.id.edittext_view);
                textView.setText("创建自定义类别名称");
            	TextView  m_btnConfirm;   
            	TextView m_btnCancel;
                m_btnConfirm = (TextView) textEntryView.findViewById(R.id.plsBtnConfirm);
               m_btnCancel = (TextView) textEntryView.findViewById(R.id.plsBtnCancel);
                
                // The dialog has no builder buttons; the confirm and cancel views inside the
                // inflated layout are wired to clickListener after it is shown.
                final AlertDialog m_currDlg = new AlertDialog.Builder(SelectAttributesActivity.this).create();
                m_currDlg.setView(textEntryView); 
                m_currDlg.show();
                
	            View.OnClickListener clickListener = new View.OnClickListener() {
	         		
	     			@Override
	     			public void onClick(View v) {
	     				
	     				switch(v.getId()){
	     				
		     				case R.id.plsBtnCancel:
		     					
		     					m_currDlg.cancel();
		     					break;
		     				case R.id.plsBtnConfirm:
		     					
		     					String str = etCon.getText().toString().trim(); 
		     					// The name is trimmed first; an empty name or one longer than 20
		     					// characters only shows a toast and keeps the dialog open. For
		     					// example "  Work " becomes "Work", length 4, and goes on to the
		     					// duplicate check.
		     					if(str.length() == 0){
		     						
	               				 	Toast.makeText(getApplicationContext(), "请输入类别名称", Toast.LENGTH_LONG).show();
		     						
		     					}else if(str.length() > 20){
		     						
	               				 	Toast.makeText(getApplicationContext(), "输入的长度超过最大长度", Toast.LENGTH_LONG).show();
		     					}
		     					else if(str.length() > 0){
		     							
		     						boolean tag = true;
			     					// The duplicate check compares against every current name,
			     					// including 自定义 itself, so that name cannot be created either.
			     					for (AttributesItem attributesItem : listType) {
			     						//对类别名称进行去空格判重
			     						if(str.trim().equals(attributesItem.getName())){
			     							
			     							tag = false;
			     						}
									}
			     					if(tag){
			     						
			     						m_currDlg.cancel();
			     						for (AttributesItem attributesItem : listType) {
			     							
			     							attributesItem.setSelect(false);
			     						}
			     						AttributesItem newItem = new AttributesItem();
				     					newItem.setId(SeuUtil.getUUID());
				     					newItem.setName(str);
				     					newItem.setSelect(true);
				     					// Inserting at size()-1 puts the new name just before the
				     					// last entry, keeping 自定义 last; the list cannot be empty
				     					// here because the tapped 自定义 item is in it. For example
				     					// [A, B, 自定义] becomes [A, B, New, 自定义].
				     					listType.add(listType.size()-1, newItem);
				     					adapterType.notifyDataSetChanged();
				     					//将自定义的类别名称保存到本地SharedPreference
				     					String typesArray = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
				     					// If no stored array string is found, the new name appears
				     					// in the list for this screen but is not persisted.
				     					if(typesArray != null){
				     						
				     						try {
						     					JSONArray typesPreferenceJArray = new JSONArray();
												JSONArray typesPreferenceJArrayOld = new JSONArray(typesArray);;
												// 每次保存都先读取前面存储过的
												for (int k = 0; k < typesPreferenceJArrayOld.length()-1; k++) { // 删除自定义后重新保存
													JSONObject typesPreferenceJObj = new JSONObject();
													JSONObject obj = (JSONObject) typesPreferenceJArrayOld.get(k);
													typesPreferenceJObj.put("name", obj.get("name"));
													typesPreferenceJArray.put(typesPreferenceJObj);
												
												}
												// 把新建的类别名称放到数组当中
				         					 	JSONObject typesPreferenceJObj = new JSONObject();
		                                       	typesPreferenceJObj.put("name", str);
		                                       	typesPreferenceJArray.put(typesPreferenceJObj);
		                                       	//最后加上自定义key
												JSONObject typesPreferenceJObj1 = new JSONObject();
												typesPreferenceJObj1.put("name", "自定义");
									           	typesPreferenceJArray.put(typesPreferenceJObj1);
									           	PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("types_other_attributes", typesPreferenceJArray.toString());
				     						} catch (JSONException e) {
				     							
				     							e.printStackTrace();
				     						} 
					                    }
	
			     					} else{ //判重不成功
			     						
		               				 	Toast.makeText(getApplicationContext(), "类别名称已经存在", Toast.LENGTH_LONG).show();
			     					}
		     					}	
		     				break;
	     				}
	     			}
	     		};
	      
	     		m_btnConfirm.setOnClickListener(clickListener);
	     		m_btnCancel.setOnClickListener(clickListener);
			}
			// Also runs right after the dialog opens for 自定义; at that point nothing has changed
			// yet, and the confirm handler refreshes the list again once it inserts the new item.
			adapterType.notifyDataSetChanged();
		}
	};
	
	/**
	 * listviewPreviliege点击事件
	 */
	private AdapterView.OnItemClickListener itemClickPreViliege = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			
			rightView.setVisibility(View.VISIBLE);
			AttributesItem item = listPreviliege.get(position);
			// Permissions follow a mixed rule: the entries with id "a" and "p" are exclusive
			// choices that clear everything else. Every other entry is a toggle that can combine
			// with other toggles but clears "a" and "p".
			if("a".equals(item.getId())){
				
				for (AttributesItem attributesItem : listPreviliege) {
					//遍历其他item的状态均置为false
					attributesItem.setSelect(false);
				}
				item.setSelect(true);
				//如果点击的按钮是"私有"
			}else if("p".equals(item.getId())){
				
				for (AttributesItem attributesItem : listPreviliege) {
					//遍历其他item的状态均置为false
					attributesItem.setSelect(false);
				}
				item.setSelect(true);
				//如果点击的按钮是其他item
			}else{
				for (AttributesItem attributesItem : listPreviliege) {
					if("a".equals(attributesItem.getId())||"p".equals(attributesItem.getId())){
						
						attributesItem.setSelect(false);
					}
				}
				// Flips the tapped toggle; since "a" and "p" were just cleared, the count below
				// can only find other toggles.
				item.setSelect(item.isSelect()?false:true);
				int i = 0;
				for (AttributesItem attributesItem : listPreviliege) {
					if(attributesItem.isSelect()){
						
						i++;
						break;
					}
				}
				//如果没有选中其他item，则将“私有”置为true
				if(i==0){
					for (AttributesItem attributesItem : listPreviliege) {
						if("p".equals(attributesItem.getId())){
							
							attributesItem.setSelect(true);
							break;
						}
					}
				}
			}
			adapterPreviliege.notifyDataSetChanged();
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			exitActivity();
			
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * 将用户所选的类别以及权限作为结果返回
	 */
	private void exitActivity() {
		Intent intent = new Intent();
		String type = "";
		// Takes the first selected category. When none is selected, the activity finishes without
		// calling setResult, so the caller gets no data.
		for (AttributesItem attributesItem : listType) {
			if(attributesItem.isSelect()){
				type = attributesItem.getName();
				break;
			}
		}
		ArrayList<AttributesItem> previliegeList = new ArrayList<AttributesItem>();
		for (AttributesItem attributesItem : listPreviliege) {
			// "p" is left out of the result, so choosing it alone yields an empty previliegeList,
			// while "a" and any selected toggles are sent as items.
			if(attributesItem.isSelect()&&!"p".equals(attributesItem.getId())){
				
				previliegeList.add(attributesItem);
			}
		}
		if(type.equals("")){
			
			finish();
		}else{
			
			if(isExtra)
				intent.putExtra("type", type);
			// The list goes through the Serializable putExtra overload, the same way the shares
			// extra is read back in getDataFromSharedPreference.
			intent.putExtra("previliegeList", previliegeList);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed() {

		// Back takes the same path as save, so leaving with back still returns the current
		// selection whenever a category is selected.
		exitActivity();
	}
	
	/**
	 * 初始化listType以及listPrevilige
	 */
	private void initDatas() {

		listType.clear();
		listPreviliege.clear();
		getDataFromSharedPreference();
	}
	
	/**
	 * 设置listType以及listPrivilege的datas
	 */
	private void getDataFromSharedPreference() {

		Intent intent = getIntent();
		String typeSelect = intent.getStringExtra("typeSelect");
		// typeSelect is the category name the caller had chosen before, and shares holds the
		// permissions it had chosen; either may be absent.
		ArrayList<AttributesItem> shares = (ArrayList<AttributesItem>) intent.getSerializableExtra("shares");
		//从SharedPreference获取类别名称
		String typesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("types_other_attributes");
		JSONArray typeArray = null;
		// A string that fails to parse leaves typeArray null, so the loop below is skipped,
		// listType stays empty and its no-data view stays visible.
		try {
			typeArray = new JSONArray(typesStr);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		int i;
		//把数据填充到listType
		boolean flag = false;
		for(i=0;typeArray!=null&&i<typeArray.length();i++){
			
			try {
				JSONObject typeObj = typeArray.getJSONObject(i);
				AttributesItem item = new AttributesItem();
				//设置成员的类别名称
				item.setName(typeObj.get("name").toString());
				if(typeSelect!=null&& item.getName().equals(typeSelect)){//如果intent已经选择了类别
					
					item.setSelect(true);
					flag = true;
				}
				listType.add(item);
			} catch (JSONException e) {
				
				e.printStackTrace();
			} 
		}
		// When typeSelect is absent or matches no stored name, the first stored category is
		// selected by default.
		if(!flag&&listType.size()>0){
			
			listType.get(0).setSelect(true);
		}
		if(listType!=null&&listType.size()>0)
			typeNoDataView.setVisibility(View.GONE);
		//从SharedPreference获取权限名称
		String sharesStr = PreferenceUtil.getInstance(getApplicationContext()).queryPersistUserString("shares_other_attributes");
		JSONArray sharesArray = null;
		try {
			sharesArray = new JSONArray(sharesStr);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		//把数据填充到listPrevilige
		for(i=0;sharesArray!=null&&i<sharesArray.length();i++){
			
			try {
				JSONObject shareObj = sharesArray.getJSONObject(i);
				AttributesItem item = new AttributesItem();
				// Each stored permission object supplies a key, used as the item id that the click
				// handler and adapter test for "a" and "p", plus a display name.
				item.setId(shareObj.get("key").toString());
				//设置成员的权限名称
				item.setName(shareObj.get("name").toString());
				listPreviliege.add(item);
			} catch (JSONException e) {
				
				e.printStackTrace();
			} 
		}
		boolean flags = false;
		// Preselection matches by id: each incoming item selects every stored permission with the
		// same id. If none match, the first stored permission is selected.
		if(shares!=null&&shares.size()>0){
			//判断当前词条是否有已经勾选的权限
			for (AttributesItem attributesItem : shares) {
				for (AttributesItem attributesItemPre : listPreviliege) {
					if(attributesItem.getId().equals(attributesItemPre.getId())){
						
						attributesItemPre.setSelect(true);
						flags = true;
					}
				}
			}
		}
		//没有已勾选的权限时默认勾选第一项
		if(!flags&&listPreviliege.size()>0)
			listPreviliege.get(0).setSelect(true);
		if(listPreviliege!=null&&listPreviliege.size()>0)
			previliegeNoDataView.setVisibility(View.GONE);
	}
	
}
