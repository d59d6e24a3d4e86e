/*
 * Base for address list fragments: it fills a ListView from AddressManager, filtered by delivery
 * areas, adds a create-address footer and a login footer, and turns clicks into
 * AddressPickedListener calls. Subclasses supply the layout, the row holder and how a selected row
 * is drawn. Selection is held both in selectedAddress and in each Address's selected flag, and
 * onNewArguments rebuilds it from "KEY_ADDRESS". listener is used without a null check, so it has
 * to be set before any click, delete or restart. shopColor tints the footers, the long-click
 * dialog and the light login highlight.
 */
package de.alrivel.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.activities.AddressActivity;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.entity.Address;
import de.alrivel.entity.AddressManager;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Profile;

import java.util.ArrayList;
import java.util.List;

public abstract class AddressListFragment extends ArgumentFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		TitledFragment, ViewTreeObserver.OnGlobalLayoutListener {
	public static final String EXTRA_DELIVERY_AREA_RESTRICTION = "de.alrivel.android.fragments.AddressListFragment.delivery";
	public static final String EXTRA_SHOP_COLOR = "de.alrivel.android.fragments.AddressListFragment.shopcolor";
	/**
	 * Delivery areas that filter the list; null is passed to AddressManager as is when no
	 * arguments are given.
	 */
	protected ArrayList<DeliveryArea> deliveryareas;
	protected BaseListAdapter<Address> listAdapter;
	protected StartNavigationListener navDrawerListener;
	/**
	 * True after the create footer was clicked, so the next selectable row click goes to
	 * onAddressEdit instead of onAddressChosen.
	 */
	protected boolean newAddressChosen;
	protected boolean loginChosen;
	protected Address selectedAddress;
	protected AddressPickedListener listener;
	protected ListView addressLV;
	protected NavigationState state;
	private Address preselectedAddress;
	/**
	 * Zero means no shop color is set, which selects the default dialog styling and the light
	 * orange highlight.
	 */
	private int shopColor;
	protected View progressBar;
	protected ViewGroup footerCreateAddress;
	protected ViewGroup footerLoginRegister;

	/**
	 * Callbacks for choosing, editing and deleting an address; onAddressEdit(null) asks for the
	 * create-address screen.
	 */
	public interface AddressPickedListener {
		void onAddressChosen(Address address);

		void onAddressDelete(Address address);

		void onAddressDelete(Address address, boolean sameRow);

		void onAddressEdit(Address address);
	}

	public interface StartNavigationListener {
		void onAddressDelete(Address address);
	}

	/**
	 * Row holder shared by the subclasses; they only decide how a selected row looks.
	 */
	abstract class AddressRowHolder implements ViewHolder<Address> {
		private TextView textView;
		private TextView textViewLeft;
		private TextView textViewRight;
		private View layout;
		protected TextView msgView;

		@Override
		public View initLayout(LayoutInflater inflater) {
			boolean isPopup = (getActivity() instanceof AddressActivity);
			// Rows shown inside AddressActivity use the possibly multicolumn layout, whose views
			// decide whether the single text view or the left and right pair gets filled.
			View v = inflater.inflate(((isPopup) ? R.layout.address_row_possibly_multicolumn : R.layout.address_row), null);

			layout = v;
			textView = (TextView) v.findViewById(R.id.address);
			textViewLeft = (TextView) v.findViewById(R.id.address_left);
			textViewRight = (TextView) v.findViewById(R.id.address_right);
			msgView = (TextView) v.findViewById(R.id.address_msg);

			return v;
		}

		@Override
		public void setBackgroundColor(int color) {
			layout.setBackgroundColor(color);
		}

		@Override
		public void setForegroundColor(int color) {
		}

		@Override
		public void setData(BaseListAdapter<Address> adapter, Address data) {
			// text color of the row
			int fontcolor = getResources().getColor(R.color.text_lightgrey);

			// fill the delivery area message
			if (!data.getDeliveryAreaStatus().equals("g")) {
				msgView.setVisibility(View.VISIBLE);
				msgView.setText(R.string.invalid_delivery_area);

			}
			else if (!data.isSelectable()) {
				msgView.setVisibility(View.VISIBLE);
				msgView.setText(R.string.address_not_in_area);
			}
			else {
				fontcolor = getResources().getColor(R.color.nav_textcolor);
				msgView.setVisibility(View.GONE);
			}

			setSelectionState(data.isSelected());
			// A null single text view means the two-column layout was inflated, so the text is
			// split into left and right parts.
			if (textView != null) {
				textView.setTextColor(fontcolor);
				textView.setText(data.toString());
			}
			else {
				textViewLeft.setText(data.toLeftString());
				textViewLeft.setTextColor(fontcolor);
				textViewRight.setText(data.toRightString());
				textViewRight.setTextColor(fontcolor);
			}
		}

		protected abstract void setSelectionState(boolean selected);
	}

	protected abstract AddressRowHolder createRowHolder();

	protected abstract int getLayoutId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutId(), container, false);

		footerLoginRegister = (ViewGroup) inflater.inflate(R.layout.addresslist_footer_login, null);
		footerCreateAddress = (ViewGroup) inflater.inflate(R.layout.addresslist_footer_layout, null);

		if (getActivity() instanceof AddressActivity) {
			shopColor = AddressActivity.getCurrentShopColor();
		}

		progressBar = (ViewStub) v.findViewById(R.id.address_loadingStub);

		addressLV = (ListView) v.findViewById(R.id.addressList);
		// Footers come after the adapter rows, so with n addresses the create footer sits at
		// position n and the login footer at n + 1.
		addressLV.addFooterView(footerCreateAddress, null, true);

		if (!Profile.isLoggedIn()) {
			addressLV.addFooterView(footerLoginRegister, null, true);
		}

		// Every view type gets a fresh holder from the subclass.
		listAdapter = new BaseListAdapter<Address>(getActivity()) {
			@Override
			public ViewHolder<? extends Address> getViewHolderForViewType(int viewType) {
				return createRowHolder();
			}
		};

		addressLV.setAdapter(listAdapter);

		addressLV.setOnItemClickListener(this);
		addressLV.setOnItemLongClickListener(this);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadList();
	}

	public void reloadList() {

		listAdapter.setData(AddressManager.getInstance().getAddressList(deliveryareas));

		if (loginChosen) {
			footerLoginRegister.setBackgroundColor(Color.WHITE);
			loginChosen = false;
		}

		// The login footer stays only for users who are not logged in and only when the "schain"
		// system property matches the compared value; otherwise it is hidden and removed from the
		// list.
		if (!Profile.isLoggedIn() && System.getProperty("schain").equals("")) {
			footerLoginRegister.setVisibility(View.VISIBLE);
		}
		else {
			footerLoginRegister.setVisibility(View.GONE);
			addressLV.removeFooterView(footerLoginRegister);
		}
	}

	public void deleteSelectedRow(){
		reloadList();
		listener.onAddressEdit(null);
		selectedAddress = null;
		onGlobalLayout();
	}

	public void deleteNonSelectedRow(){
		reloadList();
		listener.onAddressEdit(null);
		selectedAddress = null;
		onGlobalLayout();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Positions below the adapter count are address rows; for example, with 3 addresses, 0 to
		// 2 are rows, 3 is the create footer and 4 is the login footer.
		if (position >= 0 && position < listAdapter.getCount()) {
			Address address = listAdapter.getItem(position);

			// For status "o" the edit screen is opened at once, and the dialog's OK button
			// requests it again for the same address.
			if (address.getDeliveryAreaStatus().equals("o")) {
				// alert the user that the delivery area of the address has changed
				final Address deliveryAreaAddress =  address;
				final AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
				builder.setTitle(R.string.invalid_delivery_area).setMessage(R.string.delivery_area_changed);
				builder.setCancelable(false);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						listener.onAddressEdit(deliveryAreaAddress);
					}
				});

				DialogBuilderFactory.showCustomDialog(builder);
				listener.onAddressEdit(address);
			} else if (address.isSelectable()) {
				// select the clicked address
				if (selectedAddress != null) {
					selectedAddress.setSelected(false);
				}

				address.setSelected(true);
				selectedAddress = address;
				// Outside the create flow only an AddressFragment listener receives the chosen
				// address.
				if (!newAddressChosen) {
					// only the address fragment gets the chosen address
					if (listener instanceof AddressFragment) {
						listener.onAddressChosen(address);
					}
				}

				else {
					onGlobalLayout();
					listener.onAddressEdit(address);
					newAddressChosen = false;
				}
			}

		}
		else if (position == listAdapter.getCount() + 1) {
			footerLoginRegister.setSelected(true);
			footerLoginRegister.setBackgroundColor(getCurrentLightShopColor());
			if (selectedAddress != null) {
				selectedAddress.setSelected(false);
			}

			Intent intent = new Intent(getActivity(), LoginRegisterActivity.class);
			startActivity(intent);

			loginChosen = true;
		}

		else {
			// the footer row to create a new address
			footerCreateAddress.setSelected(true);
			if (selectedAddress != null) {
				selectedAddress.setSelected(false);
			}
			newAddressChosen = true;
			loginChosen = false;
			onGlobalLayout();
			listener.onAddressEdit(null);
		}

		// While creating, the stored address is left alone, so reopening does not preselect the
		// old row.
		if (!newAddressChosen) {
			getArguments().putParcelable("KEY_ADDRESS", selectedAddress);
		}

		listAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		boolean consumeIt = false;

		// Footers are compared by view identity, so only address rows open the edit and remove
		// dialog.
		if (view != footerCreateAddress && view != footerLoginRegister) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			DialogInterface.OnClickListener dlistener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							listener.onAddressEdit(listAdapter.getItem(position));
							break;

						case DialogInterface.BUTTON_POSITIVE:
							listener.onAddressDelete(listAdapter.getItem(position));
							break;
					}
				}
			};

			builder.setTitle(R.string.address_edit);
			builder.setMessage(listAdapter.getItem(position).toString());

			// The edit button appears only for the selection subclass; the remove button is always
			// offered.
			if (this instanceof AddressListFragmentSelection) {
				builder.setNegativeButton(R.string.edit_address, dlistener);
			}

			builder.setPositiveButton(R.string.remove_address, dlistener);

			if (shopColor == 0) {
				DialogBuilderFactory.showCustomDialog(builder);

			} else {
				DialogBuilderFactory.showCustomDialog(builder, getCurrentShopColor());
			}

			consumeIt = true;

		}

		return consumeIt;
	}

	@Override
	public void onNewArguments(Bundle args) {
		// apply the delivery areas and the address to select from the arguments
		deliveryareas = null;
		Address addressToSelect = null;

		if (null != args) {
			// Delivery areas are read from the fragment's current arguments, while the address to
			// select comes from the bundle passed in.
			deliveryareas = getArguments().getParcelableArrayList(EXTRA_DELIVERY_AREA_RESTRICTION);
			addressToSelect = args.getParcelable("KEY_ADDRESS");
		}

		if (selectedAddress != null) {
			selectedAddress.setSelected(false);
		}

		selectedAddress = null;

		List<Address> addrList = AddressManager.getInstance().getAddressList(deliveryareas);

		if (addressToSelect != null) {
			for (Address address : addrList) {
				// Rows are matched by address id and must be selectable; every other row is
				// deselected, so at most the last match stays selected.
				if ((address.getAddressId() == addressToSelect.getAddressId()) && address.isSelectable()) {
					selectedAddress = address;
					address.setSelected(true);
				}
				else {
					address.setSelected(false);
				}
			}
		}
		else {
			for (Address address : addrList) {
				address.setSelected(false);
			}
		}

		// The shop color also tints the first child of each footer, which is assumed to be a
		// TextView.
		if (args != null && args.containsKey(EXTRA_SHOP_COLOR)) {
			shopColor = args.getInt(EXTRA_SHOP_COLOR);
			((TextView) footerLoginRegister.getChildAt(0)).setTextColor(shopColor);
			((TextView) footerCreateAddress.getChildAt(0)).setTextColor(shopColor);
		}

		listAdapter.setData(addrList);

		updateMarkerArrowPosition();
	}

	public View getProgressBar() {
		return progressBar;
	}

	@Override
	public String getTitle() {
		return "Lieferadressen";
	}

	@Override
	public void onGlobalLayout() {
		updateMarkerArrowPosition();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Empty here; subclasses can override it to move a marker next to the selected row after
	 * layout changes.
	 */
	protected void updateMarkerArrowPosition() {

	}

	/**
	 * Clears the selection in the list and asks the listener for an empty create screen.
	 */
	protected void restartListFragment() {
		selectedAddress = null;
		// Minus one matches no index, so every address is deselected.
		selectAddressAt(-1);
		listener.onAddressEdit(null); // restart edit fragment
	}

	protected void selectAddressAt(int position) {
		reloadList();
		List<Address> addrList = AddressManager.getInstance().getAddressList(deliveryareas);

		for (int j = 0; j < addrList.size(); j++) {
			if (j == position) {
				addrList.get(j).setSelected(true);
			} else {
				addrList.get(j).setSelected(false);
			}
		}

		listAdapter.setData(addrList);

	}

	public int getCurrentShopColor() {

		return shopColor;
	}

	public int getCurrentLightShopColor() {

		if (shopColor == 0) {
			return getActivity().getResources().getColor(R.color.background_light_orange);
		}
		else {
			// Keeps the red, green and blue bytes of the shop color and sets alpha to 0x27, about
			// 15 percent opacity; for example, 0xFFFF8800 becomes 0x27FF8800.
			return (shopColor & 0x00FFFFFF) | 0x27000000;
		}
	}
}
