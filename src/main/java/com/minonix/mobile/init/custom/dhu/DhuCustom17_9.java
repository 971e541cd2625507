/*
 * Builds a profile-editing configuration string and stores it in persistent preferences under the
 * systemConfig key. For the teacher, student, graduate and other groups, the string lists each
 * profile property with its canEdit, tip and canUpdateShare flags. Urls.IndexCardType decides two
 * things: when it is 0 the tip texts are filled in and the contact fields become read-only. Any
 * exception is logged and the method returns normally.
 */
package com.minonix.mobile.init.custom.dhu;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.ICustomUpgrader;

/**
 * 描述：修改用户信息项
 */
public class DhuCustom17_9 implements ICustomUpgrader {

	@Override
	public void doUpdate(Context context) {
		try {
			// Both tips stay empty unless IndexCardType is 0. Teachers get their own tip, while
			// the student, graduate and other groups share the second one.
			String tipTeacher = "", tipStudentOther = "";
			if (Urls.IndexCardType == 0) {
				tipTeacher = "请进入my.portal.example->个人详细信息维护->工号->非常用信息页面中修改。联系方式默认设为了部门内公开，希望您修改为正确值并设置为全部公开（对校内教职工），有利于校内工作联系，学校也可通过短信、微信、邮件、移动门户APP等通道向您发待办提醒消息及各部门通知。";
				tipStudentOther = "请进入my.portal.example->基本信息维护中修改。";
			}

			// can is the canEdit value for every mobilePhone and Email entry and for the teacher
			// ContactTel entry. It is "1" by default and "0" when IndexCardType is 0, so those
			// fields are editable only in the non-zero case.
			String can = "1";
			if (Urls.IndexCardType == 0) {
				can = "0";
			}
			// In every group, loginName and userName have canEdit and canUpdateShare set to 0, and
			// Gender has canEdit 0 with canUpdateShare 1. selfIntro, Field4 and dormitoryTel
			// always have canEdit 1. Only the teacher group has ContactTel and Field4. The student
			// and graduate groups have identical lists that include dormitoryTel. The other group
			// has neither of these properties.
			String value = "{"
					+ "'teacher': ["
					+ "{'propertyName': 'loginName','canEdit': '0',"
					+ "'tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'userName','canEdit': '0',"
					+ "'tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'Gender','canEdit': '0',"
					+ "'tip':'"
					+ tipTeacher
					+ "','canUpdateShare': '1'},"
					+ "{'propertyName': 'mobilePhone','canEdit': '"
					+ can
					+ "',"
					+ "'tip':'"
					+ tipTeacher
					+ "','canUpdateShare': '1'},"
					+ "{'propertyName': 'ContactTel','canEdit': '"
					+ can
					+ "',"
					+ "'tip':'"
					+ tipTeacher
					+ "','canUpdateShare': '1'},"
					+ "{'propertyName': 'Field4','canEdit': '1',"
					+ "'tip':'','canUpdateShare': '1'},"

					+ "{'propertyName':\t'selfIntro','canEdit': '1',"
					+ "'tip':'','canUpdateShare': '1'},"

					+ "{'propertyName':\t'Email','canEdit': '"
					+ can
					+ "',"
					+ "'tip':'"
					+ tipTeacher
					+ "','canUpdateShare': '1'}"

					+ "],"
					+

					"'student': ["
					+ "{'propertyName': 'loginName','canEdit': '0',"
					+ "'tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'userName','canEdit': '0',"
					+ "'tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'Gender','canEdit': '0',"
					+ "'tip':'"
					+ tipStudentOther
					+ "','canUpdateShare': '1'},"
					+ "{'propertyName': 'mobilePhone','canEdit': '"
					+ can
					+ "',"
					+ "'tip':'"
					+ tipStudentOther
					+ "','canUpdateShare': '1'},"
					+ "{'propertyName': 'dormitoryTel','canEdit': '1',"
					+ "'tip':'','canUpdateShare': '1'},"
					+ "{'propertyName': 'selfIntro','canEdit': '1',"
					+ "'tip':'','canUpdateShare': '1'},"
					+ "{'propertyName':\t'Email','canEdit': '"
					+ can
					+ "',"
					+ "'tip':'"
					+ tipStudentOther
					+ "','canUpdateShare': '1'}"
					+ "], "

					+

					"'graduate': ["
					+ "{'propertyName': 'loginName','canEdit': '0',"
					+ "'tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'userName','canEdit': '0',"
					+ "'tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'Gender','canEdit': '0',"
					+ "'tip':'"
					+ tipStudentOther
					+ "','canUpdateShare': '1'},"
					+ "{'propertyName': 'mobilePhone','canEdit': '"
					+ can
					+ "',"
					+ "'tip':'"
					+ tipStudentOther
					+ "','canUpdateShare': '1'},"
					+ "{'propertyName': 'dormitoryTel','canEdit': '1',"
					+ "'tip':'','canUpdateShare': '1'},"
					+ "{'propertyName': 'selfIntro','canEdit': '1',"
					+ "'tip':'','canUpdateShare': '1'},"
					+ "{'propertyName':\t'Email','canEdit': '"
					+ can
					+ "',"
					+ "'tip':'"
					+ tipStudentOther
					+ "','canUpdateShare': '1'}"
					+ "], "

					+

					"'other': ["
					+ "{'propertyName': 'loginName','canEdit': '0',"
					+ "'tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'userName','canEdit': '0',"
					+ "'tip':'','canUpdateShare': '0'},"
					+ "{'propertyName': 'Gender','canEdit': '0',"
					+ "'tip':'"
					+ tipStudentOther
					+ "','canUpdateShare': '1'},"
					+ "{'propertyName': 'mobilePhone','canEdit': '"
					+ can
					+ "',"
					+ "'tip':'"
					+ tipStudentOther
					+ "','canUpdateShare': '1'},"
					+ "{'propertyName':\t'selfIntro','canEdit': '1',"
					+ "'tip':'','canUpdateShare': '1'},"
					+ "{'propertyName':\t'Email','canEdit': '"
					+ can
					+ "',"
					+ "'tip':'"
					+ tipStudentOther
					+ "','canUpdateShare': '1'}"
					+ "]" + '}';

			// Saving comes after the whole string is built and before the success log, so the log
			// line appears only if savePersistSys returns without throwing.
			PreferenceUtil.getInstance(context).savePersistSys("systemConfig",
					value);
			Log.e("DhuCustom17_9", "DhuCustom17_9");
		} catch (Exception e) {
			// Catching Exception broadly means a failed save is only logged and does not propagate
			// out of the upgrader.
			Log.e("DhuCustom17_9", "DhuCustom17_9" + e.getMessage());
		}

	}

}
