/*
 * Bottom tab bar that reports the checked tab to a listener by id and carries an unread-count
 * badge. onFinishInflate finds or inflates the tabs, finds or creates the badge, and hooks the
 * RadioGroup. The tabs and the badge exist only after that, so setBadgeViewText relies on it
 * having run.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.minonix.iportal.R;

/**
 * Tab bar of the main screen: home, news, messages and apps, with the unread count on the
 * message tab and a red dot on the app tab (app_footer_update, which the screens show and hide).
 * Checking a tab, by a tap or from code, calls the listener with the tab's id.
 */
public class FooterView extends FrameLayout {

	public interface FooterOnSelectedListerner {
		void onNavSelected(int id);
	}

	private FooterOnSelectedListerner listener;
	private BadgeView badgeView;

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Uses the tabs that the screen's layout puts inside, or else its own. */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Inflates view_footer into this view only when the including layout has no
		// radioGroup_footer, so a layout's own tabs come first.
		if (findViewById(R.id.radioGroup_footer) == null) {
			LayoutInflater.from(getContext()).inflate(R.layout.view_footer, this, true);
		}
		badgeView = (BadgeView) findViewById(R.id.view_footer_badge);
		if (badgeView == null) {
			// With no badge in the layout, one is made hidden and added to msg_footer_cover.
			badgeView = new BadgeView(getContext(), null);
			badgeView.setVisibility(GONE);
			((ViewGroup) findViewById(R.id.msg_footer_cover)).addView(badgeView,
					new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			badgeView.setBadgePosition(2);
		}
		RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup_footer);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// -1 comes when the check is cleared, which selects no tab.
				if (checkedId != -1 && listener != null) {
					// The id is the view id of the checked button, so listeners compare it with
					// the R.id values of the tab buttons.
					listener.onNavSelected(checkedId);
				}
			}
		});
	}

	public void setFooterOnSelectedListerner(FooterOnSelectedListerner listener) {
		this.listener = listener;
	}

	/** Unread count on the message tab: hidden at 0, "99+" above 99. */
	public void setBadgeViewText(long count) {
		// Negative counts hide the badge too.
		if (count <= 0) {
			badgeView.hide();
		} else {
			badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
			badgeView.show();
		}
	}
}
