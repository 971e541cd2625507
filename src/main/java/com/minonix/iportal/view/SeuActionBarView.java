/*
 * Inflates a fixed three-part bar and applies an ActionBarBuilder in init. The left and right
 * parts show only if one of their options was set, while the center part is always configured and
 * shows its text and icon only when given. Zero means not set throughout: a zero background keeps
 * the existing one, a zero icon hides the icon, and a zero text colour uses the builder's default.
 * After init, updateRightTextView and updateCenterTextView change texts in place without
 * rebuilding the bar.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * The title bar of the screens: a back button on the left, a title (with an optional icon) in the
 * middle and an optional text or icon button on the right. A screen describes it with an
 * ActionBarBuilder, calls init, and hands it to CommonActionBar.
 */
public class SeuActionBarView extends RelativeLayout {

	/** What each part of the bar shows; a part whose options are never set stays hidden. */
	public static class ActionBarBuilder {
		/**
		 * Default text colour, read from resources at construction; used for any text given colour
		 * 0.
		 */
		private int textColor;
		/**
		 * Set by either left option; without it the whole left part is hidden.
		 */
		private boolean hasLeft;
		private int leftIcon;
		private String leftText;
		private int leftBackground;
		private OnClickListener leftListener;
		private int centerBackground;
		private OnClickListener centerListener;
		private String centerText;
		private int centerTextColor;
		private int centerIcon;
		/**
		 * Set by any of the three right options.
		 */
		private boolean hasRight;
		private int rightBackground;
		private OnClickListener rightListener;
		private String rightText;
		private int rightTextColor;
		private int rightIcon;
		private int background;

		public ActionBarBuilder(Context context) {
			textColor = context.getResources().getColor(R.color.view_bar_text);
		}

		/** Left button with an icon; background 0 keeps the bar's own. */
		public void leftViewOptions(int icon, int background, OnClickListener listener) {
			hasLeft = true;
			leftIcon = icon;
			leftBackground = background;
			leftListener = listener;
		}

		/** Left button with a word instead of an icon. */
		public void LeftViewOptions(String text, int background, OnClickListener listener) {
			// Both left options set the same flag and background, so calling both shows the icon
			// and the text together.
			hasLeft = true;
			leftText = text;
			leftBackground = background;
			leftListener = listener;
		}

		/**
		 * There is no flag here: init never changes the center part's visibility.
		 */
		public void centerViewOptions(int background, OnClickListener listener) {
			centerBackground = background;
			centerListener = listener;
		}

		/** Title text; colour 0 is the bar's text colour. */
		public void centerTextViewOptions(String text, int color) {
			centerText = text;
			centerTextColor = color;
		}

		public void centerImageViewOptions(int icon) {
			centerIcon = icon;
		}

		/**
		 * Any right option, even the bare background and listener, makes the right part visible.
		 */
		public void rightViewOptions(int background, OnClickListener listener) {
			hasRight = true;
			rightBackground = background;
			rightListener = listener;
		}

		public void rightTextViewOptions(String text, int color) {
			hasRight = true;
			rightText = text;
			rightTextColor = color;
		}

		public void rightImageViewOptions(int icon) {
			// An icon id of 0 leaves the icon hidden even though the part is shown.
			hasRight = true;
			rightIcon = icon;
		}

		/** Bar background: a drawable or a colour resource. */
		public void actionBarBackgroundOptions(int background) {
			this.background = background;
		}
	}

	private LinearLayout leftLayout;
	private ImageView leftIcon;
	private TextView leftText;
	private LinearLayout centerLayout;
	private TextView centerText;
	private GifMovieView centerIcon;
	private LinearLayout rightLayout;
	private TextView rightText;
	private GifMovieView rightIcon;
	private int defaultTextColor;

	public SeuActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated into this view; every id looked up below must exist in that layout.
		LayoutInflater.from(context).inflate(R.layout.view_seu_actionbar, this, true);
		// 48 dp, e.g. 96 px at density 2.
		setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));
		leftLayout = (LinearLayout) findViewById(R.id.left_actionbar_base);
		leftIcon = (ImageView) findViewById(R.id.left_actionbar_icon_base);
		leftText = (TextView) findViewById(R.id.left_actionbar_text_base);
		centerLayout = (LinearLayout) findViewById(R.id.center_actionbar_base);
		centerText = (TextView) findViewById(R.id.title_actionbar_base);
		centerIcon = (GifMovieView) findViewById(R.id.title_actionbar_icon_base);
		rightLayout = (LinearLayout) findViewById(R.id.right_actionbar_base);
		rightText = (TextView) findViewById(R.id.right_actionbar_text_base);
		rightIcon = (GifMovieView) findViewById(R.id.right_actionbar_icon_base);
	}

	public void init(ActionBarBuilder b) {
		// Stored first because show() uses it for every text given colour 0.
		defaultTextColor = b.textColor;
		// Zero leaves the bar's background as inflated.
		if (b.background != 0) {
			setBackgroundResource(b.background);
		}
		leftLayout.setVisibility(b.hasLeft ? View.VISIBLE : View.GONE);
		if (b.hasLeft) {
			setPart(leftLayout, b.leftBackground, b.leftListener);
			show(leftIcon, b.leftIcon);
			// The left text always gets the default colour.
			show(leftText, b.leftText, 0);
		}
		// The center part is applied on every init, so a builder with no center options clears its
		// listener and makes it unclickable.
		setPart(centerLayout, b.centerBackground, b.centerListener);
		show(centerText, b.centerText, b.centerTextColor);
		show(centerIcon, b.centerIcon);
		rightLayout.setVisibility(b.hasRight ? View.VISIBLE : View.GONE);
		if (b.hasRight) {
			setPart(rightLayout, b.rightBackground, b.rightListener);
			show(rightText, b.rightText, b.rightTextColor);
			show(rightIcon, b.rightIcon);
		}
	}

	/** Shows or hides the right button, with the given word on it. */
	public void updateRightTextView(boolean visible, String text) {
		// Only the right part's visibility and text change; its icon stays as init left it. The
		// text view is made visible in every case, so hiding relies on the part alone.
		rightLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		rightText.setText(text);
		rightText.setVisibility(View.VISIBLE);
	}

	public void updateCenterTextView(String text) {
		centerText.setText(text);
	}

	private void setPart(View part, int background, OnClickListener listener) {
		// Zero keeps the current background. The clickable flag follows the listener, so a null
		// listener makes the part ignore taps.
		if (background != 0) {
			part.setBackgroundResource(background);
		}
		part.setOnClickListener(listener);
		part.setClickable(listener != null);
	}

	private void show(ImageView view, int icon) {
		view.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
		if (icon != 0) {
			view.setImageResource(icon);
		}
	}

	private void show(TextView view, String text, int color) {
		// A null text hides the view; an empty string still shows it.
		view.setVisibility(text != null ? View.VISIBLE : View.GONE);
		view.setText(text);
		view.setTextColor(color != 0 ? color : defaultTextColor);
	}
}
