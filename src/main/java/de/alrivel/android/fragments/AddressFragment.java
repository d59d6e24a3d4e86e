/*
 * Hosts a nested address list and an address edit fragment, and turns list events into navigation
 * states on the hosting StartActivity. onCreateView reuses the child fragments found by tag, or
 * creates a sidebar list and a new edit fragment, then detaches both and attaches them again into
 * their containers. The shown address is kept in currentAddress, saved under "KEY_ADDRESS" and
 * replayed through onAddressChosen after the fragment is recreated. Deletes go through the
 * AddressManager singleton, and only a successful delete reloads the Profile and then the list.
 */
package de.alrivel.android.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.entity.Address;
import de.alrivel.entity.AddressManager;
import de.alrivel.entity.Profile;

public class AddressFragment extends ArgumentFragment implements AddressListFragment.AddressPickedListener {
	public static final String ADDRESS_LIST = "AddressFragment.AddressListFragment";
	public static final String ADDRESS_EDIT = "AddressFragment.AddressEditFragment";
	private AddressListFragment addressListFragment;
	private AddressEditFragment addressEditFragment;
	/**
	 * Child fragment manager that every transaction and back-stack operation in this class uses;
	 * it is assigned in onCreateView, so the other methods need the view to have been created
	 * first.
	 */
	private FragmentManager fragmentManager;
	/**
	 * Address last shown or chosen; it is written to the saved state and may be null when the
	 * create state is shown.
	 */
	private Address currentAddress;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.address_fragment, container, false);

		// use the child fragment manager for the nested fragments
		FragmentManager fm = getChildFragmentManager();
		if (fm != null) {
			fragmentManager = fm;
		}

		// find the tagged list and edit fragments or create new ones
		addressListFragment = (AddressListFragment) fragmentManager.findFragmentByTag(ADDRESS_LIST);
		// Tags let the fragments kept by the child manager across recreation be found again
		// instead of being duplicated.
		addressEditFragment = (AddressEditFragment) fragmentManager.findFragmentByTag(ADDRESS_EDIT);
		if (addressListFragment == null) {
			addressListFragment = new AddressListFragmentSidebar();
		}
		if (addressEditFragment == null) {
			addressEditFragment = new AddressEditFragment();
		}

		// remove and re-add both fragments, so their view hierarchy is built again
		fragmentManager.beginTransaction().remove(addressListFragment).remove(addressEditFragment).commit();
		fm.popBackStackImmediate();

		View editListFragmentContainer = view.findViewById(R.id.addressListFragmentContainer);
		// Only layouts that contain the list container get the list fragment; otherwise only the
		// edit fragment is attached.
		if (editListFragmentContainer != null) {
			fragmentManager.beginTransaction()
					.replace(R.id.addressListFragmentContainer, addressListFragment, ADDRESS_LIST)
					.commit();
		}

		fragmentManager.beginTransaction()
				.replace(R.id.addressEditFragmentContainer, addressEditFragment, ADDRESS_EDIT)
				.commit();

		// restore the state
		if (savedInstanceState != null && savedInstanceState.containsKey("KEY_ADDRESS")) {
			// the displayed address was saved, so select it again after rotation
			currentAddress = savedInstanceState.getParcelable("KEY_ADDRESS");
			// Replaying the choice pushes the edit state again, so the activity shows the same
			// address as before rotation.
			if (currentAddress != null) {
				onAddressChosen(currentAddress);
			}
		}
		return view;
	}

	/**
	 * Pops entries until the child back stack reports zero, so no nested edit screens are left
	 * behind.
	 */
	public void clearBackStack() {
		while (fragmentManager.getBackStackEntryCount() != 0) {
			fragmentManager.popBackStack(null, 0);
		}
	}

	@Override
	public void onNewArguments(Bundle args) {
		// The edit fragment always gets the arguments, while currentAddress changes only when a
		// bundle is given; a null bundle keeps the previous address.
		addressEditFragment.setArguments(args);

		if (args != null) {
			currentAddress = args.getParcelable("KEY_ADDRESS");
		}

		if (addressListFragment != null) {
			addressListFragment.setArguments(args);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key as onCreateView reads, so a null currentAddress is stored and later skipped on
		// restore.
		outState.putParcelable("KEY_ADDRESS", currentAddress);
	}

	@Override
	public void onAddressChosen(Address address) {
		onAddressEdit(address);
		clearBackStack();
	}

	@Override
	public void onAddressDelete(Address address, boolean sameRow) {
		deleteAddress(address);
	}

	@Override
	public void onAddressDelete(Address address) {
		deleteAddress(address);
	}

	@Override
	public void onAddressEdit(Address address) {
		// remember the address and tell the activity to show the edit or create state
		currentAddress = address;

		// The cast requires StartActivity as host; any other activity fails here with a
		// ClassCastException.
		StartActivity activity = (StartActivity) getActivity();
		// A null address means the create-address footer was picked, so the create state is pushed
		// instead of an edit state.
		if (address != null) {
			NavigationState addrState = NavigationState.createAddressEdit(address);
			activity.pushNavigationState(addrState);
		}
		else {
			NavigationState addrState = NavigationState.createFromType(NavigationState.UiType.ADDRESS_CREATE);
			activity.pushNavigationState(addrState);
		}

		clearBackStack();
	}

	public void reloadList() {
		addressListFragment.reloadList();
	}

	public void restartFragment() {
		addressListFragment.restartListFragment();
	}

	protected void deleteAddress(Address address) {
		AddressManager.getInstance().deleteAddress(address, new AddressManager.AddressDeleteFeedbackListener() {
			@Override
			public void addressDeleteFeedback(int status, String feedback) {
				// Only status 0 triggers the reload; other statuses leave the list unchanged.
				if (status == 0) {
					Profile.get().reload(new Profile.LoginFeedbackListener() {
						@Override
						public void loginFeedback(int status, String feedback) {
							// The list is reloaded whatever status the profile reload reports.
							reloadList();
						}
					});
				}
			}
		});
	}

}
