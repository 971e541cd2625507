/*
 * Shows text-only guide pages from the guide_pages array in a ViewPager, with one button that
 * advances page by page and, on the last page, starts the normal entry flow through InitUtil.
 * While that flow waits for the client configuration, the activity listens on the Otto bus for
 * InitClientConfigEvent and runs goOn again. It is registered on the bus only between onResume and
 * onPause.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.InitClientConfigEvent;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;

/**
 * 首次启动的引导页。最后一页点“开始使用”后按启动页的流程继续（升级提示、广告或进入主页），
 * InitUtil.passToMainActivity 会记下 noNeedGuide1.0，之后不再显示引导。
 */
public class GuideActivity extends BaseActivity {

	private ViewPager pager;
	private Button startButton;
	private String[] pages;
	private InitUtil initUtil;
	/**
	 * True while entry is pending on the client configuration; only then does an
	 * InitClientConfigEvent trigger another goOn.
	 */
	private boolean waiting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_guide);
		pages = getResources().getStringArray(R.array.guide_pages);
		pager = (ViewPager) findViewById(R.id.guide_pager);
		startButton = (Button) findViewById(R.id.guide_start);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(GuideActivity.this);
				page.setGravity(Gravity.CENTER);
				page.setTextSize(22);
				page.setTextColor(getResources().getColor(R.color.white_bg));
				page.setText(pages[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Only the last page shows the start label, e.g. with 3 pages only position 2
				// does; every other page shows the next label.
				startButton.setText(position == pages.length - 1 ? R.string.guide_start : R.string.guide_next);
			}
		});
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int current = pager.getCurrentItem();
				if (current < pages.length - 1) {
					pager.setCurrentItem(current + 1);
				} else {
					enterApp();
				}
			}
		});
	}

	private void enterApp() {
		// Disabled so repeated taps cannot start the entry flow more than once; nothing here
		// enables it again.
		startButton.setEnabled(false);
		initUtil = new InitUtil(this);
		initUtil.Enter_App_Tag = PreferenceUtil.getInstance(this).queryPersistSysBoolean("Enter_App_Tag");
		goOn();
	}

	private void goOn() {
		long tag = PreferenceUtil.getInstance(this).queryPersistSysLong("Init_Net_Config_Tag");
		// An Init_Net_Config_Tag of 1 or a set Enter_App_Tag means no further wait; any other tag
		// value with Enter_App_Tag false sets waiting, so the next config event calls goOn again.
		waiting = tag != 1L && !initUtil.Enter_App_Tag;
		initUtil.upgradeAdvert();
	}

	/**
	 * 点“开始使用”时客户端配置还在加载或加载失败（InitUtil 显示等待框或重试框），加载结束后再按结果继续。
	 */
	@Subscribe
	public void onInitClientConfig(InitClientConfigEvent event) {
		// The isFinishing check ignores events that arrive after the entry flow has already left
		// this activity.
		if (waiting && !isFinishing()) {
			goOn();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register and unregister are paired with resume and pause, so an event posted while the
		// activity is paused is not delivered.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}
}
