package eu.janmuller.android.simplecropimage;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

/**
 * A SherlockFragment that tells registered listeners about its life cycle (created, started,
 * stopped, destroyed). Background jobs use it to show their progress dialog only while the
 * fragment is started and to drop it when the fragment goes away.
 */
public class MonitoredFragment extends SherlockFragment {

	/**
	 * Life cycle callbacks of a {@link MonitoredFragment}.
	 */
	public interface LifeCycleListener {
		void onFragmentCreated(MonitoredFragment fragment);

		void onFragmentStarted(MonitoredFragment fragment);

		void onFragmentStopped(MonitoredFragment fragment);

		void onFragmentDestroyed(MonitoredFragment fragment);
	}

	private final ArrayList<LifeCycleListener> mListeners = new ArrayList<LifeCycleListener>();

	public void addLifeCycleListener(LifeCycleListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeLifeCycleListener(LifeCycleListener listener) {
		mListeners.remove(listener);
	}

	/** A copy, so listeners may remove themselves while being called. */
	private ArrayList<LifeCycleListener> listeners() {
		return new ArrayList<LifeCycleListener>(mListeners);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (LifeCycleListener listener : listeners()) {
			listener.onFragmentCreated(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		for (LifeCycleListener listener : listeners()) {
			listener.onFragmentStarted(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		for (LifeCycleListener listener : listeners()) {
			listener.onFragmentStopped(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (LifeCycleListener listener : listeners()) {
			listener.onFragmentDestroyed(this);
		}
	}
}
