package de.alrivel.android.views;

/**
 * Callbacks from HorizontalLockableScrollView. onFlingStopped can fire more than once per gesture:
 * once on ACTION_UP and once from the stop poll.
 */
public interface OnFlingListener {

	/*
	 * Called when a fling starts.
	 */
	void onFlingStarted();

	/*
	 * Called when a fling has stopped.
	 */
	void onFlingStopped();
	
	/*
	 * Called whenever the scroll position changes.
	 */
	void onFlingChanged();

}
