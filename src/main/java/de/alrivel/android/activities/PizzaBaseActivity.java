package de.alrivel.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.alrivel.R;
import de.alrivel.android.CustomApplication;
import de.alrivel.android.fragments.ArgumentFragment;

/**
 * Base of all activities: an ABS activity that shows its screens as fragments in the container
 * R.id.fragment_container of its layout.
 */
public class PizzaBaseActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// crash info, so that crash reports name the last activity and the screen
		CustomApplication.onActivityCreated(this);
		CustomApplication.setCrashInfoDisplayMetrics(getResources().getDisplayMetrics().toString());
	}

	/**
	 * Shows the fragment with the given tag, creating it when the fragment manager has none.
	 * An existing ArgumentFragment gets the new arguments.
	 *
	 * @return the fragment that is shown
	 */
	public Fragment switchToFragment(String tag, Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);

		if (fragment == null || !fragmentClass.isInstance(fragment)) {
			fragment = Fragment.instantiate(this, fragmentClass.getName());
			if (args != null) {
				fragment.setArguments(args);
			}
		} else if (args != null && fragment instanceof ArgumentFragment) {
			fragment.setArguments(args);
		}

		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_container, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
		return fragment;
	}
}
