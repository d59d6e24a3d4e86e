package de.alrivel.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.ZipCodeCompletionArrayAdapter;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.android.utils.NavigationState.UiType;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.AddressAutoCompleteTextView;
import de.alrivel.entity.Address;
import de.alrivel.entity.AddressManager;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Profile;
import de.alrivel.entity.Profile.ProfileRefreshListener;
import de.alrivel.entity.Profile.ProfileState;
import de.alrivel.entity.Profile.ProfileStateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Startmenü Fragment, das alle Hauptnavigations Buttons enthält
 */
public class StartNavigationFragment extends SherlockFragment implements View.OnClickListener, ProfileStateListener, ProfileRefreshListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Max. angezeigte History-Einträge
	 */
	public static final int MAX_HISTORY_ITEMS = 3;
	/**
	 * Key für Argumentes. Hier wird eine Liste von {@link DeliveryArea} gespeichert.
	 */
	public static final String EXTRA_DELIVERY_AREA_RESTRICTION = "de.alrivel.android.fragments.AddressListFragment.delivery";

	/**
	 * Log Tag
	 */
	private static final String TAG = "StartNavigationFragment";
	/**
	 * Gespeicherte Adresse-Key
	 */
	private static final String ADDRESS = "SelectedAddress";
	private static final String ACTIVE = "ACTIVE";

	/**
	 * Widget für die Adressliste
	 */
	private LinearLayout addressContainer;

	/**
	 * Widget für die Zipcode History Liste
	 */
	private LinearLayout historyContainer;

	/**
	 * Adapter um Liefergebiete per Autocomplete anzuzeigen
	 */
	private ZipCodeCompletionArrayAdapter adapter;

	/**
	 * Aktuell gesuchte Adresse
	 */
	private Address selectedAddress;

	private View rootView;

	private AddressAutoCompleteTextView searchWidget;

	private View navViewLocation;
	private View navViewCreateAddress;
	private View navViewTracking;
	private View navViewLogin;
	private View navViewLogout;
	private View navViewUserProfileSettings;
	private View navViewHelpInfo;
	private View navViewOrders;
	private View navViewVouchers;
	private View navViewSearchZipAndLocation;

	/**
	 * Gerade selektierter Navigationseintrag
	 */
	private View mActive = null;

	/**
	 * Enthält Adresse die bearbeitet werden soll wenn ja
	 */
	private Address mAddressToEdit = null;

	private ArrayList<DeliveryArea> deliveryareas;
	StartNavigationListener mListener;

	/**
	 * Called when a fragment is first attached to its activity. Die Activity wird als Listener übernommen.
	 * 
	 * @param activity : Beinhaltet die Aktivität an welches das Fragment registriert wird
	 */
	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		try {
			// Casting here fails fast on attach, rather than later at the first callback, if the
			// activity does not implement the listener.
			mListener = (StartNavigationListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement StartNavigationListener");
		}
	}// end onAttach()

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Stays null when no arguments were given; getAddressList receives this value
			// unchanged.
			deliveryareas = getArguments().getParcelableArrayList(EXTRA_DELIVERY_AREA_RESTRICTION);
		} else {
			deliveryareas = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus is cleared on every resume, so the search field does not reopen the keyboard when
		// the screen returns.
		searchWidget.clearFocus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with the container's layout params but not attached, so the
		// inflated root view is returned. All later findViewById calls search from there.
		rootView = inflater.inflate(R.layout.start_navigation, container, false);

		searchWidget = (AddressAutoCompleteTextView) rootView.findViewById(R.id.search);

		// A launch with the VIEW action starts with the search field as the active entry.
		if ("android.intent.action.VIEW".equals(getActivity().getIntent().getAction())) {
			this.setActive(searchWidget);
		}
		searchWidget.setOnItemClickListener(this);
		adapter = new ZipCodeCompletionArrayAdapter(getActivity());
		searchWidget.setAdapter(adapter);
		addressContainer = (LinearLayout) rootView.findViewById(R.id.address_list);
		historyContainer = (LinearLayout) rootView.findViewById(R.id.history_list);

		// Linken der einzelnen NaviMenuItems mit der Ui
		navViewLocation = linkNaviItem(R.id.i_location, UiType.LOCATION_SEARCH);
		navViewCreateAddress = linkNaviItem(R.id.b_create_address, UiType.ADDRESS_CREATE);
		navViewOrders = linkNaviItem(R.id.b_orders, UiType.ORDERS);
		navViewVouchers = linkNaviItem(R.id.b_coupons, UiType.VOUCHERS);
		navViewHelpInfo = linkNaviItem(R.id.b_helpinfo, UiType.HELP_INFO_MENU);
		navViewLogin = linkNaviItem(R.id.b_login, UiType.LOGIN);
		navViewLogout = linkNaviItem(R.id.b_logout, UiType.LOGOUT);
		navViewSearchZipAndLocation = rootView.findViewById(R.id.b_search_zip_location);
		navViewUserProfileSettings = linkNaviItem(R.id.b_profile, UiType.PROFILE_SETTINGS);

		// Ui-State wieder herstellen
		if (savedInstanceState != null) {
			updateUiState();
		}

		return rootView;
	}

	/**
	 * Holt das View Object für ids und legt Clickhandling fest
	 * 
	 * @param ids links naviView id's
	 */
	private View linkNaviItem(final int ids, final NavigationState.UiType state) {

		final View view = rootView.findViewById(ids);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				setActive(v);
				mListener.onChooseUiState(state);
			}
		});

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Listener unregisteieren
		Profile.removeProfileStateListener(this);
		Profile.removeProfileRefreshListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Layout aktualisieren
		reloadList();

		// Ui aktualisieren
		updateUiState();

		// Listener registrieren
		Profile.addProfileStateListener(this);
		Profile.addProfileRefreshListener(this);

		// Profilstate aktualisieren
		onProfileStateChanged(null, Profile.getState());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Aktuelle Adresse speichern
		outState.putParcelable(ADDRESS, selectedAddress);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Aktualisiert den Ui-State des Menüs
	 */
	public void updateUiState() {
		// UiType restaurieren; Address und Area restaurieren
		StartActivity activity = (StartActivity) getActivity();
		NavigationState state = activity.getCurrentNavigationState();
		if (state != null) {
			Address currentAddress = state.address;
			DeliveryArea area = state.area;
			if (state.uiType == UiType.ADDRESS_SEARCH || state.uiType == UiType.ADDRESS_EDIT) {
				// Each non-matching row makes the create-address item active before the loop moves
				// on, and a match then overrides it. The result is the matching row, or
				// create-address if rows exist but none match. With no rows at all, the selection
				// stays unchanged.
				search: {
					for (int i = 0, c = addressContainer.getChildCount(); i < c; i++) {
						View child = addressContainer.getChildAt(i);
						Address address = (Address) child.getTag();
						if (address != null && address.equals2(currentAddress)) {
							setActive(child);
							break search;
						}
						setActive(navViewCreateAddress);
					}
				}
			} else if (state.uiType == UiType.ZIP_SEARCH || state.uiType == UiType.LOCATION_SEARCH) {
				searchloop: {
					for (int i = 0, c = historyContainer.getChildCount(); i < c; i++) {
						View child = historyContainer.getChildAt(i);
						DeliveryArea rowArea = (DeliveryArea) child.getTag();
						// Areas are compared by area identifier, not by object identity.
						if (rowArea != null && rowArea.getAreaIdentifier().equals(area.getAreaIdentifier())) {
							setActive(child);
							break searchloop;
						}
					}
				}
			} else if (state.uiType == UiType.ADDRESS_CREATE) {
				setActive(navViewCreateAddress);
			} else if (state.uiType == UiType.ORDERS) {
				setActive(navViewOrders);
			} else if (state.uiType == UiType.VOUCHERS) {
				setActive(navViewVouchers);
			} else if (state.uiType == UiType.LOGIN || state.uiType == UiType.REGISTER) {
				setActive(navViewLogin);
			} else if (state.uiType == UiType.HELP_INFO_MENU || state.uiType == UiType.HELP_INFO_WEBVIEW || state.uiType == UiType.CONTACT) {
				setActive(navViewHelpInfo);
			} else if (state.uiType == UiType.PROFILE_SETTINGS) {
				setActive(navViewUserProfileSettings);
			}
		}// end if state!=null
	}// end updateUiState()

	private void setActive(View v) {
		// Selecting the view that is already active does nothing, so its background is not reset
		// again.
		if (mActive != v) {
			if (mActive != null) {
				mActive.setSelected(false);
			}
			if (v != null) {
				// navViewLocation can become mActive but is never marked selected and keeps its
				// own background.
				if (v != navViewLocation) {
					v.setSelected(true);
					v.setBackgroundResource(R.drawable.white_with_states_list);
				}
				mActive = v;
			}
		}
	}

	// FIXME: Beschreibung in eigener Methode auslagern
	/**
	 * Zeigt die vorhandenen Adressen an, Adressen mit ungültigem Liefergebiet ausgegraut.
	 * Des weiteren wird die History auf max 3 eintraege begrenzt.
	 */
	public void reloadList() {
		// Zeigt die vorhandenen Adressen an, ungültige ausgegraut
		StartActivity startActivity = (StartActivity) getActivity();
		LayoutInflater inflater = startActivity.getLayoutInflater();

		addressContainer.removeAllViews();
		List<Address> addressList = AddressManager.getInstance().getAddressList(deliveryareas);
		for (Address address : addressList) {
			View v = inflater.inflate(R.layout.start_navigation_address_row, null);

			TextView textView = (TextView) v.findViewById(R.id.address);
			TextView msgView = (TextView) v.findViewById(R.id.address_msg);

			textView.setText(address.toString());
			// prüfe areaStatus
			if (address.getDeliveryAreaStatus().equals("g")) {
				// g OK
				textView.setTextColor(getResources().getColor(R.color.nav_textcolor));
				msgView.setVisibility(View.GONE);
			} else {
				// sonst ist die Adresse für den user disabled und wird so angezeigt (ausgegraut)
				msgView.setVisibility(View.VISIBLE);
				textView.setTextColor(getResources().getColor(R.color.text_lightgrey));
				msgView.setText(R.string.invalid_delivery_area);
			}

			v.setTag(address);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			registerForContextMenu(v);
			addressContainer.addView(v);
		}

		/**
		 * HISTORY BEARBEITEN
		 */
		// History ansehen und anzeigen
		historyContainer.removeAllViews();
		int c = 0;
		for (DeliveryArea area : startActivity.getAreaStack()) {
			// With a root given, inflate appends the row to historyContainer, so getChildAt(c) is
			// the row just added because c counts the rows added so far.
			inflater.inflate(R.layout.start_navigation_history_row, historyContainer);
			View v = historyContainer.getChildAt(c);
			v.setTag(area);
			TextView textView = (TextView) v.findViewById(R.id.l_history_text);
			textView.setText(area.getLongDisplayString());
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
			c++;

			// Shows only the first MAX_HISTORY_ITEMS areas in the area stack's iteration order.
			// For example, a stack of 5 areas shows 3 rows, and the rest stay in the stack.
			if (c >= MAX_HISTORY_ITEMS) {
				// nur die letzten MAX_HISTORY_ITEMS Einträge anzeigen
				break;
			}
		}

		updateUiState();
	}

	/**
	 * Bearbeitet ueber welches von den views geklickt worden ist
	 * 
	 * @param v view welches geklickt worden ist
	 */
	@Override
	public void onClick(View v) {
		// setzen der aktuell geklickten hintergrundfarbe
		setActive(v);

		Object tag = v.getTag();
		if (tag instanceof Address) {
			// Address rows are never left selected themselves; the create-address item takes the
			// selection instead, replacing the row selected just above.
			setActive(navViewCreateAddress);
			Address address = (Address) tag;

			// prüft ob die adresse einen ungueltigen Status hat bspw. ein o (old), dann muss die adresse bearbeitet werden
			if (address.getDeliveryAreaStatus().equals("o")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
				builder.setTitle(R.string.invalid_delivery_area).setMessage(R.string.delivery_area_changed);
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						// Editiere diese adresse
						mListener.onAddressEdit((Address) tag);
					}
				});
				DialogBuilderFactory.showCustomDialog(builder);
			} else {
				mListener.onAddressChosen((Address) tag);
			}
		} else {
			// Every non-Address tag is treated as a DeliveryArea, which holds because history rows
			// are the only other views using this listener.
			mListener.onAreaChosen((DeliveryArea) tag);
		}
	}

	/**
	 * Reaktion auf Profile State Changes; Menü wird entsprechend ergänzt.
	 * 
	 * @param from
	 * @param to
	 */
	@Override
	public void onProfileStateChanged(ProfileState from, ProfileState to) {
		navViewLogin.setVisibility(to == ProfileState.LOGIN_COMPLETED ? View.GONE : View.VISIBLE);
		navViewLogout.setVisibility(to == ProfileState.LOGIN_COMPLETED ? View.VISIBLE : View.GONE);
		navViewVouchers.setVisibility(to == ProfileState.LOGIN_COMPLETED ? View.VISIBLE : View.GONE);
		navViewOrders.setVisibility(to == ProfileState.LOGIN_COMPLETED ? View.VISIBLE : View.GONE);
		navViewUserProfileSettings.setVisibility(to == ProfileState.LOGIN_COMPLETED ? View.VISIBLE : View.GONE);

		updateUiState();
	}

	@Override
	public void onProfileRefresh() {
		reloadList();
	}

	/**
	 * The search text is cleared and the hint reset on every call, whether it shows or hides the
	 * view.
	 */
	public void setSearchVisibility(boolean visible) {
		navViewSearchZipAndLocation.setVisibility(visible ? View.VISIBLE : View.GONE);
		searchWidget.setText("");
		searchWidget.setHint(Utils.getZipcodeHintStringResId());
	}

	/**
	 * Bei Long Click wird gefragt ob eine history löschen oder eine adresse editieren/löschen möchte
	 */
	@Override
	public boolean onLongClick(View v) {
		Object tag = v.getTag();
		if (tag instanceof DeliveryArea) {
			// lösche History
			final DeliveryArea areaToDelete = (DeliveryArea) tag;
			if (areaToDelete != null) {
				final StartActivity startActivity = (StartActivity) getActivity();

				NavigationState currentNavigationState = startActivity.getCurrentNavigationState();
				// Long-pressing the area in use during an address search is ignored and returns
				// false, so the event is not consumed.
				if (currentNavigationState.uiType == UiType.ADDRESS_SEARCH && areaToDelete.equals(currentNavigationState.area)) {
					// try to delete current area -> ignore
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.delete_history_title);
					builder.setMessage(R.string.delete_history_text);
					// Negative Button (No)
					builder.setNegativeButton(R.string.no, null);
					// Positive Button (Yes)
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity.getAreaStack().remove(areaToDelete);
							reloadList();
							updateUiState();
						}
					});
					DialogBuilderFactory.showCustomDialog(builder);
					// Returning true consumes the long press, so onClick does not also fire for
					// the row.
					return true;
				}
			}
		} else if (tag instanceof Address) {
			final Address addressToEdit = (Address) tag;
			if (addressToEdit != null) {
				final StartActivity startActivity = (StartActivity) getActivity();

				NavigationState currentNavigationState = startActivity.getCurrentNavigationState();

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE : {
								mListener.onAddressDelete(addressToEdit);
								startActivity.getAreaStack().remove(addressToEdit);
								reloadList();
								updateUiState();
								break; // Remove Address, User click on Positive Button
							}
							case DialogInterface.BUTTON_NEGATIVE : {
								mListener.onAddressEdit(addressToEdit);
								break; // Edit Address,User click on Negative Button
							}
						}
					}
				};

				builder.setTitle(R.string.address_edit);
				// Message um die jeweilig ausgewaehlte Adresse zu sehen
				builder.setMessage(v.getTag().toString());
				// The negative button edits and the positive button removes; the switch below
				// depends on this mapping.
				builder.setNegativeButton(R.string.edit_address, listener);
				builder.setPositiveButton(R.string.remove_address, listener);

				DialogBuilderFactory.showCustomDialog(builder);
				return true;
			}
		}
		return false;
	}

	/**
	 * Interaktionsschnittstelle fuer das lösen von Zipcode-Suche und Neue-Adresse-anlegen-Events;
	 */
	public interface StartNavigationListener {

		/**
		 * Wird vom Fragment nach Auswahl einer Adresse ausgeloest.
		 * 
		 * @param address Ausgewählte Adresse.
		 */
		public void onAddressChosen(Address address);

		/**
		 * Zum editieren ausgewählte Adresse
		 * 
		 * @param address
		 */
		public void onAddressEdit(Address address);

		/**
		 * Zum Löschen ausgewählte Adresse
		 * 
		 * @param address Ausgewählte Adresse.
		 */
		public void onAddressDelete(Address address);

		public void onAddressDelete(Address address, boolean result);

		/**
		 * Wird ausgeführt wenn ein Zipcode ausgewählt worden ist
		 * 
		 * @param delivery
		 */
		public void onAreaChosen(DeliveryArea delivery);

		/**
		 * Wird ausgeführt wenn ein Navigationseintrag des Menüs getriggert wird. Das lösen setzt den entsprechenden State in der
		 * StartActivity.
		 * 
		 * @param uiState
		 */
		public void onChooseUiState(UiType uiState);
	}

	public void clearSearchViewFocus() {
		searchWidget.clearFocus();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position -1 is skipped, so only a real adapter position is ever read.
		if (position != -1) {
			// Parameter view und id werden nicht benötigt
			DeliveryArea tmp = (DeliveryArea) parent.getAdapter().getItem(position);
			// The text is set first and the list dismissed afterwards, so the dropdown opened by
			// setting the text does not stay open.
			searchWidget.setText(tmp.getZipcode());
			searchWidget.clearListSelection();
			searchWidget.dismissDropDown();
			mListener.onAreaChosen(tmp);
			clearSearchViewFocus();
			Utils.hideSoftKeyboard(getActivity());
		}
	}

	/**
	 * Returns true as soon as the profile's rating list has at least one entry.
	 */
	public boolean checkOrdersOfUser() {
		int ratingListSize = Profile.get().getRatingList().size();
		if (ratingListSize == 0) {
			// if there is not any order
			return false;
		}
		return true;
	}

}
