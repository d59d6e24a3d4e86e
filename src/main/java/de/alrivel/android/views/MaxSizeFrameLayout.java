/*
 * Frame layout that limits its measured size to an optional maximum width and height and raises it
 * to an optional minimum, with the limits read from layout attributes. A value of zero, as the
 * plain constructor sets, turns that limit off.
 */
package de.alrivel.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import de.alrivel.R;

public class MaxSizeFrameLayout extends FrameLayout {

	private final int mMaxWidth;
	private final int mMaxHeight;

	private final int mMinWidth;
	private final int mMinHeight;

	public MaxSizeFrameLayout(Context context) {
		super(context);
		mMaxWidth = 0;
		mMaxHeight = 0;
		mMinWidth = 0;
		mMinHeight = 0;
	}

	public MaxSizeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxSizeFrameLayout);
		// attribute indices: maxWidth, maxHeight, minWidth, minHeight
		mMaxWidth = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
		// Missing maximums default to Integer.MAX_VALUE, which is never smaller than a spec size
		// and so never limits anything.
		mMaxHeight = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
		mMinWidth = a.getDimensionPixelSize(2, 0);
		mMinHeight = a.getDimensionPixelSize(3, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (mMaxWidth > 0 && mMaxWidth < specWidth) {
			int MeasureSpecMode = MeasureSpec.getMode(widthMeasureSpec);
			// Only the size shrinks and the parent's mode is kept, so AT_MOST 500 with a maximum
			// of 300 becomes AT_MOST 300.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpecMode);
		}

		if (mMaxHeight > 0 && mMaxHeight < specHeight) {
			int MeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpecMode);
		}

		// Compares against the original spec size and forces EXACTLY, so a minimum of 200 against
		// a spec of 150 measures at exactly 200.
		if (mMinWidth > 0 && mMinWidth > specWidth) {
			// enforce the minimal width
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMinWidth, MeasureSpec.EXACTLY);
		}

		if (mMinHeight > 0 && mMinHeight > specHeight) {
			// enforce the minimal height
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMinHeight, MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
