/*
 * Horizontal scroller that tracks whether a finger is down and whether the content is still
 * moving, and passes every scroll change to an optional ScrollViewListener. A touch is marked as
 * started when ACTION_DOWN passes through interception, and is marked as ended only through
 * onTouch.
 */
package de.alrivel.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class HorizontalObservableScrollView extends HorizontalScrollView {

	MotionEvent event;
	boolean currentlyScrolling;
	boolean currentlyTouching;
	int slowDownThreshold = 1;

	public HorizontalObservableScrollView(Context context) {
		super(context);
	}

	public HorizontalObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalObservableScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isCurrentlyScrolling() {
		return currentlyScrolling;
	}

	public boolean isCurrentlyTouching() {
		return currentlyTouching;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			currentlyTouching = true;
			break;

		default:
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	private ScrollViewListener scrollViewListener = null;

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	/**
	 * Returns true on release or cancel only when no scrolling is in progress; every other event
	 * returns false.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			currentlyTouching = false;
			if (!currentlyScrolling) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// With a threshold of 1, only an unchanged x counts as stopped, while a step of 3 pixels
		// marks the view as scrolling.
		if (Math.abs(x - oldx) < slowDownThreshold) {
			currentlyScrolling = false;
			if (!currentlyTouching) {
			}
		} else {
			currentlyScrolling = true;
		}

		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

}
