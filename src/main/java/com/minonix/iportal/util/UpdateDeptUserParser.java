/*
 * Streams the contact update through json-simple ContentHandler callbacks. It tracks nesting with
 * depth and keeps the last key seen at levels 1, 2 and 4 to decide where each value belongs.
 * Returning false from a callback makes the parser stop and return; this happens after every
 * record object and every deleted id, so the caller can drain the lists and resume. Records are
 * collected as maps, converted with fastjson, and left in package-visible fields; the caller
 * checks isEnd and isError between resumes.
 */
package com.minonix.iportal.util;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.ContentHandler;

/**
 * 逐条解析通讯录更新文件（ContactUtilNew 下载的 findOrgUser19 应答），每读完一条记录暂停一次，
 * 调用方分批写库。文件格式：
 * <pre>
 * {"result":"1","reason":"",
 *  "data":{"ouVersion":"新版本号","permissions":"权限串","count":本次更新的总条数,
 *          "needClear":true 表示先清空本地通讯录,"topOrgs":"顶级部门（串或数组）",
 *          "newDepts":[部门],"updateDepts":[部门],"delDepts":[部门id],
 *          "newUsers":[用户],"updateUsers":[用户],"delUsers":[用户id],
 *          "deptUsers":[{"deptId":..,"userId":..,"sort":..}]}}
 * </pre>
 * 部门和用户对象的键为 Department、User 的属性名（如 id、name、parentDeptId、sort、path；
 * id、userName、loginName、uxid、pinyin、sex、hasPhoto、activated、mobilePhone、iconUrl），布尔值用 true/false。
 * result 不为 "1" 时出错，reason 为错误信息。
 */
public class UpdateDeptUserParser implements ContentHandler {

	/**
	 * Package-visible so the caller in this package can read the results between pauses.
	 */
	List<Department> newDepartmentList = new ArrayList<Department>();
	List<User> newUserList = new ArrayList<User>();
	List<DepartmentUser> newDeptUserList = new ArrayList<DepartmentUser>();
	List<Department> updateDepartmentList = new ArrayList<Department>();
	List<User> updateUserList = new ArrayList<User>();
	List<Long> delDeptList = new ArrayList<Long>();
	List<Long> delUserList = new ArrayList<Long>();

	boolean needclear = false;
	String errorMsg = "";
	String topOrgs = "";
	String ouVersion = "";
	String permissions = "";
	int count = 0;

	private boolean end = false;
	private boolean error = false;
	private boolean resultSeen = false;
	/** 当前所在的对象或数组的层数，根对象为 1 */
	private int depth = 0;
	/**
	 * rootKey, dataKey and recordKey hold the most recent key at depths 1, 2 and 4; each value is
	 * routed by the key of its level.
	 */
	private String rootKey;
	private String dataKey;
	private String recordKey;
	/**
	 * Non-null only while a record object at depth 4 under data is open.
	 */
	private Map<String, Object> record;
	/**
	 * Non-null only while topOrgs is an array; its elements are gathered here and stored back as
	 * JSON text.
	 */
	private List<Object> topList;

	public boolean isEnd() {
		return end;
	}

	public boolean isError() {
		return error;
	}

	private boolean inData() {
		// True for anything nested inside the data object; rootKey changes as soon as a later root
		// key starts.
		return depth >= 2 && "data".equals(rootKey);
	}

	@Override
	public void startJSON() {
	}

	@Override
	public void endJSON() {
		end = true;
		// A document that ends without a result key counts as an error even if everything else
		// parsed.
		if (!resultSeen) {
			error = true;
			if (errorMsg.length() == 0) {
				errorMsg = "通讯录数据格式错误";
			}
		}
	}

	@Override
	public boolean startObject() {
		depth++;
		// Depth 4 under data is one element of a record array, for example one user in newUsers.
		if (depth == 4 && inData()) {
			record = new HashMap<String, Object>();
		}
		return true;
	}

	@Override
	public boolean endObject() {
		boolean goOn = true;
		if (depth == 4 && record != null) {
			// Wrapping the map in a fastjson JSONObject lets toJavaObject fill the bean through
			// its setters; records in arrays that addRecord does not name are dropped.
			addRecord(new JSONObject(record));
			record = null;
			// 读完一条记录，暂停
			goOn = false;
		}
		depth--;
		return goOn;
	}

	private void addRecord(JSONObject obj) {
		if ("newDepts".equals(dataKey)) {
			newDepartmentList.add(obj.toJavaObject(Department.class));
		} else if ("updateDepts".equals(dataKey)) {
			updateDepartmentList.add(obj.toJavaObject(Department.class));
		} else if ("newUsers".equals(dataKey)) {
			newUserList.add(obj.toJavaObject(User.class));
		} else if ("updateUsers".equals(dataKey)) {
			updateUserList.add(obj.toJavaObject(User.class));
		} else if ("deptUsers".equals(dataKey)) {
			newDeptUserList.add(obj.toJavaObject(DepartmentUser.class));
		}
	}

	@Override
	public boolean startObjectEntry(String key) {
		if (depth == 1) {
			rootKey = key;
		} else if (depth == 2 && inData()) {
			dataKey = key;
		} else if (depth == 4) {
			recordKey = key;
		}
		return true;
	}

	@Override
	public boolean endObjectEntry() {
		return true;
	}

	@Override
	public boolean startArray() {
		depth++;
		// Depth 3 is an array value inside data. Only topOrgs collects its elements here; the
		// other arrays hold records or ids.
		if (depth == 3 && inData() && "topOrgs".equals(dataKey)) {
			topList = new ArrayList<Object>();
		}
		return true;
	}

	@Override
	public boolean endArray() {
		if (depth == 3 && topList != null) {
			// An array topOrgs ends up as its JSON text, for example [1,2], so topOrgs is a string
			// in both formats.
			topOrgs = JSONValue.toJSONString(topList);
			topList = null;
		}
		depth--;
		return true;
	}

	@Override
	public boolean primitive(Object value) {
		String text = value == null ? "" : String.valueOf(value);
		if (depth == 1) {
			if ("result".equals(rootKey)) {
				resultSeen = true;
				error = !"1".equals(text);
			} else if ("reason".equals(rootKey)) {
				errorMsg = text;
			}
		} else if (depth == 2 && inData()) {
			if ("ouVersion".equals(dataKey)) {
				ouVersion = text;
			} else if ("permissions".equals(dataKey)) {
				permissions = text;
			} else if ("count".equals(dataKey)) {
				// count must be integer text; otherwise parseInt throws NumberFormatException.
				count = Integer.parseInt(text);
			} else if ("needClear".equals(dataKey)) {
				// needClear may be a boolean or the text 1.
				needclear = "true".equals(text) || "1".equals(text);
			} else if ("topOrgs".equals(dataKey)) {
				topOrgs = text;
			}
		} else if (depth == 3 && inData()) {
			// At depth 3 a primitive is either a topOrgs element or one deleted id; each id pauses
			// the parser just as a record does.
			if (topList != null) {
				topList.add(value);
			} else if ("delDepts".equals(dataKey) || "delUsers".equals(dataKey)) {
				(("delDepts".equals(dataKey)) ? delDeptList : delUserList).add(Long.valueOf(text));
				return false;
			}
		} else if (depth == 4 && record != null) {
			// Only primitive values reach a record; values of objects or arrays nested inside a
			// record sit at depth 5 and are not stored.
			record.put(recordKey, value);
		}
		return true;
	}
}
