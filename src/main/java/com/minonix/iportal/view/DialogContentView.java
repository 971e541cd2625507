/*
 * Builds the chat input bar from view_dialog_content and keeps its parts in step: the text field
 * or the voice button, the send button or the more button, and at most one of the emoticon and
 * more panels. The soft keyboard is hidden whenever a panel or voice mode takes over. Sends, voice
 * gestures and attachment requests leave the view through the listeners and through the activity
 * given to setActivity. Until setActivity is called the attachment buttons do nothing, and their
 * results come back to that activity's onActivityResult under the request codes in the class
 * comment.
 */
package com.minonix.iportal.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minonix.iportal.R;
import com.minonix.iportal.app.publisharticle.SelectArticlePicWindow;
import com.minonix.iportal.msg.dialog.DialogLinkActivity;
import com.minonix.iportal.msg.dialog.DialogMapActivity;
import com.minonix.iportal.msg.file.MsgFileSelectActivity;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SmileyParser;
import com.minonix.iportal.util.SoftInputUtil;

/**
 * Input bar of a chat: text with emoticons and a send button, a press-and-hold voice button, and
 * a panel that picks a picture (request 1000), files (request 999), a location (5019) or a link
 * (5020) for the activity set with setActivity.
 */
public class DialogContentView extends LinearLayout {

	/**
	 * Receives the raw input text on every send tap, including blank text.
	 */
	public interface SendListerner {
		void sendClick(String msg);
	}

	/** The voice button's gesture; needSend is false once the finger slides up off the button. */
	public interface VoiceListener {
		void setDown(View view, MotionEvent motionEvent);

		void setMove(View view, MotionEvent motionEvent, boolean needSend);

		void setUp(View view, MotionEvent motionEvent, boolean needSend);
	}

	private Activity activity;
	private SendListerner sendListerner;
	private VoiceListener voiceListener;
	private EditText input;
	private Button voiceSwitch;
	private Button voicePress;
	private Button moreButton;
	private Button sendButton;
	private GridView emotionPanel;
	private View morePanel;
	private SmileyParser parser;

	public DialogContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Inflating with attachToRoot true adds the layout's children directly to this
		// LinearLayout, so findViewById on this works at once.
		LayoutInflater.from(context).inflate(R.layout.view_dialog_content, this, true);
		input = (EditText) findViewById(R.id.view_dialog_input);
		voiceSwitch = (Button) findViewById(R.id.view_dialog_voice_switch);
		voicePress = (Button) findViewById(R.id.view_dialog_voice_press);
		moreButton = (Button) findViewById(R.id.view_dialog_more);
		sendButton = (Button) findViewById(R.id.view_dialog_send);
		emotionPanel = (GridView) findViewById(R.id.view_dialog_emotion_panel);
		morePanel = findViewById(R.id.view_dialog_more_panel);

		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Send takes the place of the more button while there is text.
				sendButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				moreButton.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
			}
		});
		input.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the text field closes both panels without hiding the keyboard, so the
				// keyboard can come up for typing.
				showPanel(null);
			}
		});
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener gets the text even when it is blank; the field is cleared only when
				// something other than spaces was sent, so stray spaces stay.
				String msg = input.getText().toString();
				if (sendListerner != null) {
					sendListerner.sendClick(msg);
				}
				if (msg.trim().length() > 0) {
					input.setText("");
				}
			}
		});
		voiceSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles voice mode: it turns on when the press button is hidden and off when it
				// is shown.
				setVoiceMode(voicePress.getVisibility() != View.VISIBLE);
			}
		});
		findViewById(R.id.view_dialog_emotion).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves voice mode first so that the emoticon text has a visible field to go
				// into.
				setVoiceMode(false);
				showEmotions();
			}
		});
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping more again closes its panel.
				showPanel(morePanel.getVisibility() == View.VISIBLE ? null : morePanel);
			}
		});
		findViewById(R.id.view_dialog_more_pic).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without an activity, the attachment buttons do nothing.
				if (activity != null) {
					activity.startActivityForResult(new Intent(activity, SelectArticlePicWindow.class), 1000);
				}
			}
		});
		findViewById(R.id.view_dialog_more_file).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity != null) {
					activity.startActivityForResult(new Intent(activity, MsgFileSelectActivity.class), 999);
				}
			}
		});
		findViewById(R.id.view_dialog_more_position).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity != null) {
					activity.startActivityForResult(new Intent(activity, DialogMapActivity.class), SettingManager.DialogMapActivity_FORRESULT);
				}
			}
		});
		findViewById(R.id.view_dialog_more_link).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity != null) {
					activity.startActivityForResult(new Intent(activity, DialogLinkActivity.class), SettingManager.DialogLinkActivity_FORRESULT);
				}
			}
		});
		voicePress.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onVoiceTouch(v, event);
				// Consuming every event keeps the move and up events of the whole gesture coming
				// to this listener.
				return true;
			}
		});
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setSendListerner(SendListerner listener) {
		sendListerner = listener;
	}

	public void setVoiceListener(VoiceListener listener) {
		voiceListener = listener;
	}

	private void onVoiceTouch(View v, MotionEvent event) {
		// Sliding more than 50 dp above the button cancels the recording.
		boolean needSend = event.getY() > -50 * getResources().getDisplayMetrics().density;
		// getY is measured from the button's top and is negative above it. At density 2.0 the
		// limit is -100 px, so y = -120 cancels while y = -80 still sends.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setPressed(true);
			voicePress.setText("松开 结束");
			if (voiceListener != null) {
				voiceListener.setDown(v, event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			voicePress.setText(needSend ? "松开 结束" : "松开手指，取消发送");
			if (voiceListener != null) {
				voiceListener.setMove(v, event, needSend);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setPressed(false);
			voicePress.setText("按住 说话");
			if (voiceListener != null) {
				// A cancelled gesture, for example one taken over by a parent, never sends, even
				// if the finger was still over the button.
				voiceListener.setUp(v, event, needSend && event.getAction() == MotionEvent.ACTION_UP);
			}
			break;
		}
	}

	private void setVoiceMode(boolean voice) {
		voicePress.setVisibility(voice ? View.VISIBLE : View.GONE);
		input.setVisibility(voice ? View.GONE : View.VISIBLE);
		voiceSwitch.setText(voice ? "键盘" : "语音");
		if (voice) {
			// Entering voice mode closes the panels and the keyboard; leaving it only brings back
			// the text field.
			showPanel(null);
			SoftInputUtil.hideSoftInput(input);
		}
	}

	/** Shows one of the two panels, or none. */
	private void showPanel(View panel) {
		// Passing null hides both panels; the reference comparison leaves only the chosen panel
		// visible.
		emotionPanel.setVisibility(panel == emotionPanel ? View.VISIBLE : View.GONE);
		morePanel.setVisibility(panel == morePanel ? View.VISIBLE : View.GONE);
		if (panel != null) {
			// The keyboard is hidden only when a panel opens, so closing the panels does not
			// dismiss it.
			SoftInputUtil.hideSoftInput(input);
		}
	}

	/** Toggles the emoticon grid; a tap on an emoticon types its text, shown as the picture. */
	private void showEmotions() {
		if (emotionPanel.getVisibility() == View.VISIBLE) {
			showPanel(null);
			return;
		}
		// The parser and adapter are built the first time the grid opens and reused afterwards.
		if (parser == null) {
			parser = new SmileyParser(getContext());
			emotionPanel.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() {
					return parser.mSmileyTexts.length;
				}

				@Override
				public Object getItem(int position) {
					return parser.mSmileyTexts[position];
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
					// Drawables are looked up by the name smiley_ plus the position in SUDY_TAG's
					// package, so their numbering must follow the order of mSmileyTexts.
					view.setImageResource(getResources().getIdentifier("smiley_" + position, "drawable", SeuUtil.SUDY_TAG));
					return view;
				}
			});
			emotionPanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// getSelectionStart is -1 when the field has no cursor, and then the emoticon
					// is inserted at the start.
					int cursor = Math.max(0, input.getSelectionStart());
					input.getText().insert(cursor, parser.replace(parser.mSmileyTexts[position], false));
				}
			});
		}
		showPanel(emotionPanel);
	}
}
