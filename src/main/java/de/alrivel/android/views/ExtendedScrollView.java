/*
 * Scroll view that passes scroll changes to an optional listener and redraws any FixedListView
 * nested inside it. Once linked, it also resizes the shared FakeActionBarManager header from
 * scroll deltas. In turn it hears header height changes, keeps the scroll at least as far as the
 * header has shrunk, and stretches the scroll bar by the share of the view the header hides. The
 * currentlyNotifying flag blocks scroll handling while the view is changing the header or
 * scrolling in reply, which breaks the feedback loop.
 */
package de.alrivel.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.Utils;

public class ExtendedScrollView extends ScrollView implements FakeActionBarManager.FakeActionBarResizeListener {
	public static interface ScrollViewListener {
		void onScrollChanged(ExtendedScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollViewListener scrollViewListener = null;
	boolean notifyFakeActionBarManager;
	/**
	 * Last scroll top handled by onScrollChanged; a repeat of the same value is ignored.
	 */
	int offset;
	private boolean currentlyNotifying;
	private float hiddenRatio;

	@SuppressLint("NewApi")
	public ExtendedScrollView(Context context) {
		super(context);

		if (Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(OVER_SCROLL_NEVER);
		}
	}

	public ExtendedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		updateHiddenRatio(FakeActionBarManager.getInstance().getCurrentHeight());

		// Setting offset to current + 1 gets past the repeat check, so a relayout sends the
		// current position again with zero delta; because oldt equals t, the header is not
		// resized.
		if (changed && !currentlyNotifying) {
			int current = getScrollOffset();
			offset = current + 1;
			onScrollChanged(0, current, 0, current);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (offset == t || currentlyNotifying) {
			return;
		}

		offset = t;
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}

		notifiyChildrenAboutScrollChange(t, oldt, this);

		if (notifyFakeActionBarManager && oldt != t) {
			currentlyNotifying = true;
			// Scrolling up inside the fading border (90dp on screens up to 590dp wide, 120dp
			// otherwise) uses resizeOnTop, and any other delta uses resizeIfPossible. The delta is
			// positive when scrolling up: oldt 300 to t 280 passes 20.
			if (getScrollY() <= getScrollViewFadingBorder() && oldt > t) {
				FakeActionBarManager.getInstance().resizeOnTop((oldt - t));
			} else {
				FakeActionBarManager.getInstance().resizeIfPossible((oldt - t));
			}
			currentlyNotifying = false;
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	private int getScrollViewFadingBorder() {
		return (Utils.getScreenWidthInDp() <= 590) ? Utils.dp(90) : Utils.dp(120);
	}

	private void notifiyChildrenAboutScrollChange(int t, int oldt, ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);

			if (v instanceof FixedListView) {
				v.invalidate();
			} else if (v instanceof ViewGroup) {
				// Scroll tops are shifted into each nested group's coordinates by subtracting its
				// top, but only FixedListView children act on the change, by redrawing.
				notifiyChildrenAboutScrollChange(t - v.getTop(), oldt - v.getTop(), (ViewGroup) v);
			}
		}
	}

	public void linkToFakeActionBarManager() {
		this.notifyFakeActionBarManager = true;

		FakeActionBarManager.getInstance().addListener(this, true);
	}

	public int getScrollOffset() {
		return offset;
	}

	@Override
	public void onFakeActionBarChangedHeight(int newHeight) {
		currentlyNotifying = true;
		FakeActionBarManager fabm = FakeActionBarManager.getInstance();

		updateHiddenRatio(newHeight);

		// Each pixel the header shrinks below its maximum needs one pixel of scroll: max 200 and
		// new height 150 force a scroll of at least 50. scrollTo runs while the flag is set, so
		// its onScrollChanged returns early and offset stays unchanged.
		int minScrollOffset = fabm.getMaxHeight() - newHeight;
		if (offset < minScrollOffset) {
			scrollTo(0, minScrollOffset);
		}

		currentlyNotifying = false;
	}

	@Override
	public void changedTopSpace(int newTopSpace) {
		// nop
	}

	private void updateHiddenRatio(int h) {
		FakeActionBarManager fabm = FakeActionBarManager.getInstance();
		// Header height 150, minimum 50, indicator 0 and view height 1000 give (150 - 50 + 0) /
		// 1000 = 0.1.
		hiddenRatio = (h - fabm.getMinHeight() + fabm.getPagerIndicatorHeight()) / (float) getHeight();
	}

	@SuppressLint("NewApi")
	@Override
	protected int computeVerticalScrollExtent() {
		return super.computeVerticalScrollExtent();
	}

	@SuppressLint("NewApi")
	@Override
	protected int computeVerticalScrollOffset() {
		// The hidden part counts as scroll already done: with range 900 and ratio 0.1, extraOffset
		// is 900 * 0.1 / 0.9 = 100.
		int extraOffset = (int) ((super.computeVerticalScrollRange() * hiddenRatio) / (1 - hiddenRatio));

		return super.computeVerticalScrollOffset() + extraOffset;
	}

	@SuppressLint("NewApi")
	@Override
	protected int computeVerticalScrollRange() {
		// With range 900 and ratio 0.1 this gives 900 / 0.9 = 1000, matching the extra offset
		// above.
		return (int) (super.computeVerticalScrollRange() / (1 - hiddenRatio));
	}

	/**
	 * Clears the flag that blocks scroll handling and header resizing.
	 * onFakeActionBarChangedHeight also clears it when it finishes.
	 */
	public void allowActionBarResize() {
		currentlyNotifying = false;
	}

	/**
	 * Sets the flag that blocks scroll handling and header resizing. onScrollChanged then returns
	 * early, so the flag stays set until allowActionBarResize or onFakeActionBarChangedHeight
	 * clears it.
	 */
	public void doNotResizeActionBar() {
		currentlyNotifying = true;
	}
}
