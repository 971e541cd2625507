/*
 * Tests the profile screen against the portal's attributes. setUp opens the profile and waits for
 * the office phone, so every test starts with the attributes loaded. The tests edit the default
 * telephone and the short number, add a custom attribute, change its scope and delete it, retry a
 * value the portal refused, and upload a cropped avatar. The portal's saved and calls records are
 * read back to check what was sent and that invalid input sent nothing.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactDefaultTelEditActivity;
import com.minonix.iportal.app.contact.ContactShortNumEditActivity;
import com.minonix.iportal.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

/** The profile (my page, 个人资料): the portal's attributes, their edit screens, added attributes, the avatar. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailActivityTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		MyPage.open(im);
		im.app.click(R.id.my_profile);
		shows(UserDetailActivity.class, "025-83790001");
	}

	@After
	public void tearDown() {
		im.stop();
	}

	private void shows(Class<?> screen, String text) {
		im.waitFor(text + " on " + screen.getSimpleName(), () -> screen.isInstance(im.app.current()) && im.app.texts().contains(text));
	}

	/**
	 * optString returns an empty string for a missing key, so an absent field fails the comparison
	 * instead of throwing.
	 */
	private static String loginUser(String key) throws Exception {
		return new JSONObject(PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).queryPersistSysString("login_user"))
				.optString(key);
	}

	@Test
	public void profileShowsTheAttributesAndScopesThePortalHolds() {
		assertTrue(im.app.texts().containsAll(java.util.Arrays.asList("王老师", "账号：teacher01", "男", "手机", "138 0000 1111",
				"(公开)", "办公电话", "短号", "6001", "(半公开)")));
		// The e-mail row is at the end of the list and only shows after scrolling.
		MyPage.scrollToEnd(im.app, R.id.user_detail_listview);
		shows(UserDetailActivity.class, "wang@school-o.example");
	}

	@Test
	public void defaultTelephoneIsSavedAndShown() {
		im.clickRow(R.id.user_detail_listview, "办公电话");
		im.waitFor("the telephone screen", () -> im.app.current() instanceof ContactDefaultTelEditActivity);
		assertTrue(im.app.texts().contains("025-83790001"));
		// The trailing space is typed on purpose; the profile shows the number trimmed.
		im.app.type(R.id.editText_default_tel, "025-83790099 ");
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "修改成功");
		shows(UserDetailActivity.class, "025-83790099");
	}

	@Test
	public void shortNumberIsSavedAndShown() throws Exception {
		im.clickRow(R.id.user_detail_listview, "短号");
		im.waitFor("the short number screen", () -> im.app.current() instanceof ContactShortNumEditActivity);
		im.app.type(R.id.phone_short_edit, "6688");
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "修改成功");
		shows(UserDetailActivity.class, "6688");
		// The short number is stored in the login_user JSON under Field4.
		assertEquals("6688", loginUser("Field4"));
	}

	/** The content of the n-th attribute the portal was asked to save. */
	private org.json.simple.JSONObject savedAttribute(int n) {
		// n counts the saves in the order the portal received them, and each save's content
		// parameter is parsed as JSON with json-simple.
		return (org.json.simple.JSONObject) org.json.simple.JSONValue
				.parse(im.portal.saved("/_ids_mobile/updateUserAttribute15").get(n).get("content"));
	}

	/** Back at the profile, which reloads the attributes on its return, opens the saved entry (at its end). */
	private void openSavedEntry() {
		im.waitFor("the profile", () -> im.app.current() instanceof UserDetailActivity);
		// The scroll runs inside the polled condition because the profile reloads after returning
		// and may rebuild its list after the first scroll.
		im.waitFor("025-52229876 at the profile's end", () -> {
			MyPage.scrollToEnd(im.app, R.id.user_detail_listview);
			return im.app.texts().contains("025-52229876");
		});
		im.clickRow(R.id.user_detail_listview, "实验室电话");
		im.waitFor("the attribute", () -> im.app.current() instanceof UpdateSelfInfoActivity);
	}

	@Test
	public void addedAttributeKeepsItsOwnKindWhenItsScopeChangesAndCanBeDeleted() {
		im.app.click(R.id.right_actionbar_base);
		// The first item of the add menu opens the attribute form for a contact telephone.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		im.waitFor("the kinds", () -> im.app.current() instanceof UpdateSelfInfoActivity && im.app.texts().contains("手机"));
		assertTrue(im.app.texts().contains("添加联系电话"));
		im.app.click(R.id.updateselfino_share_layout);
		im.waitFor("the kind and scope picker", () -> im.app.current() instanceof SelectAttributesActivity
				&& im.app.texts().containsAll(java.util.Arrays.asList("家庭电话", "自定义", "本部门")));
		// A custom kind takes the typed name, and 本部门 sets the scope.
		im.clickRow(R.id.simplelistview_attribute_type, "自定义");
		im.app.type(R.id.edittext_edit, "实验室电话");
		im.app.click(R.id.plsBtnConfirm);
		im.clickRow(R.id.simplelistview_attribute_previliege, "本部门");
		im.app.click(R.id.right_actionbar_base);
		shows(UpdateSelfInfoActivity.class, "实验室电话");
		// The 本部门 scope is shown as 半公开 on the form.
		assertTrue(im.app.texts().contains("半公开"));
		im.app.type(R.id.contact_content_edittext, "025-52229876");
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "保存成功");
		assertEquals("实验室电话", savedAttribute(0).get("name"));
		// The 本部门 scope is sent to the portal as "dept".
		assertEquals(java.util.Arrays.asList("dept"), savedAttribute(0).get("shares"));
		openSavedEntry();
		// only the scope changes: the picker finds the entry's own kind among the portal's kinds and keeps it
		assertTrue(im.app.texts().contains("修改联系电话"));
		im.app.click(R.id.updateselfino_share_layout);
		im.waitFor("the picker with the own kind", () -> im.app.current() instanceof SelectAttributesActivity
				&& im.app.texts().contains("实验室电话"));
		im.clickRow(R.id.simplelistview_attribute_previliege, "我的好友");
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the attribute", () -> im.app.current() instanceof UpdateSelfInfoActivity);
		assertTrue(im.app.texts().contains("实验室电话"));
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "保存成功");
		// The same id shows that the second save updated the existing entry. Picking 我的好友 added
		// "friend" to the existing "dept" scope.
		assertEquals(savedAttribute(0).get("id"), savedAttribute(1).get("id"));
		assertEquals("实验室电话", savedAttribute(1).get("name"));
		assertEquals(java.util.Arrays.asList("dept", "friend"), savedAttribute(1).get("shares"));
		openSavedEntry();
		im.app.click(R.id.delete_textview);
		MyPage.tapDialog(im.app, AlertDialog.BUTTON_POSITIVE);
		im.waitFor("the profile", () -> im.app.current() instanceof UserDetailActivity);
		MyPage.scrollToEnd(im.app, R.id.user_detail_listview);
		// After deletion the profile reloads; the extra second lets that finish before asserting
		// that the entry is gone.
		im.app.run(1000);
		assertEquals(1, im.portal.saved("/_ids_mobile/delUserAttribute15").size());
		assertFalse(im.app.texts().contains("实验室电话"));
	}

	/** A value that the portal refuses (here it keeps 11 characters at most) is saved once corrected. */
	@Test
	public void refusedAttributeIsSavedOnceCorrected() {
		// The portal now refuses values longer than 11 characters, so the 14-character number is
		// refused and the 11-digit one is accepted.
		im.portal.attributeLength(11);
		im.app.click(R.id.right_actionbar_base);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		im.waitFor("the kinds", () -> im.app.current() instanceof UpdateSelfInfoActivity && im.app.texts().contains("手机"));
		im.app.type(R.id.contact_content_edittext, "+8613812345678");
		im.app.click(R.id.right_actionbar_base);
		// Waits for the refused call, then runs a further 500 ms so its answer is handled before
		// the field is retyped.
		im.waitFor("the refusal", () -> im.portal.calls("/_ids_mobile/updateUserAttribute15") == 1);
		im.app.run(500);
		im.app.type(R.id.contact_content_edittext, "13812345678");
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "保存成功");
		assertEquals("13812345678", savedAttribute(0).get("value"));
	}

	@Test
	public void pickedAndCroppedAvatarIsUploadedAndServed() throws Exception {
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// The picked image is 300×200, so the square image served later shows that the crop took
		// effect.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
		im.app.click(R.id.user_detail_head_layout);
		Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "选择头像");
		// Delivers the gallery result to the profile. The chooser intent passed here must match
		// the one the activity started, or the result is not routed to it.
		shadowOf(im.app.current()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		im.waitFor("the crop screen", () -> im.app.current() instanceof CropImageActivity);
		im.app.click(R.id.select_crop);
		MyPage.toast(im.app, "头像已更新");
		// After the upload the stored user is marked as having a photo, and the portal serves the
		// new head image.
		assertEquals("1", loginUser("hasPhoto"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9050/_ids_mobile/showHeaderIcon15?userId=10001&sex=1")
				.openConnection();
		assertEquals("image/jpeg", c.getContentType());
		try (InputStream in = c.getInputStream()) {
			BufferedImage head = ImageIO.read(in);
			assertEquals(head.getWidth(), head.getHeight());
		}
	}

	@Test
	public void wrongAttributesAreRefusedBeforeAnyRequest() {
		im.clickRow(R.id.user_detail_listview, "短号");
		im.waitFor("the short number screen", () -> im.app.current() instanceof ContactShortNumEditActivity);
		// Nine digits exceed the short number's maximum length, so the edit is refused locally.
		im.app.type(R.id.phone_short_edit, "123456789");
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "输入的长度超过最大长度");
		im.app.current().onBackPressed();

		im.waitFor("the profile", () -> im.app.current() instanceof UserDetailActivity);
		im.app.click(R.id.right_actionbar_base);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		im.waitFor("the kinds", () -> im.app.current() instanceof UpdateSelfInfoActivity && im.app.texts().contains("手机"));
		// Saving an empty form is refused, and seven digits fail the format check. Neither the
		// short-number edit nor these attempts reach the portal.
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "内容不能为空");
		im.app.type(R.id.contact_content_edittext, "1381234");
		im.app.click(R.id.right_actionbar_base);
		MyPage.toast(im.app, "内容格式不合法");
		assertEquals(0, im.portal.calls("/_ids_mobile/updateUserShortNum"));
		assertEquals(0, im.portal.calls("/_ids_mobile/updateUserAttribute15"));
	}
}
