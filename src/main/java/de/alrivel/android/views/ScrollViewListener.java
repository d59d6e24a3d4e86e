/*
 * Receives scroll offset changes from two observable scroll view types, one overload each.
 */
package de.alrivel.android.views;

public interface ScrollViewListener {

	void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy);
	
	void onScrollChanged(HorizontalObservableScrollView scrollView, int x, int y,
			int oldx, int oldy);

}
