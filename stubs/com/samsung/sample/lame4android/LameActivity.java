/*
 * Stand-in for com.samsung.sample.lame4android.LameActivity, the LAME sample that turned the
 * chat's voice recordings into MP3 (no registry serves it). init(path) reads the raw recording at
 * path (16 kHz mono, 16-bit big-endian samples, as the chat screen writes them) and writes
 * recording.mp3 next to it, encoded by jump3r (a Java port of LAME).
 */
package com.samsung.sample.lame4android;

import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

public class LameActivity {
	private static final float SAMPLE_RATE = 16000f;
	private static final int BIT_RATE = 32;

	public void init(String path) {
		File raw = new File(path);
		File mp3 = new File(raw.getParentFile(), "recording.mp3");
		LameEncoder encoder = new LameEncoder(new AudioFormat(SAMPLE_RATE, 16, 1, true, true),
				BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(raw));
			out = new FileOutputStream(mp3);
			byte[] pcm = new byte[encoder.getPCMBufferSize()];
			byte[] buf = new byte[encoder.getMP3BufferSize()];
			int len;
			while ((len = fill(in, pcm)) > 0) {
				// whole 16-bit samples only
				out.write(buf, 0, encoder.encodeBuffer(pcm, 0, len - len % 2, buf));
			}
			out.write(buf, 0, encoder.encodeFinish(buf));
		} catch (IOException e) {
			Log.e("LameActivity", "mp3 encoding failed: " + e.getMessage());
			mp3.delete();
		} finally {
			encoder.close();
			close(in);
			close(out);
		}
	}

	private static int fill(InputStream in, byte[] b) throws IOException {
		int n = 0;
		int r;
		while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) {
			n += r;
		}
		return n;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
