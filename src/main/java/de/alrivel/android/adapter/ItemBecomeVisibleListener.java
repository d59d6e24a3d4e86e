package de.alrivel.android.adapter;

import android.widget.AbsListView;

/**
 * Fires the <code>itemsBecomeVisible</code> event of the <code>VisibilityChangeHandler</code> as soon as
 * the ListView was scrolled to a new position and is in rest state.
 */
public class ItemBecomeVisibleListener implements AbsListView.OnScrollListener {
	public interface VisibilityChangeHandler {
		public void itemsBecomeVisible(int firstVisibleItem, int lastVisibleItem);
	}
	
	private int firstVisibleItem = 0;
	private int lastVisibleItem = 0;
	private boolean fired = false;
	private VisibilityChangeHandler handler;
	
	public ItemBecomeVisibleListener(VisibilityChangeHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Scroll callbacks with no visible items keep the previous range.
		if (visibleItemCount > 0) {
			// Any scroll with visible rows re-arms firing, so the next idle state reports even if
			// the range did not change.
			this.fired = false;
			
			this.firstVisibleItem = firstVisibleItem;
			// The last index is exclusive: first item 3 with 5 visible gives 3 and 8.
			this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView v, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// the scrolled items are in rest state
			fireItemsBecomeVisible(this.firstVisibleItem, this.lastVisibleItem);
		}
	}
	
	public void fireItemsBecomeVisible(int firstItemIndex, int lastItemIndex) {
		// Reports only when re-armed or when the range differs from the last one reported, so
		// repeated idle states over the same range fire once.
		if (!this.fired || this.firstVisibleItem != firstItemIndex || this.lastVisibleItem != lastItemIndex) {
			this.firstVisibleItem = firstItemIndex;
			this.lastVisibleItem = lastItemIndex;
			
			handler.itemsBecomeVisible(this.firstVisibleItem, this.lastVisibleItem);
			
			this.fired = true;
		}
		
	}
}
