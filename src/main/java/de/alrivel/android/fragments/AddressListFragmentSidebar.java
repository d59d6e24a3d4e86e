/*
 * Sidebar version of the address list, where an arrow image beside the list points at the chosen
 * row. onAttach takes the listener from an AddressActivity host, or else from the fragment
 * registered under the address-create tag, falling back to the address-edit tag.
 * updateMarkerArrowPosition moves the arrow to the chosen row's top and colors the new-address
 * row; it is posted after every scroll event, and the fragment is registered as a global layout
 * listener that is removed once the arrow has a height. Rows are colored through selectedColor and
 * nonSelectedColor.
 */
package de.alrivel.android.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import de.alrivel.R;
import de.alrivel.android.activities.AddressActivity;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.android.utils.Utils;

public class AddressListFragmentSidebar extends AddressListFragment {

	private View rootView;
	private ImageView listMarkerArrowImage;

	/**
	 * These hold color resource ids, not colors; each use resolves them through
	 * getResources().getColor.
	 */
	private int SELECTED_ROW_COLOR = R.color.background_light_orange;
	private int NON_SELECTED_ROW_COLOR = R.color.background_non_selected_row;

	/**
	 * Read by the row holder on every setSelectionState, so a subclass can swap the row colors by
	 * changing these fields.
	 */
	protected int selectedColor = SELECTED_ROW_COLOR;

	protected int nonSelectedColor = NON_SELECTED_ROW_COLOR;


	protected int getLayoutId() {
		return R.layout.address_list_sidebar;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof AddressActivity) {
			listener = (AddressPickedListener) activity;
		} else {
			FragmentManager fm = getSherlockActivity().getSupportFragmentManager();

			try {
				// The create tag is looked up first; the edit tag only when no create fragment
				// exists.
				Fragment f = fm.findFragmentByTag(NavigationState.UiType.ADDRESS_CREATE.getFragmentTag());
				if (f == null) {
					f = fm.findFragmentByTag(NavigationState.UiType.ADDRESS_EDIT.getFragmentTag());
				}

				listener = (AddressPickedListener) f;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement AddressPickedListener");
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Lets the arrow be placed after the first layout, when the rows and the arrow have real
		// sizes.
		addressLV.getViewTreeObserver().addOnGlobalLayoutListener(this);

		addressLV.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				default:
					break;
				}
			}


			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Posting runs the update after the current scroll step, so the child views
				// already sit at their new positions.
				view.post(new Runnable() {
					@Override
					public void run() {
						updateMarkerArrowPosition();
					}
				});
			}
		});

		listMarkerArrowImage = (ImageView) rootView.findViewById(R.id.address_marker);

		return rootView;
	}


	@Override
	public void updateMarkerArrowPosition() {
		if (listMarkerArrowImage != null) {
			// Skips all work while the fragment is not shown.
			if (isVisible()) {
				// Der Index der Zeile, die zum Erzeugen einer neuen Adresse
				// dient
				int newAddressPosition = addressLV.getCount() - 1;
				// Zeile "Einloggen" gefunden
				if (isLoginRowAvailable(addressLV)) {
					newAddressPosition--;
				}

				int position;

				if (selectedAddress != null) {
					// gewaehlte Adresse wird ermittelt
					position = listAdapter.getItemPosition(selectedAddress);

					// When getItemPosition misses, equals2 finds a matching item and its instance
					// replaces selectedAddress; the last match wins, and the list restarts when
					// none matches.
					if (position < 0) {
						for (int i = 0; i < listAdapter.getCount(); i++) {
							if (selectedAddress.equals2(listAdapter.getItem(i))) {
								position = i;
								selectedAddress = listAdapter.getItem(i);
							}
						}

						if (position >= 0) {
							selectAddressAt(position);
						} else {
							// Fehler: Adresse nicht in Liste gefunden ->
							// Liste rebooten
							restartListFragment();
						}
					}
				} else {
					// die unterste Zeile ist fuer "neue Adresse erzeugen"
					// vorgesehen
					position = addressLV.getCount() - 1;

					// Zeile "Einloggen" gefunden
					if (isLoginRowAvailable(addressLV)) {
						position--;
					}
				}

				int first = addressLV.getFirstVisiblePosition() - addressLV.getHeaderViewsCount();

				int lookup = position - first;


				// Example: first visible position 5 with 1 header gives first 4, so position 6
				// maps to child 2; positions outside the child range are off screen.
				if (lookup >= 0 && lookup < addressLV.getChildCount()) {

					// Die Position der gewaehlten Zeile als Halterungspunkt
					// des Pfeils wird ermittelt
					Rect rowPosition = Utils.getViewScreenPosition(rootView, addressLV.getChildAt(lookup), true);

					// Der obere Rand der Adressenliste wird ermittelt
					Rect listPosition = Utils.getViewScreenPosition(rootView, addressLV, false);

					// falls der Pfeil nicht oberhalb des oberen Randes der
					// Adressenliste landet
					if (rowPosition.top >= listPosition.top) {

						if (isCreateAddressRowVisible(addressLV)) {
							int paintRow = addressLV.getChildCount() - 1;
							// Zeile "Einloggen" gefunden
							if (isLoginRowVisible(addressLV)) {
								// The new-address row is the last child, or the one above when the
								// login row is visible below it.
								paintRow--;
							}

							if (newAddressPosition == position) {
								addressLV.getChildAt(paintRow).setBackgroundColor(getResources().getColor(SELECTED_ROW_COLOR));
							} else {
								addressLV.getChildAt(paintRow).setBackgroundColor(getResources().getColor(NON_SELECTED_ROW_COLOR));
							}
						}

						ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) listMarkerArrowImage.getLayoutParams();
						// The top margin centers the arrow on the row's top edge: a row top of 200
						// px and an arrow 40 px high give a margin of 180.
						layoutParams.setMargins(0, rowPosition.top - (int) (listMarkerArrowImage.getHeight() / 2.0), 0, 0);

						listMarkerArrowImage.setLayoutParams(layoutParams);
						listMarkerArrowImage.setVisibility(View.VISIBLE);
					} else {

						// The chosen row starts above the list's top edge, so the arrow would
						// point outside the list and is hidden.
						listMarkerArrowImage.setVisibility(View.GONE);

						int marker = addressLV.getChildCount() - 1;
						if (isCreateAddressRowVisible(addressLV)) {
							// Zeile "Einloggen" gefunden
							if (isLoginRowVisible(addressLV)) {
								marker--;
							}

							addressLV.getChildAt(marker).setBackgroundColor(getResources().getColor(NON_SELECTED_ROW_COLOR));
						}
					}

				} else {

					// The chosen row has no child view on screen, so the arrow is hidden.
					listMarkerArrowImage.setVisibility(View.GONE);

					int marker = addressLV.getChildCount() - 1;
					if (isCreateAddressRowVisible(addressLV)) {
						// Zeile "Einloggen" gefunden
						if (isLoginRowVisible(addressLV)) {
							marker--;
						}
						addressLV.getChildAt(marker).setBackgroundColor(getResources().getColor(NON_SELECTED_ROW_COLOR));
					}
				}
			}
		}

		// Listener erst entfernen, wenn der Pfeil gemessen wurde
		if (listMarkerArrowImage != null && listMarkerArrowImage.getHeight() != 0) {
			addressLV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}


	/**
	 * True when the list has more rows than addresses and its last row is on screen.
	 */
	public boolean isCreateAddressRowVisible(ListView lv) {
		int lastVisible = lv.getLastVisiblePosition();
		boolean is_lastVisible = false;
		if (lv.getCount() > listAdapter.getCount()) {
			int newAddressItem = lv.getCount() - 1;

			if (lastVisible == newAddressItem) {
				is_lastVisible = true;
			}
		}
		return is_lastVisible;
	}


	/**
	 * The login row is taken to exist when the list holds exactly two rows beyond the addresses.
	 */
	public boolean isLoginRowAvailable(ListView lv) {
		boolean is_available = false;
		if (lv.getCount() == listAdapter.getCount() + 2) {
			is_available = true;
		}
		return is_available;
	}


	/**
	 * True only when the login row exists and is the last visible row.
	 */
	public boolean isLoginRowVisible(ListView lv) {
		boolean is_lastVisible = false;
		if (lv.getCount() == listAdapter.getCount() + 2) {
			int lastVisible = lv.getLastVisiblePosition();
			int einloggen = lv.getCount() - 1;
			if (lastVisible == einloggen) {
				is_lastVisible = true;
			}
		}
		return is_lastVisible;
	}


	@Override
	protected AddressRowHolder createRowHolder() {
		return new AddressRowHolder() {

			@Override
			protected void setSelectionState(boolean selected) {
				if (selected) {
					setBackgroundColor(getResources().getColor(selectedColor));
				} else {
					setBackgroundColor(getResources().getColor(nonSelectedColor));
				}
			}
		};
	}
}
