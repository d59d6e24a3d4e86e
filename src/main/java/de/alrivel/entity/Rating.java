/*
 * Wraps one rating record received as JSON and exposes its fields through typed getters, with
 * nested Store and Order views built from the "store" and "order" sub-objects when the Rating is
 * constructed. Most getters read the wrapped JSON on each call and fall back to empty strings,
 * zero or null when a key is missing; only the order date is kept after its first successful
 * parse. setComment and setRating store new values under the same keys the getters read. The whole
 * object moves between Android components as its JSON text through Parcelable, and static helpers
 * turn the 0 to 10 rating scale into drawables and payment codes into display names.
 */
package de.alrivel.entity;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.alrivel.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Rating extends JsonDataObject implements Parcelable {

    /**
     * Rebuilds a Rating from the single JSON string written by writeToParcel; if that text does
     * not parse, the error is logged and null is returned instead of a Rating, so code reading
     * parcels must handle null.
     */
    public static final Parcelable.Creator<Rating> CREATOR = new Parcelable.Creator<Rating>() {

        @Override
        public Rating createFromParcel(final Parcel source) {
            Rating rating = null;
            try {
                rating = new Rating(new JSONObject(source.readString()));
            } catch (JSONException e) {
                Log.e("PROFILE", "Address parcel problem: " + e.getMessage());
            }
            return rating;
        }

        @Override
        public Rating[] newArray(int size) {
            return new Rating[size];

        }
    };

    /**
     * Mapped from the numeric "state" field by getState, with codes 1 to 5 in declaration order.
     */
    public enum State {
        ACTIVE, IN_PROGRESS, NOT_RATED, IGNORED, DELETED
    }


    /**
     * Age represents the "too_old" / "too_young" flags of a rating.
     */
    public enum Age {
        TOO_YOUNG, TOO_OLD, JUST_PERFECT
    }

    /**
     * Field initializers run after super(json) has returned, so these sub-views are built from the
     * wrapped JSON once per Rating, and getStore and getOrder hand out the same instances every
     * time.
     */
    private Store store = new Store(getObjectFromJson("store"));
    private Order order = new Order(getObjectFromJson("order"));
    /**
     * Cache for getOrderDate; it stays null until a date has been parsed, so a missing or
     * unparsable date is looked up again on every call.
     */
    private Date orderDate;

    /**
     * Read-only view on the "order" sub-object; as an inner class, each instance also holds a
     * reference to its Rating.
     */
    public class Order extends JsonDataObject {

        public Order(JSONObject json) {
            super(json);
        }

        public double getPrice() {
            return getDoubleFromJson("total_price");
        }

        public String getArticleText() {
            return getStringFromJson("article_text");
        }

        public JSONArray getArticles() {
            return getArrayFromJson("items");
        }

        /**
         * The flag counts only when getStringFromJson yields exactly "1"; any other value or a
         * missing key gives false.
         */
        public boolean isFollowup() {
            return "1".equals(getStringFromJson("followup"));
        }

        public String getDid() {
            return getStringFromJson("did");
        }

        public String getTrackingSig() {
            // Returns "" both when the order has no "tracking" object and when that object lacks
            // "sig", so an empty result does not tell the two cases apart.
            try {
                JSONObject jo = getObjectFromJson("tracking");
                if (jo != null) {
                    return jo.getString("sig");
                }
            } catch (JSONException e) {
                Log.e("", e.toString());
                return "";
            }
            return "";
        }

        public int getTrackingStatus() {
            // Reads "delivery_state" straight from the order JSON; optInt gives 0 when the key is
            // missing or not a number.
            return getJson().optInt("delivery_state", 0);
        }

        public boolean isTrackingEnabled() {
            try {
                JSONObject jo = getObjectFromJson("tracking");
                if (jo != null) {
                    // Tracking counts as enabled only when "enabled" is exactly 1; a missing
                    // tracking object or a missing or non-numeric flag yields false.
                    return jo.getInt("enabled") == 1;
                }
            } catch (JSONException e) {
                Log.e("", e.toString());
                return false;
            }
            return false;
        }
    }

    public class Store extends JsonDataObject {

        public Store(JSONObject json) {
            super(json);
        }

        public String getDisplayName() {
            return getStringFromJson("displayname");
        }

        public String getShopLogoHash() {
            return getStringFromJson("logo_hash");
        }

        /**
         * Joins all entries of "openinghours" with ", " and no separator after the last one:
         * ["11-14", "17-22"] gives "11-14, 17-22", and an empty array gives "".
         */
        public String getOpeninghours() {
            String opening = "";
            JSONArray arr = getArrayFromJson("openinghours");

            for (int i = 0; i < arr.length(); i++) {
                try {
                    if (i == arr.length() - 1) {
                        opening += arr.get(i);
                    } else {
                        opening += arr.get(i) + ", ";
                    }

                } catch (JSONException e) {
                    // An entry that cannot be read is left out while the loop goes on with the
                    // next one.
                    e.printStackTrace();
                }
            }
            return opening;
        }

        public String getAddress() {
            return getStringFromJson("street");
        }

    }

    public String getRatingId() {
        return getStringFromJson("id");
    }

    public Order getOrder() {
        return order;
    }

    public Store getStore() {
        return store;
    }

    public Rating(final JSONObject json) {
        super(json);
    }

    public String getComment() {
        return getStringFromJson("comment");
    }

    public void setComment(final String comment) {
        setStringInJson("comment", comment);
    }

    public String getPayment() {
        // A missing "payment_method" is treated as 0, which paymentIdToName turns into an empty
        // string.
        final Integer p = getIntegerFromJson("payment_method");
        return paymentIdToName(p == null ? 0 : p);
    }

    public String getStoreComment() {
        return getStringFromJson("store_comment");
    }

    @SuppressLint("SimpleDateFormat")
    public Date getOrderDate() {

        // Parsing happens only while the cache is null, so after the first successful parse every
        // call returns the same Date object.
        if (orderDate == null) {
            try {
                final String dateString = getStringFromJson("order_date");
                if (dateString != null) {
                    // kk is the hour field counting 1 to 24, and the formatter uses the device's
                    // default time zone.
                    final SimpleDateFormat df = new SimpleDateFormat(
                            "yyyy-MM-dd kk:mm:ss");
                    orderDate = df.parse(dateString);
                } else {
                    // Without "order_date", the order's "time_received" is used, read as Unix
                    // seconds and multiplied by 1000 because Date takes milliseconds: "1000"
                    // becomes 1000000 ms after the epoch.
                    final String dateString1 = getOrder().getStringFromJson(
                            "time_received");
                    if (dateString1 != null) {
                        orderDate = new Date(
                                Long.valueOf(dateString1) * 1000L);
                    } else {
                        orderDate = null;
                    }
                }
            } catch (final ParseException e) {
                Log.e("", e.toString());
                orderDate = null;
            }
        }
        return orderDate;
    }

    @SuppressLint("SimpleDateFormat")
    public Date getRateDate() {
        // Unlike getOrderDate, this is parsed anew on each call and has no fallback; null means
        // the key is missing or the text does not match the pattern.
        try {
            final String dateString = getStringFromJson("rate_date");
            if (dateString != null) {
                final SimpleDateFormat df = new SimpleDateFormat(
                        "yyyy-MM-dd kk:mm:ss");
                return (df.parse(dateString));
            }
        } catch (final ParseException e) {
            Log.e("", e.toString());
            return null;
        }

        return null;
    }

    public String getUsername() {
        final JSONObject u = getObjectFromJson("user");
        String username = "";
        try {
            // Yields "" when the "user" object has no username.
            username = u.getString("username");
        } catch (final JSONException e) {
            Log.e("", e.toString());
        }
        return username;
    }

    public int getUserRank() {
        final JSONObject u = getObjectFromJson("user");
        int userrank;
        try {
            // A missing or non-numeric rank falls back to 0.
            userrank = u.getInt("rank");
        } catch (final JSONException e) {
            Log.e("", e.toString());
            userrank = 0;
        }
        return userrank;
    }

    public int getRating() {
        // A missing "rating" reads as 0, so drawableFromRating receives a valid case rather than a
        // null.
        Integer i = getIntegerFromJson("rating");
        if (i == null) {
            i = 0;
        }
        return i;
    }

    public void setRating(final int r) {
        // The drawable helpers cover only 0 to 10; any other stored value is shown as
        // store_rating_none.
        setIntegerInJson("rating", r);
    }

    public Age getAge() {
        // too_old is checked first, so a record with both flags set to 1 reports TOO_OLD; anything
        // but exactly 1 in either flag gives JUST_PERFECT.
        final Integer o = getIntegerFromJson("too_old");
        if (o != null && o == 1) {
            return Age.TOO_OLD;
        }
        final Integer y = getIntegerFromJson("too_young");
        if (y != null && y == 1) {
            return Age.TOO_YOUNG;
        } else {
            return Age.JUST_PERFECT;
        }
    }

    public State getState() {
        final Integer state = getIntegerFromJson("state");
        // A missing state becomes 0, which, like any code outside 1 to 5, reaches the default and
        // reads as IGNORED.
        switch (state == null ? 0 : state) {
            case 1:
                return State.ACTIVE;

            case 2:
                return State.IN_PROGRESS;

            case 3:
                return State.NOT_RATED;

            case 4:
                return State.IGNORED;

            case 5:
                return State.DELETED;

            default:
                return State.IGNORED;
        }
    }

    @Override
    public String toString() {
        // Store display name and order article text, on two lines.
        return getStore().getDisplayName() + "\n"
                + getOrder().getArticleText();
    }

    /**
     * Maps each value from 0 to 10 to its own drawable, so 7 gives store_rating_07; negatives and
     * values above 10 get store_rating_none.
     */
    public static int drawableFromRating(int rating) {
        int res;
        switch (rating) {
            case 0:
                res = R.drawable.store_rating_00;
                break;
            case 1:
                res = R.drawable.store_rating_01;
                break;
            case 2:
                res = R.drawable.store_rating_02;
                break;
            case 3:
                res = R.drawable.store_rating_03;
                break;
            case 4:
                res = R.drawable.store_rating_04;
                break;
            case 5:
                res = R.drawable.store_rating_05;
                break;
            case 6:
                res = R.drawable.store_rating_06;
                break;
            case 7:
                res = R.drawable.store_rating_07;
                break;
            case 8:
                res = R.drawable.store_rating_08;
                break;
            case 9:
                res = R.drawable.store_rating_09;
                break;
            case 10:
                res = R.drawable.store_rating_10;
                break;
            default:
                res = R.drawable.store_rating_none;
                break;
        }
        return res;
    }

    /**
     * Same mapping with the "_no" variants for 1 to 10, while 0 shares store_rating_00 with the
     * active set and out-of-range values again get store_rating_none.
     */
    public static int drawableInactiveFromRating(int rating) {
        int res;
        switch (rating) {
            case 0:
                res = R.drawable.store_rating_00;
                break;
            case 1:
                res = R.drawable.store_rating_01_no;
                break;
            case 2:
                res = R.drawable.store_rating_02_no;
                break;
            case 3:
                res = R.drawable.store_rating_03_no;
                break;
            case 4:
                res = R.drawable.store_rating_04_no;
                break;
            case 5:
                res = R.drawable.store_rating_05_no;
                break;
            case 6:
                res = R.drawable.store_rating_06_no;
                break;
            case 7:
                res = R.drawable.store_rating_07_no;
                break;
            case 8:
                res = R.drawable.store_rating_08_no;
                break;
            case 9:
                res = R.drawable.store_rating_09_no;
                break;
            case 10:
                res = R.drawable.store_rating_10_no;
                break;
            default:
                res = R.drawable.store_rating_none;
                break;
        }
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The object is flattened to its JSON text and CREATOR parses it back, so state held
        // outside the JSON, such as the cached order date, is rebuilt on the receiving side.
        dest.writeString(toJsonString());
    }

    @Override
    public boolean equals(final Object other) {
        // Two ratings are equal when their "id" strings match, whatever their other fields hold;
        // null or any non-Rating gives false.
        return other == null || !(other instanceof Rating) ? false
                : getRatingId().equals(((Rating) other).getRatingId());
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static String paymentIdToName(final int id) {
        switch (id) {
            case 1:
                return "Barzahlung";
            case 101:
                return "EC-Kartenzahlung";
            case 100:
                return "EC-Kartenzahlung";
            case 3:
                return "EC-Kartenzahlung";
            case 501:
                return "pizza.de Gutschein";
            case 103:
                return "EC-Kartenzahlung";
            case 201:
                return "VISA";
            case 202:
                return "MasterCard";
            case 400:
                return "PayPal";
            case 300:
                return "Giropay";
            case 0:
            default:
                return "";
        }
    }

    /**
     * @param string a JSON-String representation of an Rating
     * @return a new Rating from the given parameter or null if an error occurred
     */
    public static Rating fromJsonString(final String string) {
        Rating rating = null;
        if (string != null) {
            try {
                rating = new Rating(new JSONObject(string));
            } catch (final JSONException e) {
                // The parse error is only printed, so the caller gets null, the same result as for
                // a null argument.
                e.printStackTrace();
            }
        }
        return rating;
    }
}
