/*
 * Receives file messages from another user in a person chat and downloads them from the file
 * details screen, checking the saved bytes, the save folder and how names are kept apart. The
 * portal serves a 30000-byte resource that each message names by resId. FileState.loadFileName
 * gives back where the download for a message id went, and the tests compare that path and delete
 * the file afterwards.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.util.FileUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** M7: a received file downloads from its details (sending one from my files: MsgFileSelectActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class ChatFileTest {
	private ChatSteps steps;
	/**
	 * The content of every served file; its length also drives the size shown on the details
	 * screen.
	 */
	private final byte[] doc = new byte[30000];

	@Before
	public void setUp() throws Exception {
		// Reports external storage as mounted before any step runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < doc.length; i++) {
			// Fills the file with varying bytes (index 2 gives 62), so a truncated or shifted copy
			// fails the byte comparison.
			doc[i] = (byte) (i * 31 + i / 97);
		}
		steps = new ChatSteps();
	}

	@After
	public void tearDown() {
		steps.stop();
	}

	@Test
	public void receivedFileDownloadsFromItsDetailsAndThenOpens() throws Exception {
		String resId = "r-plan";
		steps.im.portal.putResource(resId, doc);
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		// The file message has content type 12 and the document JSON; its id comes back under
		// messageid.
		String id = steps.send(10002, "u:10001", 12, document(resId), resId).getString("messageid");
		steps.im.waitFor("the file row", () -> ChatSteps.rows(chat).getCount() == 1);
		assertTrue(steps.im.app.texts().contains("教学计划.docx"));
		steps.content(chat, 0).performClick();
		steps.im.waitFor("the file details", () -> steps.im.app.current() instanceof DialogFileDetailActivity);
		final Activity details = steps.im.app.current();
		// The details show the size in FileUtil's format, so the test applies the same conversion.
		assertTrue(steps.im.app.texts().contains(FileUtil.changeBtoKb(doc.length)));
		final TextView action = (TextView) details.findViewById(R.id.file_detail_action);
		assertEquals("下载", action.getText().toString());
		steps.im.app.click(R.id.file_detail_action);
		// The action changes from 下载 to 打开 when the download is done.
		steps.im.waitFor("the download", () -> action.getText().toString().equals("打开"));
		File saved = new File(FileState.loadFileName(details, id));
		// Downloads go into the app's file folder on the sdcard.
		assertEquals(new File("/sdcard/com.minonix.iportal/file"), saved.getParentFile());
		assertArrayEquals(doc, Files.readAllBytes(saved.toPath()));
		assertTrue(steps.im.app.texts().contains("已保存在：" + saved.getAbsolutePath()));
		// Removes the download so a later run starts without this name taken.
		saved.delete();
	}

	@Test
	public void twoReceivedFilesOfOneNameWithoutExtensionAreSavedSideBySideInTheFileFolder() throws Exception {
		steps.im.portal.putResource("r-report1", doc);
		steps.im.portal.putResource("r-report2", doc);
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		// Both files are named report with no format; only their resIds differ.
		String first = steps.send(10002, "u:10001", 12, document("report", "", "r-report1"), "r-report1").getString("messageid");
		String second = steps.send(10002, "u:10001", 12, document("report", "", "r-report2"), "r-report2").getString("messageid");
		steps.im.waitFor("the file rows", () -> ChatSteps.rows(chat).getCount() == 2);
		File dir = new File("/sdcard/com.minonix.iportal/file");
		try {
			// The first file keeps the plain name, and the second, in the same folder, gets (1)
			// appended instead of replacing it.
			assertEquals(new File(dir, "report"), download(chat, 0, first));
			steps.im.app.current().onBackPressed();
			steps.im.waitFor("the chat", () -> steps.im.app.current() == chat);
			assertEquals(new File(dir, "report(1)"), download(chat, 1, second));
		} finally {
			// Deletes both downloads even when an assert fails, so a leftover report cannot shift
			// the name the next run gets.
			new File(FileState.loadFileName(chat, first)).delete();
			new File(FileState.loadFileName(chat, second)).delete();
		}
	}

	/** Downloads the file of the chat's row from its details; returns where it was saved. */
	private File download(DialogPersonActivity chat, int position, String id) {
		// Taps the row's content to open its details, downloads and waits for 打开; the path then
		// comes from FileState by message id.
		steps.content(chat, position).performClick();
		steps.im.waitFor("the file details", () -> steps.im.app.current() instanceof DialogFileDetailActivity);
		final TextView action = (TextView) steps.im.app.current().findViewById(R.id.file_detail_action);
		steps.im.app.click(R.id.file_detail_action);
		steps.im.waitFor("the download", () -> action.getText().toString().equals("打开"));
		return new File(FileState.loadFileName(chat, id));
	}

	/**
	 * The default document is 教学计划.docx with format docx.
	 */
	private String document(String resId) throws Exception {
		return document("教学计划.docx", "docx", resId);
	}

	private String document(String name, String format, String resId) throws Exception {
		// The JSON names the file twice, at the top level and inside file, along with the byte
		// size of doc.
		return new JSONObject().put("name", name).put("file", new JSONObject().put("name", name)
				.put("format", format).put("size", doc.length).put("resId", resId)).toString();
	}
}
