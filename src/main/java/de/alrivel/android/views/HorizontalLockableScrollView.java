/*
 * Horizontal scroller whose touch scrolling can be switched off, and which reports the start,
 * progress and stop of a fling to an optional OnFlingListener. A fling starts a poll that reposts
 * itself until the scroll offset is the same at two checks in a row, and every scroll change is
 * passed on while it runs. While locked, the view refuses to intercept touches and returns false
 * for ACTION_DOWN.
 */
package de.alrivel.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HorizontalLockableScrollView extends HorizontalScrollView {
	private OnFlingListener mFlingListener;

	private static final int DELAY_MILLIS = 100;

	private double x = 0;
	private double y = 0;

	private int mPreviousPosition;

	private boolean mScrollable = true;

	private boolean mFlinging = false;

	public HorizontalLockableScrollView(Context context) {
		super(context);
	}

	public void setOnFlingListener(OnFlingListener mOnFlingListener) {
		mFlingListener = mOnFlingListener;
	}

	/**
	 * Runnable to check if ScrollView has stopped flying.
	 */
	private Runnable mScrollChecker = new Runnable() {
		public void run() {
			int position = getScrollX();

			// Compares the current horizontal offset with the one saved on the previous run, so
			// 340 followed by 340 means the fling has ended; otherwise the check runs again
			// DELAY_MILLIS later.
			if (mPreviousPosition - position == 0) {
				mFlinging = false;
				if (mFlingListener != null)
					mFlingListener.onFlingStopped();

				removeCallbacks(mScrollChecker);
			} else {
				mPreviousPosition = getScrollX();

				postDelayed(mScrollChecker, DELAY_MILLIS);
			}
		}
	};

	@Override
	public void fling(int velocityX) {
		super.fling(velocityX);

		// The poll only starts when a listener is set, so without one mFlinging stays false.
		if (mFlingListener != null) {
			mFlingListener.onFlingStarted();
			mFlinging = true;

			post(mScrollChecker);
		}
	}

	/**
	 * Enable or disable scrolling for the ScrollView.
	 * 
	 * @param scrollable
	 *            Whether or not to enable scrolling for the ScrollView.
	 */
	public void setScrollingEnabled(boolean scrollable) {
		mScrollable = scrollable;
	}

	/**
	 * Whether or not the ScrollView is scrollable.
	 */
	public boolean isScrollable() {
		return mScrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean touch = super.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false while locked declines the gesture, so its later events are not
			// delivered to this view.
			return mScrollable ? touch : mScrollable;

		case MotionEvent.ACTION_UP:
			// A release with no fling running reports a stop at once, then falls through to return
			// the result from super.
			if (touch && mFlingListener != null && !mFlinging)
				mFlingListener.onFlingStopped();

		default:
			return touch;
		}
	}

	public int getRectangleOnScreen(Rect r) {
		return this.computeScrollDeltaToGetChildRectOnScreen(r);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mScrollable ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mFlingListener != null) {
            mFlingListener.onFlingChanged();
        }
	}

}
