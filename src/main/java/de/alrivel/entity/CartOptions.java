/*
 * Keeps all cart options in one JSON object whose keys are the option type numbers as strings, "0"
 * to "9", and reads and writes each option under its key. Address, payment methods and selected
 * vouchers are parsed lazily into objects and cached in fields. The address and voucher setters
 * rewrite the JSON and clear their cache, so the next getter parses again. The object crosses
 * Android Parcels as its JSON string, and most JSON errors are swallowed, leaving a default, null
 * or the previous value.
 */
package de.alrivel.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartOptions extends JsonDataObject implements Parcelable {

    /**
     * Each constant becomes its JSON key through toString; for example, CART_OPTION_TYPE_TIP is
     * stored under "7".
     */
    public static final Integer CART_OPTION_TYPE_EXCLUSIVE_DISCOUNT = 0;
    public static final Integer CART_OPTION_TYPE_PAYMENT_OPTIONS = 1;
    public static final Integer CART_OPTION_TYPE_NOTES = 2;
    public static final Integer CART_OPTION_TYPE_ADDRESS = 3;
    public static final Integer CART_OPTION_TYPE_IGNORE_OPENINGS = 4;
    public static final Integer CART_OPTION_TYPE_PAYMENT_TYPE_SELECTED = 5;
    public static final Integer CART_OPTION_TYPE_VOUCHERS_SELECTED = 6;
    public static final Integer CART_OPTION_TYPE_TIP = 7;
    public static final Integer CART_OPTION_TYPE_DELIVERY_DELAY = 8;
    public static final Integer CART_OPTION_TYPE_DELIVERY_TRACKING = 9;

    /**
     * Lazy caches of parsed options. The address cache is cleared by its setters, but
     * paymentMethods is never cleared here, so it keeps the first parse.
     */
    private Address address;
    private List<PaymentMethod> paymentMethods;
    private ArrayList<Voucher> selectedVouchers;


    public CartOptions(JSONObject json) {
        super(json);
    }

    private JSONObject getOptionObject(Integer option) {
        // Each of these three helpers returns null when there is no JSON or the key is absent.
        // This lets callers tell a missing option from a present one.
        return getJson() != null && getJson().has(option.toString()) ? getObjectFromJson(option.toString()) : null;
    }

    private String getOptionString(Integer option) {
        return getJson() != null && getJson().has(option.toString()) ? getStringFromJson(option.toString()) : null;
    }

    private Integer getOptionInteger(Integer option) {
        return getJson() != null && getJson().has(option.toString()) ? getIntegerFromJson(option.toString()) : null;
    }

    // address
    public void setAddress(Address address) {
        // A null address is ignored and leaves any existing address option untouched.
        if (address != null) {
            try {
                // Works on a fresh JSONObject parsed from the address string, so the added profile
                // fields do not change the address's own JSON.
                JSONObject o = new JSONObject(address.toJsonString());

                // Only for a logged-in user and an address with a positive id are the profile's
                // id, email, username and password hash added to the option.
                if (Profile.isLoggedIn() && address.getAddressId() > 0) {
                    Profile user = Profile.get();
                    o.put("id",	   user.getUserId());
                    o.put("email",    user.getEmail());
                    o.put("username", user.getUsername());
                    o.put("hash",	   user.getPasswordHash());
                }

                // Replaces option 3 as a whole. The cache is cleared so getAddress rebuilds it
                // from the JSON just written.
                getJson().put(String.valueOf(CART_OPTION_TYPE_ADDRESS), o);
                this.address = null;
            } catch (JSONException ignored) { }
        }
    }

    /**
     * Replaces option 3 with an object holding only delivery_area_id. An area without a database
     * id writes -1. A later getAddress builds an Address from that bare object.
     */
    public void setDeliveryArea(DeliveryArea area) {
        if (area != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("delivery_area_id", area.getAreaDatabaseId());
                getJson().put(String.valueOf(CART_OPTION_TYPE_ADDRESS), jsonObject);
                this.address = null;
            } catch (JSONException e) { }
        }
    }

    public Address getAddress() {
        // When option 3 is absent the cache stays null, so the lookup repeats on each call.
        if (address == null) {
            JSONObject o = getOptionObject(CART_OPTION_TYPE_ADDRESS);
            if (o != null) {
                address = new Address(o);
            }
        }
        return address;
    }

    // orderNote
    public String getOrderNote() {
        return getOptionString(CART_OPTION_TYPE_NOTES);
    }

    public void setOrderNote(String note) {
        try {
            // With org.json, putting a null note removes key "2", which clears the note.
            getJson().put(String.valueOf(CART_OPTION_TYPE_NOTES), note);
        } catch (JSONException ignored) { }
    }


    // ignoreOpenings
    public boolean getIgnoreOpenings() {
        // Only a stored 1 counts as true; a missing key reads as -1 and gives false. The setter
        // stores 1 or 0.
        final int ignore = getJson().optInt(CART_OPTION_TYPE_IGNORE_OPENINGS.toString(), -1);
        return ignore == 1;
    }

    public void setIgnoreOpenings(boolean ignore) {
        try {
            getJson().put(String.valueOf(CART_OPTION_TYPE_IGNORE_OPENINGS), ignore ? 1 : 0);
        } catch (JSONException ignored) { }
    }


    // discount
    public int getExclusiveDiscountValue() {
        JSONObject o = getOptionObject(CART_OPTION_TYPE_EXCLUSIVE_DISCOUNT);
        // Gives 0 when the option or its "discount" is missing, and optInt also gives 0 for a
        // non-numeric value.
        return o != null && o.has("discount") ? o.optInt("discount", 0) : 0;
    }

    public int getExclusiveDiscountExpires() {
        JSONObject o = getOptionObject(CART_OPTION_TYPE_EXCLUSIVE_DISCOUNT);
        // Gives 0 when the option or "expires" is missing or not an int.
        if (o != null && o.has("expires")) {
            try {
                return o.getInt("expires");
            } catch (JSONException ignored) { }
        }
        return 0;
    }

    // available payment methods
    public List<PaymentMethod> getPaymentMethods() {
        if (paymentMethods == null) {
            // Every key of option 1 maps to an object that becomes a PaymentMethod. Unsupported
            // methods and entries that are not objects are skipped.
            JSONObject o = getOptionObject(CART_OPTION_TYPE_PAYMENT_OPTIONS);
            List<PaymentMethod> methods = new ArrayList<>();
            if (o != null) {
                for (Iterator<?> types = o.keys(); types.hasNext(); ) {
                    try {
                        PaymentMethod method = new PaymentMethod(o.getJSONObject((String) types.next()));
                        if (method.isSupported()) {
                            methods.add(method);
                        }
                    } catch (JSONException ignored) { }
                }
            }
            // JSON key order is not defined, so the methods are sorted ascending by numeric type
            // code for a stable order. Even an empty result is cached.
            Collections.sort(methods, new Comparator<PaymentMethod>() {
                @Override
                public int compare(PaymentMethod lhs, PaymentMethod rhs) {
                    return Double.compare(lhs.getType().getType(), rhs.getType().getType());
                }
            });
            paymentMethods = methods;
        }
        return paymentMethods;
    }

    public PaymentMethod getPaymentMethod(PaymentMethod.PaymentMethodType type) {
        Collection<PaymentMethod> methods = getPaymentMethods();
        for (PaymentMethod pm : methods) {
            // Matches by identity of the type value and returns null for a method absent from the
            // supported list.
            if (pm.getType() == type) {
                return pm;
            }
        }
        return null;
    }

    public PaymentMethod getPaymentMethodSelected() {
        // Option 5 holds only a numeric type code. That code is resolved against the supported
        // methods, so a code whose method is unsupported or missing gives null.
        Integer selected = getOptionInteger(CART_OPTION_TYPE_PAYMENT_TYPE_SELECTED);
        if (selected != null) {
            Collection<PaymentMethod> methods = getPaymentMethods();
            for (PaymentMethod pm : methods) {
                if (pm.getType().getType() == selected.intValue()) {
                    return pm;
                }
            }
        }
        return null;
    }

    public void setPaymentMethodSelected(PaymentMethod method) {
        try {
            // Stores only the method's numeric type code under key "5".
            getJson().put(String.valueOf(CART_OPTION_TYPE_PAYMENT_TYPE_SELECTED), method.getType().getType());
        } catch (JSONException ignored) { }
    }

    // tip
    public void setTip(int tipInCent) {
        try {
            // Updates "value" only inside an existing option 7 object and never creates one. If
            // the option is missing, a positive tip throws, while 0 or less is silently dropped.
            // For example, setTip(200) throws and setTip(0) does nothing.
            getJson().getJSONObject(String.valueOf(CART_OPTION_TYPE_TIP)).put("value", tipInCent);
        } catch (JSONException e) {
            if (tipInCent > 0) {
                throw new RuntimeException("Can't set tip to " + tipInCent, e);
            }
        }
    }

    public int getTip() {
        // -1 means the option is absent, malformed or not selectable. Otherwise the result is the
        // stored value in cents.
        int cartOptionTipValue = -1;
        try {
            JSONObject cartOptionTip = getJson().getJSONObject(String.valueOf(CART_OPTION_TYPE_TIP));
            if (cartOptionTip.getBoolean("selectable")) {
                cartOptionTipValue = cartOptionTip.getInt("value");
            }
        } catch (JSONException ignored) { }

        return cartOptionTipValue;
    }

    public boolean isTrackingActivated() {
        JSONObject tracking = getOptionObject(CART_OPTION_TYPE_DELIVERY_TRACKING);
        // True only when option 9 exists, "active" is true and "level" is below 1000. A missing
        // level reads as 0, so active without a level counts as activated.
        return tracking != null && tracking.optBoolean("active") && tracking.optInt("level") < 1000;
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON string is written; the caches are rebuilt lazily after unparceling.
        dest.writeString(toJsonString());
    }

    public static final Parcelable.Creator<CartOptions> CREATOR = new Parcelable.Creator<CartOptions>() {
        @Override
        public CartOptions createFromParcel(Parcel source) {
            // Gives null instead of throwing when the parcelled string is not valid JSON.
            CartOptions options = null;
            try {
                options = new CartOptions(new JSONObject(source.readString()));
            } catch (JSONException ignored) {
            }
            return options;
        }

        @Override
        public CartOptions[] newArray(int size) {
            return new CartOptions[size];
        }
    };

    public List<Voucher> getVoucherSelected() {
        // Cached once built, and a missing option 6 caches an empty list. Entries that are not
        // objects are passed to Voucher as null.
        if (selectedVouchers == null) {
            selectedVouchers = new ArrayList<>();
            JSONArray array = getJson().optJSONArray(String.valueOf(CART_OPTION_TYPE_VOUCHERS_SELECTED));
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    selectedVouchers.add(new Voucher(array.optJSONObject(i)));
                }
            }
        }
        return selectedVouchers;
    }

    public void setVouchersSelected(List<Voucher> vouchers) {
        try {
            // Each voucher is copied through its JSON string into a new array that replaces option
            // 6 entirely. An empty list writes an empty array. The cache is then cleared.
            JSONArray jsonVouchers = new JSONArray();
            for (Voucher v : vouchers) {
                jsonVouchers.put(new JSONObject(v.toJsonString()));
            }

            getJson().put(String.valueOf(CART_OPTION_TYPE_VOUCHERS_SELECTED), jsonVouchers);
            selectedVouchers = null;
        } catch (JSONException ignored) { }
    }
}
