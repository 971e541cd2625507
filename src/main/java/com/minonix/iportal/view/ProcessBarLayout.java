/*
 * Sizes a second image to show progress as a fraction of the first image's width. setMax stores
 * the total, and each setPrecess stores the count and queues a one-time resize that runs just
 * before the next draw. total must be set to a nonzero value before setPrecess.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.minonix.iportal.R;

public class ProcessBarLayout extends LinearLayout {
	private ImageView oneView;
	private ImageView twoView;
	private int total = 0;
	private int count = 0;
	
	private Context mCtx;

	public ProcessBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCtx = context;
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.processbar_layout, this, true);
		oneView = (ImageView) view.findViewById(R.id.image_one);
		twoView = (ImageView) view.findViewById(R.id.image_two);
	}
	
	public void setMax(int _total) {
		this.total = _total;
	}
	
	/**
	 * The listener reads count only when it runs, so it uses the latest value at draw time.
	 */
	public void setPrecess(int _count) {
		this.count = _count;
		refreshView();
	}
	
	private void refreshView() {
		ViewTreeObserver vto = oneView.getViewTreeObserver();
        // Width is read just before drawing, once measuring is done; each call adds a
        // listener that removes itself after it runs once.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
            	oneView.getViewTreeObserver().removeOnPreDrawListener(this);
            	int width = oneView.getMeasuredWidth();
            	// Multiplying before dividing keeps the integer result accurate: count 3, total 10
            	// and width 200 give 600 / 10 = 60 pixels.
            	int _width =  count * width / total;
            	
            	// Replaces twoView's layout with the computed width and a fixed height of 20
            	// pixels.
            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(_width, 20);
            	twoView.setLayoutParams(params);
                // Returning true lets the current draw go ahead.
                return true;
            }
        });
	}
}
