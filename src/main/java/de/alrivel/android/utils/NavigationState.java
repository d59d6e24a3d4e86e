/*
 * Describes one navigation target as an immutable value: a required UiType plus whichever of
 * address, delivery area, rating and info section item that type needs. The constructor enforces
 * which fields each type requires or forbids, and the static factories build the valid
 * combinations. A state can be saved to and restored from a Bundle, where the address travels as a
 * Parcelable. It can also be written to and read from a data stream, where every field is a UTF
 * string and the address is JSON. UiType maps each target to its fragment class, fragment tag and
 * title resource.
 */
package de.alrivel.android.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import de.alrivel.R;
import de.alrivel.android.fragments.AddressFragment;
import de.alrivel.android.fragments.ArgumentFragment;
import de.alrivel.android.fragments.ContactFormFragment;
import de.alrivel.android.fragments.DealsFragment;
import de.alrivel.android.fragments.DeliveryAreaFragment;
import de.alrivel.android.fragments.ForgotPasswordFragment;
import de.alrivel.android.fragments.RatingEditFragment;
import de.alrivel.android.fragments.RatingFragment;
import de.alrivel.android.fragments.RecommendationFragment;
import de.alrivel.android.fragments.ShopSuggestFragment;
import de.alrivel.android.fragments.StartHelpInfoMenuFragment;
import de.alrivel.android.fragments.StartHelpInfoMenuFragment.InfoSectionItem;
import de.alrivel.android.fragments.StartHelpInfoWebviewFragment;
import de.alrivel.android.fragments.StartVouchersFragment;
import de.alrivel.android.fragments.UserProfileSettingsFragment;
import de.alrivel.entity.Address;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Rating;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationState {

	/**
	 * Required for ADDRESS_SEARCH and ADDRESS_EDIT; may be null for other types.
	 */
	public final Address address;
	/**
	 * Required for ZIP_SEARCH, LOCATION_SEARCH and RECOMMENDATIONS; for ADDRESS_SEARCH it must
	 * equal the address's delivery area.
	 */
	public final DeliveryArea area;
	public final UiType uiType;
        /**
         * Required only for RATING_EDIT.
         */
        public final Rating rating;
        /**
         * Allowed only with HELP_INFO_WEBVIEW, where it may still be null.
         */
        public final InfoSectionItem infoSectionItem;
        

	/**
	 * Bundle keys shared by writeToBundle and createFromBundle; the stream format uses field
	 * position instead of keys.
	 */
	public static final String KEY_ADDRESS = "KEY_ADDRESS";
	public static final String KEY_AREA = "KEY_AREA";
	public static final String KEY_UI_TYPE = "KEY_UI_TYPE";
	public static final String KEY_RATING = "KEY_RATING";
        public static final String KEY_INFO_SECTION_ITEM = "KEY_INFO_SECTION_ITEM";
        

	/**
	 * Every rule violation throws NullPointerException, including the area mismatch for
	 * ADDRESS_SEARCH. Example: createFromType(ZIP_SEARCH) fails because area is null, while
	 * createFromType(ORDERS) succeeds.
	 */
	public NavigationState(Address address, DeliveryArea area, UiType uiType, Rating rating, InfoSectionItem infoSectionItem) {
		if (uiType == null) {
			throw new NullPointerException("uiType must not be null.");
		}
		this.uiType = uiType;

		if ((uiType == UiType.ADDRESS_SEARCH || uiType == UiType.ADDRESS_EDIT) && address == null) {
			throw new NullPointerException("address must not be null with UiType.ADDRESS.");
		}
		// For ADDRESS_SEARCH the check above ensures a non-null address here; equality is decided
		// by the address's DeliveryArea.equals.
		if (uiType == UiType.ADDRESS_SEARCH && !address.getDeliveryArea().equals(area)) {
			throw new NullPointerException("address.getDeliveryArea() and area must be equal with UiType.ADDRESS.");
		}
		this.address = address;

		if ((uiType == UiType.ZIP_SEARCH || uiType == UiType.LOCATION_SEARCH || uiType == UiType.RECOMMENDATIONS) && area == null) {
			throw new NullPointerException("area must not be null with " + uiType + ".");
		}
		this.area = area;
                
                if (uiType == UiType.RATING_EDIT && rating == null) {
                        throw new NullPointerException("rating must not be null with UiType.RATING_EDIT.");
                }
                this.rating = rating;
                
                // A null item passes for every type; a non-null one passes only for
                // HELP_INFO_WEBVIEW.
                if (uiType != UiType.HELP_INFO_WEBVIEW && infoSectionItem != null) {
                        throw new NullPointerException("infoSectionItem must be null when UiType is not HELP_INFO.");
                }
                this.infoSectionItem = infoSectionItem;
                
	}

	/**
	 * LOGIN, LOGOUT and REGISTER have no fragment class, so getFragmentClass returns null for
	 * them. HELP_INFO_MENU and HELP_INFO_WEBVIEW share one title resource, as do DEALS and
	 * DEALS_SEARCH.
	 */
	public enum UiType {

		ZIP_SEARCH(DeliveryAreaFragment.class, R.string.start_zip_search),
		LOCATION_SEARCH(DeliveryAreaFragment.class, R.string.start_location_search),
		ADDRESS_SEARCH(DeliveryAreaFragment.class, R.string.start_address_search),
                ADDRESS_CREATE(AddressFragment.class, R.string.start_address_create),
		ADDRESS_EDIT(AddressFragment.class, R.string.start_address_edit),
		ORDERS(RatingFragment.class, R.string.start_orders),
		RATING_EDIT(RatingEditFragment.class, R.string.start_rating_edit),
		VOUCHERS(StartVouchersFragment.class, R.string.start_vouchers),
                HELP_INFO_MENU(StartHelpInfoMenuFragment.class, R.string.start_help_info),
                HELP_INFO_WEBVIEW(StartHelpInfoWebviewFragment.class, R.string.start_help_info),
		LOGIN(null, R.string.start_login),
		CONTACT(ContactFormFragment.class, R.string.start_contact),
		LOGOUT(null, R.string.start_logout),
		REGISTER(null, R.string.start_register),
		FORGOT_PWD(ForgotPasswordFragment.class, R.string.start_reset_pwd),
		SHOP_SUGGEST(ShopSuggestFragment.class, R.string.suggest_delivery_service),
		DEALS(DealsFragment.class, R.string.start_deals),
		DEALS_SEARCH(DeliveryAreaFragment.class, R.string.start_deals),
		RECOMMENDATIONS(RecommendationFragment.class, R.string.start_recommendation),
		PROFILE_SETTINGS(UserProfileSettingsFragment.class, R.string.start_user_profile_settings);

		private Class<? extends Fragment> fragmentClass;
		private int titleId;
		private String titleString;

		/**
		 * The parameter accepts only ArgumentFragment subclasses, while the field and getter
		 * expose the wider Fragment type.
		 */
		UiType(Class<? extends ArgumentFragment> fragmentClass, int titleStringResourceId) {
			this.fragmentClass = fragmentClass;
			this.titleId = titleStringResourceId;
		}

		public Class<? extends Fragment> getFragmentClass() {
			return fragmentClass;
		}

		/**
		 * ZIP_SEARCH, LOCATION_SEARCH and ADDRESS_SEARCH share the tag "SHOP_LIST". DEALS_SEARCH
		 * also uses DeliveryAreaFragment but gets its own tag, its enum name.
		 */
		public String getFragmentTag() {
			if (this == ZIP_SEARCH || this == LOCATION_SEARCH || this == ADDRESS_SEARCH) {
				return "SHOP_LIST";
			}
			return name();
		}

		/**
		 * The title is resolved from the given context on every call, so it follows the current
		 * device language.
		 */
		public String getTitle(Context context) {
			titleString = context.getResources().getString(titleId);
			return titleString;
		}
	}

	/**
	 * Creates a new {@link NavigationState} with the given type and no further data.
	 *
	 * @param uiState
	 * @return
	 */
	public static NavigationState createFromType(UiType uiState) {
		// Succeeds only for types with no required data, such as ORDERS or VOUCHERS; types needing
		// an address, area or rating throw.
		return new NavigationState(null, null, uiState, null, null);
	}

	/**
	 * Creates a new {@link NavigationState} from the given delivery area. The {@link UiType} is
	 * {@link UiType#ZIP_SEARCH}.
	 *
	 * @param area
	 * @return
	 */
	public static NavigationState createZipSearch(DeliveryArea area) {
		// A null area throws from the constructor.
		return new NavigationState(null, area, UiType.ZIP_SEARCH, null, null);
	}

	/**
	 * Creates a new {@link NavigationState} from the given delivery area. The {@link UiType} is
	 * {@link UiType#DEALS_SEARCH}.
	 *
	 * @param area A {@link DeliveryArea} object.
	 * @return
	 */
	public static NavigationState createDealsSearch(DeliveryArea area) {
		return new NavigationState(null, area, UiType.DEALS_SEARCH, null, null);
	}

	/**
	 * Creates a new {@link NavigationState} from the given GPS location. The {@link UiType} is
	 * {@link UiType#LOCATION_SEARCH}.
	 *
	 * @param area A {@link DeliveryArea} object that protects from empty zip codes in
	 * {@link NavigationState}.
	 * @return
	 */
	public static NavigationState createGpsLocationSearch(DeliveryArea area) {
		return new NavigationState(null, area, UiType.LOCATION_SEARCH, null, null);
	}

	/**
	 * Creates a new {@link NavigationState} from the given address. The {@link UiType} is
	 * {@link UiType#ADDRESS_SEARCH}.
	 *
	 * @param address
	 * @return
	 */
	public static NavigationState createAddressSearch(Address address) {
		// A null address throws here from getDeliveryArea before the constructor runs. Passing the
		// address's own area satisfies the ADDRESS_SEARCH equality rule.
		return new NavigationState(address, address.getDeliveryArea(), UiType.ADDRESS_SEARCH, null, null);
	}

	/**
	 * Creates a new {@link NavigationState} for recommandations in the given delivery area. The
	 * {@link UiType} is {@link UiType#RECOMMENDATIONS}.
	 *
	 * @param deliveryArea
	 * @return
	 */
	public static NavigationState createRecommendations(DeliveryArea deliveryArea) {
		return new NavigationState(null, deliveryArea, UiType.RECOMMENDATIONS, null, null);
	}

	/**
	 * Creates a new {@link NavigationState} from the given address. The {@link UiType} is
	 * {@link UiType#ADDRESS_EDIT}.
	 *
	 * @param address
	 * @return
	 */
	public static NavigationState createAddressEdit(Address address) {
		// Also copies the address's area, although ADDRESS_EDIT requires only the address.
		return new NavigationState(address, address.getDeliveryArea(), UiType.ADDRESS_EDIT, null, null);
	}

	public static NavigationState createRatingEdit(Rating rating) {
		// A null rating throws from the constructor.
		return new NavigationState(null, null, UiType.RATING_EDIT, rating, null);
	}
        
        public static NavigationState createHelpInfoWebview(InfoSectionItem infoSectionItem) {
                // A null item is accepted here.
                return new NavigationState(null, null, UiType.HELP_INFO_WEBVIEW, null, infoSectionItem);
        }
        

	/**
	 * Writes the contents of the {@link NavigationState} to the given {@link Bundle} object for
	 * saving it in e.g. <code>onSaveInstanceState()</code> - override.
	 *
	 * @param outState
	 */
	public void writeToBundle(Bundle outState) {
		// uiType is always written and the other keys only when set, so createFromBundle reads
		// absent keys as null. Area and rating are stored as JSON strings, the info item by enum
		// name.
		outState.putString(NavigationState.KEY_UI_TYPE, uiType.name());
		if (address != null) {
			outState.putParcelable(NavigationState.KEY_ADDRESS, address);
		}
		if (area != null) {
			outState.putString(NavigationState.KEY_AREA, area.toJsonString());
		}
                if (rating != null) {
                        outState.putString(NavigationState.KEY_RATING, rating.toJsonString());
                }
                if (infoSectionItem != null) {
                        outState.putString(NavigationState.KEY_INFO_SECTION_ITEM, infoSectionItem.name());
                }
	}

	/**
	 * Reads all fields from the given {@link Bundle} to create a {@link NavigationState} object.
	 *
	 * @param savedInstanceState
	 * @return
	 */
	public static NavigationState createFromBundle(Bundle savedInstanceState) {
		Address currentAddress = null;
                DeliveryArea currentArea = null;
                UiType currentUiState = null;
                Rating currentRating = null;
                InfoSectionItem currentInfoSectionItem = null;
                // Without a stored type, currentUiState stays null and the constructor throws; an
                // unknown name makes valueOf throw IllegalArgumentException.
                if (savedInstanceState.getString(NavigationState.KEY_UI_TYPE) != null) {
			currentUiState = UiType.valueOf(savedInstanceState.getString(NavigationState.KEY_UI_TYPE));
		}
		if (savedInstanceState.containsKey(NavigationState.KEY_ADDRESS)) {
			currentAddress = savedInstanceState.getParcelable(NavigationState.KEY_ADDRESS);
                }
		if (savedInstanceState.getString(NavigationState.KEY_AREA) != null) {
                        try {
                                // A JSON failure is printed and leaves the field null. The
                                // constructor then rejects it if the type needs that field, as
                                // ZIP_SEARCH needs area.
                                currentArea = new DeliveryArea(new JSONObject(savedInstanceState.getString(NavigationState.KEY_AREA)));
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                }
                if (savedInstanceState.getString(NavigationState.KEY_RATING) != null) {
                        try {
                                currentRating = new Rating(new JSONObject(savedInstanceState.getString(NavigationState.KEY_RATING)));
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                }
                if (savedInstanceState.getString(NavigationState.KEY_INFO_SECTION_ITEM) != null) {
                        currentInfoSectionItem = InfoSectionItem.valueOf(savedInstanceState.getString(NavigationState.KEY_INFO_SECTION_ITEM));
                }
                return new NavigationState(currentAddress, currentArea, currentUiState, currentRating, currentInfoSectionItem);
        }

	/**
	 * Writes all fields from the {@link NavigationState} to the given byte stream.
	 *
	 * @param out
	 * @throws IOException
	 */
	public void writeToOutputStream(DataOutputStream out) throws IOException {
		// Always five strings in this fixed order, with an empty string for an absent value;
		// readFromInputStream must read them in the same order. writeUTF throws
		// UTFDataFormatException when a string's encoded form exceeds 65535 bytes.
		out.writeUTF(uiType != null ? uiType.name() : "");
		out.writeUTF(area != null ? area.toJsonString() : "");
		out.writeUTF(address != null ? address.toJsonString() : "");
                out.writeUTF(rating != null ? rating.toJsonString() : "");
                out.writeUTF(infoSectionItem != null ? infoSectionItem.name() : "");
	}

	@Override
	public boolean equals(Object obj) {
		// Compares address, area and rating with equals and the two enum fields by identity; two
		// nulls count as equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		NavigationState other = (NavigationState) obj;

		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (area == null) {
			if (other.area != null)
				return false;
		} else if (!area.equals(other.area))
			return false;
		if (uiType != other.uiType)
			return false;
                if (infoSectionItem != other.infoSectionItem)
                        return false;
                if (rating == null) {
                        if (other.rating != null)
                                return false;
                } else if (!rating.equals(other.rating))
                        return false;
		return true;
	}

	@Override
	public String toString() {
		// The constructor's required-field rules keep area, address and rating non-null in these
		// branches.
		if (uiType == UiType.ZIP_SEARCH || uiType == UiType.LOCATION_SEARCH) {
			return uiType.toString() + "(" + area.getLongDisplayString() + ")";
		} else if (uiType == UiType.ADDRESS_SEARCH) {
			return uiType.toString() + "(ZIP " + address.getZipcode() + ")";
                } else if (uiType == UiType.RATING_EDIT) {
                        return uiType.toString() + "(ID " + rating.getRatingId() + ")";
                } else if (uiType == UiType.HELP_INFO_WEBVIEW) {
                        // infoSectionItem may be null even for HELP_INFO_WEBVIEW, hence the check.
                        return uiType.toString() + "(SECTION " + (infoSectionItem != null ? infoSectionItem.name() : "null") + ")";
                } else {
			return uiType.name();
		}
	}

	/**
	 * Reads a {@link NavigationState} from the given input stream.
	 *
	 * @param in
	 * @throws IOException
	 * @throws JSONException
	 */
	public static NavigationState readFromInputStream(DataInputStream in) throws IOException, JSONException {
		// Fields are read in writeToOutputStream's order: type, area, address, rating, info item;
		// an empty string leaves the field null. Example: createFromType(ORDERS) is written as
		// "ORDERS" plus four empty strings and reads back with every data field null.
		Address prospectiveAddress = null;
		DeliveryArea prospectiveArea = null;
		UiType prospectiveUiType = null;
                Rating prospectiveRating = null;
                InfoSectionItem prospectiveInfoSectionItem = null;

		String inputString = in.readUTF();
		if (!TextUtils.isEmpty(inputString)) {
			prospectiveUiType = UiType.valueOf(inputString);
		}
		inputString = in.readUTF();
		if (!TextUtils.isEmpty(inputString)) {
			// Unlike createFromBundle, JSON errors propagate here as JSONException instead of
			// being printed and skipped.
			prospectiveArea = new DeliveryArea(new JSONObject(inputString));
		}
		inputString = in.readUTF();
		if (!TextUtils.isEmpty(inputString)) {
			// The address is rebuilt from JSON here, whereas the Bundle path restores it as a
			// Parcelable.
			prospectiveAddress = new Address(new JSONObject(inputString));
		}
                inputString = in.readUTF();
		if (!TextUtils.isEmpty(inputString)) {
			prospectiveRating = new Rating(new JSONObject(inputString));
		}
                inputString = in.readUTF();
		if (!TextUtils.isEmpty(inputString)) {
			prospectiveInfoSectionItem = InfoSectionItem.valueOf(inputString);
		}
		// The constructor repeats all type checks, so a stream lacking a required field, or
		// lacking the type entirely, throws NullPointerException.
		return new NavigationState(prospectiveAddress, prospectiveArea, prospectiveUiType, prospectiveRating, prospectiveInfoSectionItem);
	}

}
