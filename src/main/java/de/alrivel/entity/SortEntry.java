/*
 * Represents one entry in a shop list's sort and filter menu: either a section header holding only
 * a title, or an entry built from JSON with "skey" and "name". The sort key drives everything. The
 * constructor picks a Shop comparator for it, isAllowedEntry uses it to filter shops, and isFilter
 * reports whether it filters at all. Keys matching none of the SK_ constants are treated as shop
 * category names. Entries compare, hash and parcel by their JSON only.
 */
package de.alrivel.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class SortEntry implements Comparable<SortEntry>, Parcelable {
    /**
     * The leading underscore and letter fix the order of these keys under compareTo: _a_ through
     * _h_ come first to last, then _x_valid. All of them sort before keys that start with a
     * letter, because an underscore sorts below lowercase letters.
     */
    public static final String SK_VALID = "_x_valid";
	public static final String SK_LIVE_TRACKING = "_a_lt";
	public static final String SK_DEALS ="_b_d";
	public static final String SK_BEST ="_c_b";
	public static final String SK_ONLINE_PAYMENT ="_d_op";
	public static final String SK_FAVORITES ="_e_fav";
	public static final String SK_RECOMMENDATIONS ="_e_rec";
	public static final String SK_MIN_ORDER ="_f_moc";
	public static final String SK_DELIVERY_COST = "_g_dc";
	public static final String SK_ALPHABET ="_h_abc";
	private JsonDataObject json;
    private String headerTitle;
    /**
     * Set only by createCategory, after construction, and not written to the parcel.
     */
    private boolean category;
    private Comparator<Shop> comparator;

    /**
     * Known keys are matched ignoring case and mapped to Shop's shared comparators. Any other key
     * gets a comparator that puts shops listing the key among their categories first. A matching
     * lhs against a non-matching rhs gives Double.compare(1, 0) = 1, which is negated to -1.
     */
    public SortEntry(JSONObject json) {
        this.json = new JsonDataObject(json);
        final String sortKey = getSortKey();
        if (sortKey.equalsIgnoreCase(SK_LIVE_TRACKING)) {
        	comparator = Shop.COMPARATOR_TRACKING;
        } else if (sortKey.equalsIgnoreCase(SK_VALID)) {
            comparator = Shop.COMPARATOR_VALID;
        } else if (sortKey.equalsIgnoreCase(SK_DEALS)) {
        	comparator = Shop.COMPARATOR_DISCOUNT;
        } else if (sortKey.equalsIgnoreCase(SK_BEST)) {
        	comparator = Shop.COMPARATOR_RANKING;
        } else if (sortKey.equalsIgnoreCase(SK_ONLINE_PAYMENT)) {
        	comparator = Shop.COMPARATOR_ONLINE_PAYMENT;
        } else if (sortKey.equalsIgnoreCase(SK_FAVORITES)) {
        	comparator = Shop.COMPARATOR_FAVORITES;
        } else if (sortKey.equalsIgnoreCase(SK_RECOMMENDATIONS)) {
        	comparator = Shop.COMPARATOR_RECOMMENDATIONS;
        } else if (sortKey.equalsIgnoreCase(SK_MIN_ORDER)) {
        	comparator = Shop.COMPARATOR_MIN_ORDER;
        } else if (sortKey.equalsIgnoreCase(SK_DELIVERY_COST)) {
        	comparator = Shop.COMPARATOR_DELIVERY_COST;
    	} else if (sortKey.equalsIgnoreCase(SK_ALPHABET)) {
    		comparator = Shop.COMPARATOR_ALPHA;
        } else {
	        comparator = new Comparator<Shop>() {
	        	@Override
	        	public int compare(Shop lhs, Shop rhs) {
	        		return (Double.compare(lhs.getCategories().contains(getSortKey()) ? 1 : 0, rhs.getCategories().contains(getSortKey()) ? 1 : 0)) * -1;
	        	}
			};
        }
    }

    /**
     * A header entry has no JSON, only the title that getName returns.
     */
    public SortEntry(String title) {
        this.headerTitle = title;
    }
    
    public boolean isHeader() {
        return headerTitle != null;
    }

    public boolean isCategory() {
    	return category;
    }

    public String getName() {
        return isHeader() ? headerTitle : json.getStringFromJson("name");
    }
    
    public String getSortKey() {
        return json.getStringFromJson("skey");
    }

    public Comparator<Shop> getComparator() {
		return comparator;
	}

	/**
	 * Ordering ignores case, while equals and hashCode compare the key exactly.
	 */
	@Override
    public int compareTo(SortEntry another) {
        return getSortKey().compareToIgnoreCase(another.getSortKey());
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getSortKey() == null) ? 0 : getSortKey().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SortEntry other = (SortEntry) obj;
		if (getSortKey() == null) {
			if (other.getSortKey() != null)
				return false;
		} else if (!getSortKey().equals(other.getSortKey()))
			return false;
		return true;
	}

	/**
	 * Returns true for a null shop. Live tracking, deals (discount above 0), online payment
	 * (PayPal offered) and favourites keep only the shops that match. Best, valid and the pure
	 * sort keys keep every shop. Any other key keeps only shops whose categories contain it, with
	 * case-sensitive matching.
	 */
	public boolean isAllowedEntry(Shop shop) {
        boolean isAllowed = true;
        if (shop != null) {
	        final String sortKey = getSortKey();
	        if (sortKey.equalsIgnoreCase(SK_LIVE_TRACKING)) {
	        	isAllowed = shop.hasLivetracking();
	        } else if (sortKey.equalsIgnoreCase(SK_DEALS)) {
	        	isAllowed = shop.getExclusiveDiscountValue() > 0;
	        } else if (sortKey.equalsIgnoreCase(SK_BEST) || sortKey.equalsIgnoreCase(SK_VALID)) {
	        	// default behaviour: show everything
	        } else if (sortKey.equalsIgnoreCase(SK_ONLINE_PAYMENT)) {
	        	isAllowed = shop.hasPaymentMethod(PaymentMethod.PaymentMethodType.PAYPAL);
	        } else if (sortKey.equalsIgnoreCase(SK_FAVORITES)) {
	        	isAllowed = FavoriteManager.getInstance().isFavorite(shop.getStoreId());
	        } else if (sortKey.equalsIgnoreCase(SK_MIN_ORDER) || sortKey.equalsIgnoreCase(SK_RECOMMENDATIONS) || sortKey.equalsIgnoreCase(SK_DELIVERY_COST) || sortKey.equalsIgnoreCase(SK_ALPHABET)) { 
	        	// pure sort keys: no filtering
	        } else {
	            isAllowed = shop.getCategories().contains(sortKey); // normal category
	        }
        }
        return isAllowed;
    }
    
    /**
     * Works like create, then marks the entry as a category.
     */
    public static SortEntry createCategory(String sortkey, String name) {
        SortEntry ret = create(sortkey, name);
        ret.category = true;
        return ret;
    }
    
    /**
     * Builds the JSON that an entry needs and wraps any JSONException in an unchecked exception,
     * so callers need no try block.
     */
    public static SortEntry create(String sortkey, String name) {
        try {
            JSONObject d = new JSONObject().put("skey", sortkey).put("name", name);
            return new SortEntry(d);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Error creating sort key skey='"+sortkey+"', name='"+name+"'", e);
        }
    }
    
    public static SortEntry createHeader(String title) {
        return new SortEntry(title);
    }
  
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the JSON is written, so a header's title and the category flag are not carried across.
     * CREATOR rebuilds a plain entry and derives the comparator again from the key.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toJsonString());
    }
  
    /**
     * Mirrors isAllowedEntry. Returns true for the keys that can remove shops there, and false for
     * best, valid and the pure sort keys.
     */
    public boolean isFilter() {
    	boolean isFilter = true;
        final String sortKey = getSortKey();
        if (sortKey.equalsIgnoreCase(SK_LIVE_TRACKING)) {
        	isFilter = true;
        } else if (sortKey.equalsIgnoreCase(SK_DEALS)) {
        	isFilter = true;
        } else if (sortKey.equalsIgnoreCase(SK_BEST) || sortKey.equalsIgnoreCase(SK_VALID)) {
        	isFilter = false;
        } else if (sortKey.equalsIgnoreCase(SK_ONLINE_PAYMENT)) {
        	isFilter = true;
        } else if (sortKey.equalsIgnoreCase(SK_FAVORITES)) {
        	isFilter = true;
        } else if (sortKey.equalsIgnoreCase(SK_MIN_ORDER) || sortKey.equalsIgnoreCase(SK_RECOMMENDATIONS) || sortKey.equalsIgnoreCase(SK_DELIVERY_COST) || sortKey.equalsIgnoreCase(SK_ALPHABET)) { 
        	isFilter = false;
        } else {
        	isFilter = true; // normal category
        }
    	return isFilter;
    }
    
    /**
     * Returns null after logging, including the offending text, when the stored string is not
     * valid JSON.
     */
    public static final Parcelable.Creator<SortEntry> CREATOR = new Parcelable.Creator<SortEntry>() {

        @Override
        public SortEntry createFromParcel(Parcel source) {
            SortEntry res = null;
            final String readString = source.readString(); 
            try {
                res = new SortEntry(new JSONObject(readString));
            } catch (JSONException e) {
                Log.e("SortEntry", "SortEntry parcel problem with '"+ readString +"': " + e.getMessage() );
            }
            return res;
        }

        @Override
        public SortEntry[] newArray(int size) {
            return new SortEntry[size];
        }

    };

}
