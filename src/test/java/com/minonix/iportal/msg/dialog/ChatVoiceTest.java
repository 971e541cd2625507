/*
 * Records a voice message by holding the voice button while a simulated microphone plays a tone,
 * then checks the MP3 the app saves, uploads and sends. It also downloads a received voice message
 * on tap and plays it to its end. The recording source is installed in ShadowAudioRecord by one
 * test and cleared in tearDown, so it does not reach other tests. mp3() encodes one second of raw
 * samples through LameActivity, so the portal serves a real MP3.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.media.AudioRecord;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.util.RecordHelper;
import com.minonix.iportal.view.ItemDialogSoundLayout;
import com.samsung.sample.lame4android.LameActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** M6: a held voice button records, the recording goes out as MP3; a received voice message downloads and plays. */
@RunWith(RobolectricTestRunner.class)
public class ChatVoiceTest {
	private static final File VOICE = new File("/sdcard/com.minonix.iportal/voice");
	private ChatSteps steps;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		steps = new ChatSteps();
	}

	@After
	public void tearDown() {
		// Clearing the source before stop keeps the tone provider from staying installed for later
		// tests.
		ShadowAudioRecord.clearSource();
		steps.stop();
	}

	@Test
	public void heldVoiceButtonRecordsAndTheMp3GoesOutWithItsLength() throws Exception {
		// a new install: the app's voice folder is not there yet
		for (File f : VOICE.listFiles() == null ? new File[0] : VOICE.listFiles()) {
			f.delete();
		}
		VOICE.delete();
		// the microphone hears a 440 Hz tone, in real time
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			long t;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, t++) {
					// 16 kHz samples of a 440 Hz sine at amplitude 8000; t keeps counting across
					// calls, so the wave carries on without a break between reads.
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000));
				}
				try {
					// Sleeping for the samples' own duration (1600 samples take 100 ms) makes
					// recording run at real speed, so the measured length follows how long the
					// button is held.
					Thread.sleep(size * 1000L / 16000);
				} catch (InterruptedException e) {
					return AudioRecord.ERROR;
				}
				return size;
			}
		});
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		steps.im.app.click(R.id.view_dialog_voice_switch);
		View press = chat.findViewById(R.id.view_dialog_voice_press);
		press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		long start = System.currentTimeMillis();
		// The button is held for about 1.6 s while the app's loop keeps running; the recorded
		// length must be at least that and under 5000 ms.
		while (System.currentTimeMillis() - start < 1600) {
			steps.im.app.run(100);
		}
		press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		steps.im.waitFor("the voice row", () -> ChatSteps.rows(chat).getCount() == 1);
		Chat sent = steps.waitLast(chat, Chat.SENT);
		assertEquals(11, sent.getContentType());
		int length = sent.getChatSound().getAudio().getTimeLength();
		assertTrue(length >= 1600 && length < 5000);

		JSONObject got = steps.got(10002);
		String resId = sent.getChatSound().getAudio().getResId();
		assertEquals(resId, got.getJSONArray("attachments").getString(0));
		assertEquals(length, new JSONObject(got.getString("content")).getJSONObject("audio").getInt("timeLength"));
		byte[] mp3 = steps.im.portal.resourceData(resId);
		// The uploaded bytes must equal the file the app saved under the chat id in the voice
		// folder.
		assertArrayEquals(Files.readAllBytes(new File(VOICE, sent.getId() + ".mp3").toPath()), mp3);
		// MPEG audio frames
		assertTrue(mp3.length > 1000 && (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
	}

	@Test
	public void receivedVoiceIsDownloadedOnTapAndPlayedToItsEnd() throws Exception {
		byte[] mp3 = mp3();
		String resId = "r-voice";
		steps.im.portal.putResource(resId, mp3);
		DialogPersonActivity chat = steps.open("u:10002", "李老师");
		String id = steps.send(10002, "u:10001", 11, "{\"audio\":{\"resId\":\"" + resId + "\",\"timeLength\":2300}}", resId)
				.getString("messageid");
		steps.im.waitFor("the voice row", () -> ChatSteps.rows(chat).getCount() == 1);
		ItemDialogSoundLayout sound = (ItemDialogSoundLayout) steps.row(chat, 0).findViewById(R.id.msg_dialog_sound_layout);
		// The row shows the timeLength of 2300 ms as seconds with one decimal.
		assertEquals("2.3", ((TextView) sound.findViewById(R.id.msg_dialog_detail_sound_length)).getText().toString());

		File local = new File(VOICE, id + ".mp3");
		// Deleting any local file makes the tap fetch the recording from the portal.
		local.delete();
		// The media player shadow needs a duration for this path; 2300 ms matches the message and
		// lets playback finish within the 3000 ms run below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2300, 0));
		sound.performClick();
		steps.im.waitFor("the playback", () -> RecordHelper.getInstance().getmState() == 2);
		// Once playback is under way, the downloaded file must hold exactly the portal's bytes.
		assertArrayEquals(mp3, Files.readAllBytes(local.toPath()));
		steps.im.app.run(3000);
		assertEquals(0, RecordHelper.getInstance().getmState());
		local.delete();
	}

	/** One second of a tone, as another phone's recorder makes it. */
	private static byte[] mp3() throws Exception {
		File raw = File.createTempFile("tone", ".raw");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(raw));
		// 16000 samples at 16 kHz make one second of a 330 Hz tone, written as 16-bit big-endian
		// values.
		for (int t = 0; t < 16000; t++) {
			out.writeShort((short) (6000 * Math.sin(2 * Math.PI * 330 * t / 16000)));
		}
		out.close();
		new LameActivity().init(raw.getAbsolutePath());
		// The encoder's output is read from recording.mp3 beside the raw file, and both files are
		// removed after reading.
		File mp3 = new File(raw.getParentFile(), "recording.mp3");
		byte[] data = Files.readAllBytes(mp3.toPath());
		raw.delete();
		mp3.delete();
		return data;
	}
}
