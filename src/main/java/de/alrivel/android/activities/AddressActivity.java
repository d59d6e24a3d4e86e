/*
 * Hosts an address picker: onCreate reads delivery areas, a preselected address and a shop color
 * from the launching intent, then shows a list fragment. The list fragment's callbacks return the
 * chosen address to the caller with RESULT_OK, open an edit fragment on the back stack, or delete
 * an address. A delete goes through AddressManager and, when it succeeds, through a profile reload
 * before the list refreshes. When editing ends, a logged-in user's profile is reloaded and the
 * list is shown again with the new address selected. The shop color lives in a static field that
 * getCurrentShopColor exposes.
 */
package de.alrivel.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import de.alrivel.R;
import de.alrivel.android.fragments.AddressEditFragment;
import de.alrivel.android.fragments.AddressListFragment;
import de.alrivel.android.fragments.AddressListFragmentSelection;
import de.alrivel.entity.Address;
import de.alrivel.entity.AddressManager;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Profile;

import java.util.ArrayList;

public class AddressActivity extends PizzaOverlayActivity implements AddressListFragment.AddressPickedListener, AddressEditFragment.AddressEditDoneListener {
  public static final String EXTRA_DELIVERY_AREA_RESTRICTION = "de.alrivel.android.activities.AddressActivity.deliveryarea";
  private static final String ADDRESS_EDIT = "ADDRESS_EDIT_12235";
  private static final String ADDRESS_LIST = "ADDRESS_LIST_12234";
  private AddressListFragment addressListFragment;
  private AddressEditFragment addressEditFragment;
  private ArrayList<DeliveryArea> deliveryareas;
  private MenuItem loginIcon;
  /**
   * Static, so it outlives this instance and each onCreate overwrites it; it falls back to the
   * orange action-bar color when the caller passes no color.
   */
  private static int shopColor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.address);

    Intent callersIntent = getIntent();
    deliveryareas = callersIntent.getParcelableArrayListExtra(EXTRA_DELIVERY_AREA_RESTRICTION);
    Address selectedAddress = (Address) callersIntent.getParcelableExtra("KEY_ADDRESS");
    shopColor = callersIntent.getIntExtra("de.alrivel.android.fragments.AddressListFragment.shopcolor", getResources().getColor(R.color.action_bar_orange));

    FragmentManager fm = getSupportFragmentManager();
    // After a configuration change the fragment manager re-attaches fragments by tag, so these
    // lookups keep the fields pointing at the live instances even when no new fragment is added.
    addressListFragment = (AddressListFragment) fm.findFragmentByTag(ADDRESS_LIST);
    addressEditFragment = (AddressEditFragment) fm.findFragmentByTag(ADDRESS_EDIT);

    // Only on first creation; after a restore the list fragment already exists, and adding it
    // again would stack a second copy.
    if (savedInstanceState == null) {
      switchToListFragment(false, selectedAddress);
    }
  }

  /**
   * Reads deliveryareas and shopColor, which onCreate sets from the intent, so it must not run
   * before onCreate has read them.
   */
  private void switchToListFragment(boolean addToBackStack, Address selectedAddress) {
    Bundle args = new Bundle();
    args.putParcelableArrayList("de.alrivel.android.fragments.AddressListFragment.delivery", deliveryareas);
    args.putInt("de.alrivel.android.fragments.AddressListFragment.shopcolor", shopColor);
    args.putParcelable("KEY_ADDRESS", selectedAddress);
    addressListFragment = (AddressListFragment) switchToFragment(ADDRESS_LIST, AddressListFragmentSelection.class, args, addToBackStack);
  }

  @Override
  public void onAddressChosen(Address address) {
    Intent pickedAddressIntent = new Intent();
    // The chosen address goes back under the extra key "address" with RESULT_OK, and finish closes
    // the picker at once.
    pickedAddressIntent.putExtra("address", address);
    setResult(RESULT_OK, pickedAddressIntent);
    finish();
  }

  @Override
  public void onAddressEdit(Address selectedAdress) {
    Bundle args = new Bundle();
    args.putParcelable("KEY_ADDRESS", selectedAdress);
    addressEditFragment = (AddressEditFragment) switchToFragment(ADDRESS_EDIT, AddressEditFragment.class, args, true);
  }

  @Override
  public void onAddressDelete(Address addressSelected) {
    // This overload also removes the selected row right away, before the asynchronous delete
    // answers; the list is reloaded now and again inside deleteAddress's callback.
    deleteAddress(addressListFragment, addressSelected);
    addressListFragment.deleteSelectedRow();
    addressListFragment.reloadList();
  }

  @Override
  public void onAddressDelete(final Address addressToDelete, boolean isCurrentUserAdress) {
    // Unlike the one-argument overload, no row is removed directly; the list is reloaded now and
    // again when the delete callback answers.
    deleteAddress(addressListFragment, addressToDelete);
    addressListFragment.reloadList();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful return from the address-edit or login screen refreshes the list and the
    // login item; cancelled results and other request codes go straight to the transition
    // override.
    if ((requestCode == getResources().getInteger(R.integer.request_code_address_edit_from_main) || requestCode == getResources().getInteger(R.integer.request_code_login_from_main)) && resultCode == RESULT_OK) {
      addressListFragment.reloadList();

      // Update users login state.
      if (loginIcon != null) {
        // A session hides and disables the login item; without one it is shown and enabled again.
        if (Profile.isLoggedIn()) {
          loginIcon.setEnabled(false).setVisible(false);
        } else {
          loginIcon.setEnabled(true).setVisible(true);
        }
      }
    }
    // Runs for every result, so returning here never plays a transition animation.
    overridePendingTransition(0, 0);
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    boolean retVal;
    int itemId = item.getItemId();
    if (itemId == R.id.address_login_item) {
      Intent intent = new Intent(this, LoginRegisterActivity.class);
      intent.setAction(Intent.ACTION_PICK);
      // The answer arrives in onActivityResult under the login request code; with RESULT_OK that
      // reloads the list.
      startActivityForResult(intent, getResources().getInteger(R.integer.request_code_login_from_main));
      retVal = true;
    } // endif
    else {
      retVal = super.onOptionsItemSelected(item);
    } // endelse
    return retVal;
  }

  /**
   * The list is reloaded and the toast shown only after the profile reload answers, whatever that
   * reload's result; a non-zero delete result reloads the list and shows a failure toast.
   */
  protected void deleteAddress(final AddressListFragment fragment, Address a) {
    // On success the progress bar stays visible until the profile reload answers; on failure it is
    // hidden at once.
    AddressManager.getInstance().deleteAddress(a, new AddressManager.AddressDeleteFeedbackListener() {
      @Override
      public void addressDeleteFeedback(int result, String resultText) {
        // 0 means the address was deleted successfully.
        if (result == 0) {
          Profile.get().reload(new Profile.LoginFeedbackListener() {
            @Override
            public void loginFeedback(int result, String resultText) {
              fragment.reloadList();
              fragment.getProgressBar().setVisibility(View.GONE);
              Toast.makeText(AddressActivity.this, "Die ausgewählte Adresse wurde gelöscht", Toast.LENGTH_LONG).show();
            }
          });
        } else {
          fragment.reloadList();
          fragment.getProgressBar().setVisibility(View.GONE);
          Toast.makeText(AddressActivity.this, "Die ausgewählte Adresse konnte nicht gelöscht werden", Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  @Override
  public void onAddressEditDone(final Address newlyCreatedAddress) {
    // A logged-in user's profile is reloaded first, so the list shown next reflects the saved
    // address, and the progress bar covers that wait; guests go to the list immediately.
    if (Profile.isLoggedIn()) {
      addressEditFragment.getProgressBar().setVisibility(View.VISIBLE);
      Profile.get().reload(new Profile.LoginFeedbackListener() {
        @Override
        public void loginFeedback(int result, String resultText) {
          addressEditFragment.getProgressBar().setVisibility(View.GONE);
          // Passes true, so the list that replaces the edit view is put on the back stack.
          switchToListFragment(true, newlyCreatedAddress);
        }
      });
    } // endif
    else {
      addressEditFragment.getProgressBar().setVisibility(View.GONE);
      switchToListFragment(true, newlyCreatedAddress);
    } // endelse
  }

  /**
   * Returns the color from the most recent onCreate, or 0 if no AddressActivity has been created
   * in this process.
   */
  public static int getCurrentShopColor() {
    return shopColor;
  }
} // endclass
