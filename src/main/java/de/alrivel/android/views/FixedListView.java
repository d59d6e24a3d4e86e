package de.alrivel.android.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.alrivel.android.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

/**
 * A FixedListView mimics some part of Android's ListView behavior. Instead of
 * calling the adapter's getView method for every row, a FixedListView requests
 * the cell height for each row and only adds a cell's view when it needs to be
 * visible. Since a FixedListView will be only shown inside a ScrollView, it
 * does no scrolling. It is helpful if there might be a huge number of rows in
 * it, because it avoids creating a view for every row (like a LinearLayout
 * containing the same number of rows would do).
 *
 */
@SuppressWarnings("deprecation")
public class FixedListView extends ViewGroup {
	@SuppressWarnings("unused")
	private static final String TAG = "FixedListView";

	/**
	 * private class to match cell position with its view and kind.
	 *
	 */
	class CellDummy {
		View cell; // may be null if not visible or disposed
		int height; // in pixel
		int top; // in pixel
		int type;
		int position;

		@Override
		public String toString() {
			return "Cell(" + position + ") y: " + top + "-" + (top + height)
					+ " with View: " + (cell == null ? "NO" : "YES");
		}
	}

	private int topSpace;
	private int height; // the total height needed for this view
	private int minHeight; // the minimal height needed for this view
	private TextView emptyListLabel;
	private ExtendedListAdapter adapter;
	private DataSetObserver observer;

	/**
	 * One entry per adapter row, in position order, so each entry's top is at least the previous
	 * entry's top plus its height.
	 */
	private ArrayList<CellDummy> dummies = new ArrayList<CellDummy>();
	private int heightsComputedForWidth;
	private int visibleTop;
	private int visibleBottom;
	private int cellWidth;
	private String listViewName;

	/**
	 * Views taken off screen are pooled by item view type and only handed back to rows of the same
	 * type.
	 */
	private Map<Integer, Queue<View>> unusedCells;

	public String getListViewName() {
		return listViewName;
	}

	public void setListViewName(String listViewName) {
		this.listViewName = listViewName;
	}

	public FixedListView(Context context) {
		super(context);
		init(context);
	}

	public FixedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FixedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				dataChanged();
			}
		};
		unusedCells = new TreeMap<Integer, Queue<View>>();
		emptyListLabel = new TextView(context);
		emptyListLabel.setText("Kein Adapter gesetzt");
		addView(emptyListLabel);
	}

	public int getTopSpace() {
		return topSpace;
	}

	public void setTopSpace(int newTopSpace) {
		if (topSpace != newTopSpace) {
			topSpace = newTopSpace;
			// Every top starts at topSpace, so all tops must be recomputed; -1 makes the next
			// computeCellHeights call redo them.
			heightsComputedForWidth = -1;
			requestLayout();
		}
	}

	public ExtendedListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ExtendedListAdapter adapter) {
		if (this.adapter != adapter) {
			if (this.adapter != null) {
				try {
					this.adapter.unregisterDataSetObserver(observer);
				} catch (Exception e) {
					// ignore
				}
			}
			this.adapter = adapter;
			if (adapter != null) {
				try {
					// setAdapter and onAttachedToWindow may both register the same observer; the
					// exception from a repeated registration is swallowed.
					adapter.registerDataSetObserver(observer);
				} catch (Exception e) {
					// ignore
				}
			}
			dataChanged();
			// A new pool keeps views built by the previous adapter from being passed as
			// convertView to this one.
			unusedCells = new TreeMap<Integer, Queue<View>>();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (adapter != null) {
			try {
				adapter.unregisterDataSetObserver(observer);
			} catch (Exception e) {
				
			}
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		if (adapter != null) {
			try {
				adapter.registerDataSetObserver(observer);
			} catch (Exception e) {

			}
		}
		super.onAttachedToWindow();
	}

	private void dataChanged() {

		if (adapter != null) {
			showOrHideEmptyListLabel();
		} else {
			emptyListLabel.setText("Kein Adapter gesetzt");
			if (emptyListLabel.getParent() == null) {
				addView(emptyListLabel);
			}
		}

		// force reload of all cells because they might have changed
		for (CellDummy dummy : dummies) {
			if (dummy.cell != null) {
				disposeCell(dummy);
			}
		}
		heightsComputedForWidth = -1;
		// create a dummy for every row; heights are computed on the next
		// measure
		int count = adapter == null ? 0 : adapter.getCount();
		dummies = new ArrayList<FixedListView.CellDummy>(count);
		for (int i = 0; i < count; i++) {
			final FixedListView.CellDummy d = new CellDummy();
			d.position = i;
			d.type = adapter.getItemViewType(i);
			dummies.add(d);
		}
		// Before the first layout no request is needed, because the first measure pass computes
		// the heights anyway.
		if (getWidth() > 0) {
			requestLayout();
		}
	}

	/**
	 * Requires a non-null adapter.
	 */
	private void showOrHideEmptyListLabel() {
		if (adapter.getCount() > 0) {
			removeView(emptyListLabel);
		} else {
			emptyListLabel.setText("Adapter gesetzt, aber leer.");
			if (emptyListLabel.getParent() == null) {
				addView(emptyListLabel);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fallback size of 150dp by 30dp, used when no adapter is set.
		int desiredWidth = Utils.dp(150);
		int desiredHeight = Utils.dp(30);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (adapter != null) {
			// compute desired dimensions from adapter
			cellWidth = adapter.getCellWidth(widthSize - getPaddingLeft() - getPaddingRight());
			desiredWidth = cellWidth;
			computeCellHeights(desiredWidth);

			// minHeight is a floor; with content 80 and minHeight 120, the desired height is 120.
			if (height < minHeight) {
				desiredHeight = minHeight;
			} else {
				desiredHeight = height;
			}
		}

		// Measure Width
		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			// Must be this size
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			width = Math.min(desiredWidth, widthSize);
		} else {
			// Be whatever you want
			width = desiredWidth;
		}

		// Measure Height
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			// Must be this size
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			height = Math.min(desiredHeight, heightSize);
		} else {
			// Be whatever you want
			height = desiredHeight;
		}

		// we know the width of the table. Now measure all children with this
		// width.
		for (CellDummy dummy : dummies) {
			if (dummy.cell != null) {
				// Cells are forced to exactly their precomputed height so that every stored top
				// stays correct.
				dummy.cell.measure(MeasureSpec.makeMeasureSpec(
						width - getPaddingLeft() - getPaddingRight(),
						MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(dummy.height,
								MeasureSpec.EXACTLY));
			}
		}
		setMeasuredDimension(width, height);
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
		requestLayout();
	}

	/**
	 * Stacks the rows below topSpace and caches the result per width. Example: topSpace 10 and
	 * heights 40 and 60 give tops 10 and 50 and a total height of 110.
	 */
	private void computeCellHeights(int tableWidth) {
		if (adapter == null) {
			return;
		}
		if (heightsComputedForWidth != tableWidth) {
			int count = dummies.size();
			int top = topSpace;
			cellWidth = adapter.getCellWidth(tableWidth);
			for (int i = 0; i < count; i++) {
				CellDummy dummy = dummies.get(i);
				dummy.height = adapter.getCellHeight(i, cellWidth);
				dummy.top = top;
				top += dummy.height;
			}
			height = top;
			heightsComputedForWidth = tableWidth;
			// The view is shorter than its content, so a new measure is needed to grow it.
			if (getHeight() < height) {
				requestLayout();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// if no adapter, list is empty.
		// After loading data, data might be empty, too
		if (adapter == null || emptyListLabel.getParent() == this) {
			emptyListLabel.layout(0, topSpace, r - l, b - t);
		} else {
			for (CellDummy dummy : dummies) {
				if (dummy.cell != null) {
					dummy.cell.layout(getPaddingLeft(), dummy.top,
							getWidth() - getPaddingRight(), dummy.top
									+ dummy.height);
				}
			}
		}
	}

	/**
	 * top and bottom are in this view's coordinates. Rows overlapping [top - slack, bottom +
	 * slack] get a view, and all other rows give theirs back to the pool.
	 */
	public void updateRowVisibility(int top, int bottom, int slack) {
		visibleTop = top;
		visibleBottom = bottom;

		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		computeCellHeights(width);
		int disposed = 0;
		int obtained = 0;
		for (CellDummy dummy : dummies) {
			// Strict comparison: a cell ending exactly at visibleTop - slack still counts as
			// visible.
			if (dummy.top + dummy.height < visibleTop - slack) {
				// this cell is above the visible region
				if (dummy.cell != null) {
					disposeCell(dummy);
					disposed++;
				}
			} else if (dummy.top > visibleBottom + slack) {
				// this cell is below the visible region
				if (dummy.cell != null) {
					disposeCell(dummy);
					disposed++;
				}
			} else {
				// this cell is visible
				if (dummy.cell == null) {
					obtainCell(dummy);
					obtained++;
				}
			}
		}

	}

	/**
	 * A pooled view of the same type is passed as convertView, or null if the pool is empty. The
	 * view is measured and laid out at once because it is added while drawing, with no layout pass
	 * before it is drawn.
	 */
	private void obtainCell(CellDummy dummy) {
		if (dummy.cell == null) {
			// try to fill from unused cells of same type
			Queue<View> set = unusedCells.get(dummy.type);
			if (set != null && set.size() > 0) {
				dummy.cell = set.poll();
			}

			dummy.cell = adapter.getView(dummy.position, dummy.cell, this);

			addView(dummy.cell);
			dummy.cell.measure(MeasureSpec.makeMeasureSpec(cellWidth,
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
					dummy.height, MeasureSpec.EXACTLY));
			dummy.cell.layout(getPaddingLeft(), dummy.top, getPaddingLeft() + cellWidth, dummy.top
					+ dummy.height);
		}
	}

	/**
	 * Precondition: dummy.cell is non-null; every caller checks this. The view is pooled before it
	 * is detached from this group.
	 */
	private void disposeCell(CellDummy dummy) {
		View cell = dummy.cell;
		dummy.cell = null;
		Queue<View> set = unusedCells.get(dummy.type);
		if (set == null) {
			set = new LinkedList<View>();
			unusedCells.put(dummy.type, set);
		}
		set.add(cell);
		removeView(cell);
	}

	private String getAdapterName() {
		return adapter == null ? "[No adapter]" : adapter.getClass()
				.getSimpleName();
	}

	@Override
	public String toString() {
		return listViewName == null ? "FixedListView with " + getAdapterName()
				: listViewName + " with " + getAdapterName();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		Rect visibility = null;
		// Returns null when this view or an ancestor is hidden or scrolled out, and then no rows
		// are added or removed.
		visibility = getVisibleRectInOwnCoordiantes(this);
		if (visibility != null) {
			// Runs before the children are drawn, so cells obtained here are drawn in the same
			// pass. The band reaches 5 px above and 130dp below the visible area, so rows about to
			// scroll in already exist.
			updateRowVisibility(visibility.top - 5, visibility.bottom + Utils.dp(130), 0);

		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Return the visible (area) rectangle of a given view in its own
	 * coordinate system. This method is called recursively upwards through
	 * all parents. The returned Rect is stored in the view's tag and reused
	 * on later calls.
	 * 
	 * @param v
	 *            : The view to a compute the visibility rectangle for
	 * @return Null if the view or a parent is invisible. Otherwise, a
	 *         Rect-object with top/left/bottom/right values to visible region.
	 */
	public static Rect getVisibleRectInOwnCoordiantes(View v) {
		// Every view up the parent chain gets a Rect as its tag unless it already holds one, and
		// any other tag it had is replaced.
		if (!(v.getTag() instanceof Rect)) {
			v.setTag(new Rect());
		}
		Rect ownFrameInParentCoordinates = (Rect) v.getTag();
		v.getHitRect(ownFrameInParentCoordinates);
		if (v.getParent() instanceof View) {
			View parentView = (View) v.getParent();
			Rect parentFrameInParentCoordinates = getVisibleRectInOwnCoordiantes(parentView);
			if (parentFrameInParentCoordinates == null) {
				return null;
			} else {
				// test here if the two areas are separated
				if ((ownFrameInParentCoordinates.top >= parentFrameInParentCoordinates.bottom)
						|| (parentFrameInParentCoordinates.top >= ownFrameInParentCoordinates.bottom)) {
					return null;
				}
				// now, ownFrame is the visibible rectangle. It might be
				// beyond the borders, though.
				if (ownFrameInParentCoordinates.top < parentFrameInParentCoordinates.top) {
					ownFrameInParentCoordinates.top = parentFrameInParentCoordinates.top;
				}
				if (ownFrameInParentCoordinates.bottom > parentFrameInParentCoordinates.bottom) {
					ownFrameInParentCoordinates.bottom = parentFrameInParentCoordinates.bottom;
				}
				// since the parent's view is scrolled, consider it's
				// visible area.
				ownFrameInParentCoordinates.top += parentView.getScrollY();
				ownFrameInParentCoordinates.bottom += parentView.getScrollY();
				ownFrameInParentCoordinates.left += parentView.getScrollX();
				ownFrameInParentCoordinates.right += parentView.getScrollX();
			}
		}
		// now translate the coordinates from parent's coordinate system
		// to own coordinates system
		ownFrameInParentCoordinates.offset(-v.getLeft(), -v.getTop());
		return ownFrameInParentCoordinates;
	}
}
