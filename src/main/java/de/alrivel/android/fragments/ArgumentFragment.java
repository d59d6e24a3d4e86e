/*
 * Base fragment that hands argument bundles to subclasses through onNewArguments, including
 * bundles passed to setArguments after the fragment is already running. The constructor installs
 * an empty bundle, and each changed bundle is copied into it in place with the current time added.
 * onSaveInstanceState stores the arguments with a save time; onViewStateRestored replays them only
 * if they were stamped after that save, or when onActivityCreated has not yet run. A
 * FragmentUiLoadListener is told once the first view is created, or at once if it is set
 * afterwards.
 */
package de.alrivel.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import de.alrivel.android.utils.Utils;

public abstract class ArgumentFragment extends SherlockFragment {

	private static final String BUNDLE_KEY_TIMESTAMP = "BUNDLE_KEY_TIMESTAMP";
	private static final String BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS";

	private FragmentUiLoadListener listener;
	private boolean uiLoaded;

	private boolean onCreateFinished = false;


	public interface FragmentUiLoadListener {
		public void onFragmentUiLoaded(ArgumentFragment fragment);
	}


	public ArgumentFragment() {
		// Calls the framework's setArguments directly, bypassing the comparing and stamping
		// override.
		super.setArguments(new Bundle());
	}


	public void setListener(FragmentUiLoadListener listener) {
		this.listener = listener;

		// A listener set after the view was created is notified at once, since onCreateView will
		// not tell it.
		if (uiLoaded) {
			listener.onFragmentUiLoaded(this);
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onCreateFinished = true;

		Bundle args = getArguments();

		if (args == null) {
			if (savedInstanceState != null) {
				args = savedInstanceState.getBundle(BUNDLE_KEY_ARGS);
			}
		}

		// The empty bundle from the constructor does not trigger onNewArguments.
		if (args != null && !args.isEmpty()) {
			onNewArguments(args);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);

		if ((listener != null) && !uiLoaded) {
			listener.onFragmentUiLoaded(this);
		}

		uiLoaded = true;

		return ret;
	}


	@Override
	public void setArguments(Bundle newArgs) {
		Bundle oldArgs = getArguments();

		// When Utils.equalBundles reports the bundles equal, nothing is stamped and onNewArguments
		// is not called.
		if (Utils.equalBundles(newArgs, oldArgs)) {
			return;
		}

		newArgs.putLong(BUNDLE_KEY_TIMESTAMP, System.currentTimeMillis());

		if (oldArgs == null) {
			super.setArguments((Bundle) newArgs.clone());
		} else {
			// Updating the existing bundle in place avoids calling the framework's setArguments
			// again, which it rejects once the fragment is active.
			oldArgs.clear();
			oldArgs.putAll(newArgs);
		}

		// Before onActivityCreated the new arguments wait; onActivityCreated delivers them.
		if (onCreateFinished) {
			onNewArguments(getArguments());
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(BUNDLE_KEY_ARGS, getArguments());
		outState.putLong(BUNDLE_KEY_TIMESTAMP, System.currentTimeMillis());
	}


	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		Bundle arguments = getArguments();

		if (arguments != null && !arguments.isEmpty()) {
			if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_KEY_TIMESTAMP)) {
				if (arguments.containsKey(BUNDLE_KEY_TIMESTAMP)) {
					// Replays only arguments newer than the save: stamped at 1000 and saved at 900
					// means onNewArguments runs again.
					if (arguments.getLong(BUNDLE_KEY_TIMESTAMP) > savedInstanceState.getLong(BUNDLE_KEY_TIMESTAMP)) {
						onNewArguments(arguments);
					}
				}
			} else if (!onCreateFinished) {
				onNewArguments(arguments);
			}
		}
	}


	public abstract void onNewArguments(Bundle args);
}
