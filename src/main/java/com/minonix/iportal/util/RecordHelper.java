/*
 * Plays one local audio clip at a time through a single MediaPlayer held by the singleton.
 * startPlayback always stops the previous clip first. Every path that ends playback (stop,
 * completion, error) releases the player and sets it to null, so player is non-null only while a
 * clip is loaded. Listeners hear state changes through onStateChanged and failures through
 * onError.
 */
package com.minonix.iportal.util;

import android.media.MediaPlayer;

/**
 * 语音消息的播放器，同一时间只播放一段；状态变化通过 OnStateChangedListener 通知
 */
public class RecordHelper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private static final int IDLE_STATE = 0;
	private static final int PLAYING_STATE = 2;
	/**
	 * Passed to onError when setting up playback fails; playback errors pass the MediaPlayer what
	 * code instead, so the listener can receive either.
	 */
	private static final int PLAYBACK_ERROR = 1;

	private static RecordHelper instance;
	private MediaPlayer player;
	private int mState = IDLE_STATE;
	private OnStateChangedListener listener;

	public interface OnStateChangedListener {
		void onStateChanged(int state);

		void onError(int error);
	}

	public static synchronized RecordHelper getInstance() {
		if (instance == null) {
			instance = new RecordHelper();
		}
		return instance;
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		this.listener = listener;
	}

	public int getmState() {
		return mState;
	}

	/**
	 * 播放本地音频文件，正在播放的先停止
	 */
	public void startPlayback(String path) {
		// Stopping first means a listener sees IDLE before the new PLAYING state.
		stopPlayback();
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(path);
			// prepare runs synchronously, so a slow file blocks here and a bad path or format
			// throws, which is reported as PLAYBACK_ERROR.
			player.prepare();
			player.start();
		} catch (Exception e) {
			release();
			if (listener != null) {
				listener.onError(PLAYBACK_ERROR);
			}
			return;
		}
		setState(PLAYING_STATE);
	}

	public void stopPlayback() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (IllegalStateException e) {
			// 尚未开始播放
		}
		release();
		setState(IDLE_STATE);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(int state) {
		mState = state;
		if (listener != null) {
			listener.onStateChanged(state);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		release();
		setState(IDLE_STATE);
	}

	/**
	 * Returning true marks the error handled, so MediaPlayer does not also call onCompletion. The
	 * state is reset without an onStateChanged call, so the listener learns of it only through
	 * onError.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		mState = IDLE_STATE;
		if (listener != null) {
			listener.onError(what);
		}
		return true;
	}
}
