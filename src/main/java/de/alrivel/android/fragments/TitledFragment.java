/*
 * Lets a fragment supply a title and receive list scroll events.
 */
package de.alrivel.android.fragments;

import android.widget.AbsListView;

public interface TitledFragment {
	public String getTitle();
	
	public void onScroll(AbsListView view,
			int firstVisibleItem, int visibleItemCount,
			int totalItemCount);
}
