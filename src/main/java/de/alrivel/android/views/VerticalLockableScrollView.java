/*
 * A ScrollView whose scrolling can be switched off and which reports the start of a fling, each
 * scroll change and the end of scrolling to a listener. fling reports the start and posts
 * mScrollChecker, which samples the scroll position every 100 ms until two samples match. A touch
 * release that starts no fling reports the stop directly. When scrolling is disabled, the view
 * neither takes ACTION_DOWN nor intercepts touches, so child views get them.
 */
package de.alrivel.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalLockableScrollView extends ScrollView {

    public VerticalLockableScrollView(Context context) {
        super(context);
    }

    private OnFlingListener mFlingListener;
    /**
     * Last scroll offset sampled by mScrollChecker.
     */
    private int mPreviousPosition;
    private static final int DELAY_MILLIS = 100;

    private boolean mScrollable = true;
    /**
     * Cleared on every touch event before super runs and set again if super starts a fling during
     * that event, so on ACTION_UP false means the release started no fling.
     */
    private boolean mFlingStarted;

    // Polls the scroll position until it stops changing, then reports the end of the fling
    private Runnable mScrollChecker = new Runnable() {
        @Override public void run() {
            int position = getScrollY();
            // Example: samples of 500 then 500 report the stop, while 500 then 620 sample again
            // 100 ms later.
            if (mPreviousPosition - position == 0) {
                mFlingListener.onFlingStopped();
                removeCallbacks(mScrollChecker);
            } else {
                mPreviousPosition = getScrollY();
                postDelayed(mScrollChecker, DELAY_MILLIS);
            }
        }
    };

    public void setOnFlingListener(OnFlingListener mOnFlingListener) {
        this.mFlingListener = mOnFlingListener;
    }

    @Override public void fling(int velocityY) {
        super.fling(velocityY);
        mFlingStarted = true;
        if (mFlingListener != null) {
            mFlingListener.onFlingStarted();
            // The checker is posted only here, and only when a listener is set, so run can call
            // the listener directly.
            post(mScrollChecker);
        }
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        // only continue to handle the touch event if scrolling enabled
        if (!mScrollable && ev.getAction() == MotionEvent.ACTION_DOWN) return false;
        mFlingStarted = false;
        // Returning false above on ACTION_DOWN means the rest of that gesture never reaches this
        // view.
        boolean eventConsumed = super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // we can scroll, so the superclass has handled the event
                return eventConsumed;
            case MotionEvent.ACTION_UP:
                if (eventConsumed && !mFlingStarted && mFlingListener != null) {
                    mFlingListener.onFlingStopped();
                }
            // ACTION_UP falls through on purpose; both cases return eventConsumed.
            default:
                return eventConsumed;
        }
    }

    public int getRectangleOnScreen(Rect r) {
        // Returns how far the view must scroll to bring the rectangle into view.
        return computeScrollDeltaToGetChildRectOnScreen(r);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, the view never intercepts, so child views keep the touch stream.
        return mScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mFlingListener != null) {
            // Called for every scroll change, not only during flings.
            mFlingListener.onFlingChanged();
        }
    }
}
