/*
 * Tests the file picker opened from a person chat after logging in as 10001: the user's files are
 * grouped by age, then by kind under the documents tab, and the checked file comes back to the
 * chat, which sends it as a reference to its stored message instead of uploading it. The helpers
 * tab, fileRow and find locate views by their exact text in the picker's tree.
 */
package com.minonix.iportal.msg.file;

import static com.minonix.iportal.ContactSteps.rows;
import static com.minonix.iportal.ContactSteps.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.ImLogin;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user's message files (M19): listed by age and by kind, and one chosen to send in a chat. */
@RunWith(RobolectricTestRunner.class)
public class MsgFileSelectActivityTest {
	private ImLogin im;

	@Before
	public void setUp() throws Exception {
		im = new ImLogin();
		im.login("teacher01", "Pass1234", 10001);
		// fromType is static, so it is set again before each test and before the picker opens;
		// otherwise a value from another test would stay in effect.
		MsgFileSelectActivity.fromType = 2;
	}

	@After
	public void tearDown() {
		im.stop();
	}

	@Test
	public void filesAreListedByAgeAndKindAndTheChosenOneGoesBackToTheChat() throws Exception {
		Intent chat = new Intent(RuntimeEnvironment.getApplication(), DialogPersonActivity.class)
				.putExtra("userId", "u:10001").putExtra("targetId", "u:10002").putExtra("targetName", "李老师");
		start(im, chat, DialogPersonActivity.class);
		im.waitFor("the input bar", () -> im.app.current().findViewById(R.id.dialog_content_layout).getVisibility() == View.VISIBLE);
		// The chat's file button opens the picker, which first lists three sections by age.
		im.app.current().findViewById(R.id.view_dialog_more_file).performClick();
		im.waitFor("the files", () -> im.app.current() instanceof MsgFileSelectActivity
				&& rows(im.app.current(), R.id.elv_file_view).equals(Arrays.asList("今天", "一周内", "一个月前")));
		final Activity screen = im.app.current();
		im.clickRow(R.id.elv_file_view, "今天");
		assertTrue(im.app.texts().contains("教研计划.docx"));
		// Clicking the file's row checks its box, and the send button shows the count of chosen
		// files as 发送(1).
		fileRow("教研计划.docx").performClick();
		im.app.run(300);
		assertTrue(((CheckBox) fileRow("教研计划.docx").findViewById(R.id.msg_file_check)).isChecked());
		assertTrue(im.app.texts().contains("发送(1)"));

		// the documents, by their kind
		tab("文档").performClick();
		// The documents tab regroups the same files by kind into WORD and PDF sections.
		im.waitFor("the documents", () -> rows(screen, R.id.elv_file_view).equals(Arrays.asList("WORD", "PDF")));
		im.clickRow(R.id.elv_file_view, "PDF");
		assertTrue(im.app.texts().contains("期中试卷.pdf"));

		// The choice made under the age view survives the regrouping: only the docx comes back,
		// though the PDF section was opened.
		im.app.click(R.id.right_actionbar_base);
		im.waitFor("the choice", () -> screen.isFinishing());
		@SuppressWarnings("unchecked")
		List<ChatFile> files = (List<ChatFile>) shadowOf(screen).getResultIntent().getSerializableExtra("fileItemSelectList");
		assertEquals(1, files.size());
		assertEquals("教研计划.docx", files.get(0).getName());
		assertEquals("d1", files.get(0).getChatId());
		assertEquals(1, files.get(0).getLocalNet());
		// the chat sends the server's file as a reference to its message, without an upload
		im.waitFor("the file message", () -> im.xmpp.received("sendMessage").size() == 1);
		String message = im.xmpp.received("sendMessage").get(0).get("message");
		// The sent message refers to the stored message d1, and no resUpload call is made.
		assertTrue(message, message.contains("ref:d1:r-d1") && message.contains("教研计划.docx"));
		assertEquals(0, im.portal.calls("/im/resUpload"));
	}

	/**
	 * Takes the first view under the tab bar whose text matches exactly; get(0) throws if no such
	 * view exists.
	 */
	private View tab(String name) {
		List<View> found = new ArrayList<View>();
		find(im.app.current().findViewById(R.id.msg_file_tabs), name, found);
		return found.get(0);
	}

	/** The row of the file in the expanded section's list. */
	private View fileRow(String name) {
		List<View> found = new ArrayList<View>();
		find(im.app.current().findViewById(R.id.elv_file_view), name, found);
		View v = found.get(0);
		while (!(v.getParent() instanceof ListView) || v.getParent() == im.app.current().findViewById(R.id.elv_file_view)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * Depth-first over the view tree, collecting every TextView whose text matches exactly, in
	 * tree order; buttons count too, as they are TextViews.
	 */
	private static void find(View v, String text, List<View> found) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			found.add(v);
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			find(((android.view.ViewGroup) v).getChildAt(i), text, found);
		}
	}
}
