/*
 * Shows the address list as a pick list with radio buttons, where the user picks a delivery
 * address and then continues or cancels. onCreateView takes the base layout and gives both buttons
 * the current shop's light color while pressed. The row holder tints the radio button and
 * background of the chosen row. onClick hands the chosen address to the listener, which onAttach
 * takes from the hosting activity, or shows an alert when nothing is chosen. The list holds the
 * address rows, then a row for creating a new address, and optionally a login row below it; the
 * helper methods work out these positions and updateMarkerArrowPosition colors the new-address row
 * when it is the choice.
 */
package de.alrivel.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import de.alrivel.R;
import de.alrivel.android.activities.AddressActivity;
import de.alrivel.android.activities.ShoppingCartActivity;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.Address;

public class AddressListFragmentSelection extends AddressListFragment implements View.OnClickListener {

	private View rootView;

	private Button buttonCancel;
	private Button buttonContinue;

	/**
	 * Shop colors read on each onCreateView; bgColor tints the chosen radio button and
	 * bgLightColor fills pressed buttons and chosen rows. A light color of 0 leaves the buttons'
	 * layout backgrounds untouched.
	 */
	private int bgColor;
	private int bgLightColor;


	protected int getLayoutId() {
		return R.layout.address_list_selection;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = super.onCreateView(inflater, container, savedInstanceState);

		buttonCancel = (Button) rootView.findViewById(R.id.button_cancel);
		buttonContinue = (Button) rootView.findViewById(R.id.button_continue);

		bgColor = ShoppingCartActivity.getCurrentShopColor();
		bgLightColor = ShoppingCartActivity.getCurrentLightShopColor();

		// The pressed state is added before the wildcard because StateListDrawable uses the first
		// matching entry, so a wildcard added first would always win.
		if (buttonCancel != null && bgLightColor != 0) {
			StateListDrawable dCancelButton = new StateListDrawable();
			dCancelButton.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(bgLightColor));
			dCancelButton.addState(StateSet.WILD_CARD, new ColorDrawable(Color.WHITE));
			buttonCancel.setBackgroundDrawable(dCancelButton);
		}
		if (buttonContinue != null && bgLightColor != 0) {
			StateListDrawable dContinueButton = new StateListDrawable();
			dContinueButton.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(bgLightColor));
			dContinueButton.addState(StateSet.WILD_CARD, new ColorDrawable(Color.WHITE));
			buttonContinue.setBackgroundDrawable(dContinueButton);
		}

		buttonCancel.setOnClickListener(this);
		buttonContinue.setOnClickListener(this);

		return rootView;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails with ClassCastException unless the hosting activity implements
		// AddressPickedListener, so onClick can rely on listener being set.
		listener = (AddressPickedListener) activity;
	}


	@Override
	protected AddressRowHolder createRowHolder() {
		return new AddressRowHolder() {

			private ImageView radiobutton;

			@Override
			public View initLayout(LayoutInflater inflater) {
				View layout = super.initLayout(inflater);
				radiobutton = (ImageView) layout.findViewById(R.id.radiobutton);
				return layout;
			}

			@Override
			protected void setSelectionState(boolean selected) {
				// The color filter is applied only to the "on" image and cleared for "off", so a
				// recycled row never keeps the tint of its previous address.
				radiobutton.setImageResource(selected ? R.drawable.radio_button_on : R.drawable.radio_button_off);

				if (selected) {
					radiobutton.setColorFilter(bgColor, PorterDuff.Mode.SRC_ATOP);

					setBackgroundColor(bgLightColor);
				} else {
					radiobutton.clearColorFilter();
					setBackgroundColor(getResources().getColor(R.color.white));
				}
			}


			@Override
			public void setData(BaseListAdapter<Address> adapter, Address data) {
				super.setData(adapter, data);
				// Runs after super.setData so it sees the message view state that call leaves; the
				// radio button is hidden while the message view is visible and shown otherwise.
				radiobutton.setVisibility(msgView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		};
	}


	@Override
	public void onClick(View v) {

		if (v == buttonCancel) {
			getActivity().finish();
		}

		if (v == buttonContinue) {
			if (selectedAddress != null) {
				// Only a null selection triggers the alert; a chosen address whose isSelectable()
				// is false makes the click do nothing.
				if (selectedAddress.isSelectable()) {
					listener.onAddressChosen(selectedAddress);
				}
			} else {
				// An alert with just an OK button telling the user a delivery address is required,
				// colored with the current shop color.
				android.app.AlertDialog.Builder builder = DialogBuilderFactory.createAlertDialog(getActivity(), android.R.drawable.ic_dialog_alert, R.string.choose_delivery_address, R.string.shoppingcart_address_required, android.R.string.ok, 0, null);
				DialogBuilderFactory.showCustomDialog(builder, AddressActivity.getCurrentShopColor());
			}
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The flag is set before delegating, so the base click handling already sees it. The last
		// list position, or the one above it when the login row exists, is the new-address row.
		int newAddressPosition = addressLV.getCount() - 1;
		if (isLoginRowAvailable(addressLV)) {
			newAddressPosition--;
		}
		if (newAddressPosition != position) {
			newAddressChosen = false;
		} else {
			newAddressChosen = true;
		}
		super.onItemClick(parent, view, position, id);
	}


	@Override
	public void deleteNonSelectedRow() {
		// After a delete the list is reloaded and the choice falls back to the new-address row
		// (null address, flag set); onGlobalLayout is then called directly so the rows repaint
		// without waiting for a layout pass.
		reloadList();
		selectedAddress = null;
		newAddressChosen = true;
		this.onGlobalLayout();
	}


	@Override
	public void deleteSelectedRow() {
		// Same reset as deleteNonSelectedRow, whichever row was deleted.
		reloadList();
		selectedAddress = null;
		newAddressChosen = true;
		this.onGlobalLayout();
	}


	/**
	 * True only when the list has more rows than the adapter has addresses and the last list row
	 * is on screen. Example: 3 addresses plus the new-address row give 4 rows, so it is true when
	 * getLastVisiblePosition() is 3.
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
	 * The login row is taken to exist when the list holds exactly two rows beyond the addresses,
	 * e.g. 3 addresses and 5 rows.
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


	/**
	 * Finds the list position of the current choice, then paints the visible new-address row light
	 * when it is the choice and white otherwise.
	 */
	@Override
	public void updateMarkerArrowPosition() {

		// Der Index der Zeile, die zum Erzeugen einer neuen Adresse dient
		int newAddressPosition = addressLV.getCount() - 1;
		// Zeile "Einloggen" gefunden
		if (isLoginRowAvailable(addressLV)) {
			newAddressPosition--;
		}

		int position;
		if (selectedAddress != null) {
			// gewaehlte Adresse wird ermittelt
			position = listAdapter.getItemPosition(selectedAddress);

			// getItemPosition misses when selectedAddress is not the adapter's own instance, e.g.
			// after a reload; equals2 then finds a matching item, whose instance replaces
			// selectedAddress (the last match wins), and the list restarts when none matches.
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
					// Fehler: Adresse nicht in Liste gefunden -> Liste rebooten
					restartListFragment();
				}
			}
		} else {
			// die unterste Zeile ist fuer "neue Adresse erzeugen" vorgesehen
			position = addressLV.getCount() - 1;
			// Zeile "Einloggen" gefunden
			if (isLoginRowAvailable(addressLV)) {
				position--;
			}
		}

		// first is the adapter index of the top child view, and lookup turns position into a child
		// index. Example: first visible position 5 with 1 header gives first 4, so position 6 is
		// child 2.
		int first = addressLV.getFirstVisiblePosition() - addressLV.getHeaderViewsCount();
		int lookup = position - first;

		if ((lookup >= 0) && (lookup < addressLV.getChildCount())) {
			// Die Position der gewaehlten Zeile wird ermittelt
			Rect rowPosition = Utils.getViewScreenPosition(rootView, addressLV.getChildAt(lookup), true);

			// Der obere Rand der Adressenliste wird ermittelt
			Rect listPosition = Utils.getViewScreenPosition(rootView, addressLV, false);

			// falls die Zeile nicht oberhalb des oberen Randes der
			// Adressenliste liegt
			if (rowPosition.top >= listPosition.top) {

				if (isCreateAddressRowVisible(addressLV)) {
					// The last child is the new-address row, unless the login row is visible below
					// it, then it is the child above.
					int paintRow = addressLV.getChildCount() - 1;
					// Zeile "Einloggen" gefunden
					if (isLoginRowVisible(addressLV)) {
						paintRow--;
					}

					if (newAddressPosition == position) {
						addressLV.getChildAt(paintRow).setBackgroundColor(bgLightColor);
					} else {
						addressLV.getChildAt(paintRow).setBackgroundColor(Color.WHITE);
					}
				}
			} else {
				int marker = addressLV.getChildCount() - 1;
				if (isCreateAddressRowVisible(addressLV)) {
					// Zeile "Einloggen" gefunden
					if (isLoginRowVisible(addressLV)) {
						marker--;
					}


					if (newAddressPosition == position) {
						addressLV.getChildAt(marker).setBackgroundColor(bgLightColor);
					} else {
						addressLV.getChildAt(marker).setBackgroundColor(Color.WHITE);
					}
				}
			}
		} else {

			int marker = addressLV.getChildCount() - 1;
			if (isCreateAddressRowVisible(addressLV)) {
				// Zeile "Einloggen" gefunden
				if (isLoginRowVisible(addressLV)) {
					marker--;
				}
				if (newAddressPosition == position) {
					addressLV.getChildAt(marker).setBackgroundColor(bgLightColor);
				} else {
					addressLV.getChildAt(marker).setBackgroundColor(Color.WHITE);
				}
			}
		}
	}
}
