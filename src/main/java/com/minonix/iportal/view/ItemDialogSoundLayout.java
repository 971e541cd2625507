/*
 * Plays the voice clip attached to one chat message and animates its speaker icon while it plays.
 * setChatData shows the clip length, picks which of the two icons is visible from the message
 * direction, and attaches the matching click listener. A click starts playback, or stops it if the
 * shared RecordHelper is busy. Playback uses a cached file named after the chat id, downloading it
 * first when the file is missing or empty. A StateListener registered on the recorder puts the
 * still icon back when playback reaches state 0 or fails.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.util.RecordHelper;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

import org.apache.http.Header;

public class ItemDialogSoundLayout extends LinearLayout {
	public ImageView fromImage;
	private TextView lengthText;
	private ImageView toImage;
	/**
	 * Starts as an empty Chat so getChatData never returns null before setChatData has been
	 * called.
	 */
	private Chat chatData = new Chat();
	/**
	 * Stays null until the first playback, then holds the RecordHelper.getInstance() object, which
	 * every later click checks and reuses.
	 */
	private RecordHelper mRecorder;

	public ItemDialogSoundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.item_dialog_model_sound, this,
				true);
		fromImage = (ImageView) view
				.findViewById(R.id.msg_dialog_detail_sound_other);
		lengthText = (TextView) view
				.findViewById(R.id.msg_dialog_detail_sound_length);
		toImage = (ImageView) view
				.findViewById(R.id.msg_dialog_detail_sound_my);
	}

	public Chat getChatData() {
		return chatData;
	}

	@SuppressLint("DefaultLocale")
	public void setChatData(Chat chatData) {
		this.chatData = chatData;
		// The time length is divided by 1000 to show seconds, so 2340 becomes 2.34 and prints as
		// "2.3"; String.format uses the default locale, so the decimal separator can be a comma.
		float length = chatData.getChatSound().getAudio().getTimeLength() / 1000f;
		String lengthStr = String.format("%.1f", length);
		lengthText.setText(lengthStr);
		// inOut 1 shows toImage, the view bound to the "my" id, and wires toListener; any other
		// value uses fromImage and fromListener.
		if (chatData.getInOut() == 1) {
			toImage.setVisibility(View.VISIBLE);
			fromImage.setVisibility(View.GONE);
			this.setOnClickListener(toListener);
		} else {
			fromImage.setVisibility(View.VISIBLE);
			toImage.setVisibility(View.GONE);
			this.setOnClickListener(fromListener);
		}
	}

	OnClickListener fromListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A null recorder or recorder state 0, the same state StateListener treats as
			// finished, means nothing is playing, so the click starts playback; any other state
			// makes it a stop button.
			if (mRecorder == null || mRecorder.getmState() == 0) {
				String netPath = SeuUtil.analyzeFileUrl(chatData.getChatSound().getAudio().getResId(), chatData.getId());
				playAudio(netPath, false);
			} else {
				stopPlayAudio();
			}
		}
	};

	OnClickListener toListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mRecorder == null || mRecorder.getmState() == 0) {
				String netPath = SeuUtil.analyzeFileUrl(chatData.getChatSound().getAudio().getResId(), chatData.getId());
				// The boolean only chooses which icon and which frame set are animated; the URL is
				// built the same way in both listeners.
				playAudio(netPath, true);
			} else {
				stopPlayAudio();
			}
		}
	};

	private void playAudio(String netPath, final boolean isMe) {
		RequestParams params = new RequestParams();
		// The cache file is keyed by chat id, so a clip is downloaded once and later clicks play
		// it from disk.
		String path = "/sdcard/com.minonix.iportal/voice/" + chatData.getId()
				+ ".mp3";
		final File f = new File(path);
		// Creates the voice directory before the existence check, so a download has a parent
		// folder to write into.
		File parent = f.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}

		// A zero-length file counts as missing and is fetched again, so an empty file left by an
		// earlier download is replaced.
		if (f.exists() && f.length() > 0) {
			// 有本地文件
			if (mRecorder == null) {
				mRecorder = RecordHelper.getInstance();
			}
			mRecorder.startPlayback(f.getAbsolutePath());
			// 自定义一个AnimationDrawable
			AnimationDrawable animationDrawable = new AnimationDrawable();
			
			// Builds three frames, suffixes 1 to 3, at 500 ms each, so one animation cycle lasts
			// 1.5 s and repeats until stopped.
			for (int i = 1; i < 4; i++) {
				String filename = null;
				if (isMe) {
					filename = "chatto_voice_playing_f" + i;
				} else {
					filename = "chatfrom_voice_playing_f" + i;
				}
				// getIdentifier finds the drawable by name at run time in the package named by
				// SeuUtil.SUDY_TAG; the name must match a drawable in that package.
				int resId = getResources().getIdentifier(filename, "drawable",
						SeuUtil.SUDY_TAG);
				animationDrawable.addFrame(getResources().getDrawable(resId),
						500);
			}
			// 设置循环模式
			animationDrawable.setOneShot(false);
			if (isMe) {
				toImage.setVisibility(View.VISIBLE);
				fromImage.setVisibility(View.GONE);
				toImage.setImageDrawable(animationDrawable);
			} else {
				fromImage.setVisibility(View.VISIBLE);
				toImage.setVisibility(View.GONE);
				fromImage.setImageDrawable(animationDrawable);
			}

			// 启动动画
			animationDrawable.start();
			// A new StateListener carrying this animation and direction is set after each start,
			// so the recorder's callbacks stop the animation that is running now.
			mRecorder.setOnStateChangedListener(new StateListener(
					animationDrawable, isMe));

		} else {
			// 无本地文件,需要下载
			SeuHttpClient.getClient().get(netPath, params,
					new SudyFileHttpResponseHandler(f) {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								File file) {
							// Runs the same play-and-animate steps as the cached branch, but only
							// when the downloaded file is non-empty.
							if (file.exists() && file.length() > 0) {
								// 有本地文件
								if (mRecorder == null) {
									mRecorder = RecordHelper.getInstance();
								}
								mRecorder.startPlayback(file.getAbsolutePath());
								// 自定义一个AnimationDrawable
								AnimationDrawable animationDrawable = new AnimationDrawable();
								for (int i = 1; i < 4; i++) {
									String filename = null;
									if (isMe) {
										filename = "chatto_voice_playing_f" + i;
									} else {
										filename = "chatfrom_voice_playing_f"
												+ i;
									}
									int resId = getResources()
											.getIdentifier(filename,
													"drawable",
													SeuUtil.SUDY_TAG);
									animationDrawable
											.addFrame(
													getResources().getDrawable(
															resId), 500);
								}
								// 设置循环模式
								animationDrawable.setOneShot(false);
								if (isMe) {
									toImage.setVisibility(View.VISIBLE);
									fromImage.setVisibility(View.GONE);
									toImage.setImageDrawable(animationDrawable);
								} else {
									fromImage.setVisibility(View.VISIBLE);
									toImage.setVisibility(View.GONE);
									fromImage
											.setImageDrawable(animationDrawable);
								}

								// 启动动画
								animationDrawable.start();
								mRecorder
										.setOnStateChangedListener(new StateListener(
												animationDrawable, isMe));
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, File file) {
						}
					});
		}
	}

	private void stopPlayAudio() {
		mRecorder.stopPlayback();
	}
	
	/**
	 * Restores the still icon once playback ends or fails, using the animation and direction
	 * captured when playback began.
	 */
	class StateListener implements RecordHelper.OnStateChangedListener {
		private AnimationDrawable animationDrawable;
		private boolean isMe;
		
		public StateListener(AnimationDrawable animationDrawable, boolean isMe) {
			this.animationDrawable = animationDrawable;
			this.isMe = isMe;
		}

		@Override
		public void onStateChanged(int state) {
			// Only state 0, treated as finished, resets the icon; other states leave the animation
			// running.
			if (state == 0) {
				animationDrawable.stop();
				if (isMe) {
					toImage.setVisibility(View.VISIBLE);
					fromImage.setVisibility(View.GONE);
					toImage.setImageResource(R.drawable.chatto_voice_playing_f);
				} else {
					fromImage.setVisibility(View.VISIBLE);
					toImage.setVisibility(View.GONE);
					fromImage.setImageResource(R.drawable.chatfrom_voice_playing_f);
				}
			}
			
		}

		@Override
		public void onError(int error) {
			animationDrawable.stop();
			if (isMe) {
				toImage.setVisibility(View.VISIBLE);
				fromImage.setVisibility(View.GONE);
				toImage.setImageResource(R.drawable.chatto_voice_playing_f);
			} else {
				fromImage.setVisibility(View.VISIBLE);
				toImage.setVisibility(View.GONE);
				fromImage.setImageResource(R.drawable.chatfrom_voice_playing_f);
			}
			
		}
	}
}
