/*
 * Represents one shop as a wrapped JSON record from the server and derives display and sorting
 * values from it: opening state, next opening time, German status notes, ratings, fees, payment
 * methods and colours. Opening logic works on ranges of seconds since midnight. In isOpen,
 * getWillOpenIn and getNextOpeningTime, today's holiday text, parsed by getHolidayOpeningRanges,
 * takes precedence over the regular openinghours_ranges, and getOpeningCategory and getOpeningNote
 * build on those results. Every time check shifts the device clock by the server offset taken in
 * the constructor. The static comparators order shop lists by different criteria, while
 * writeToParcel and CREATOR flatten and rebuild a Shop by writing the JSON, delivery areas and
 * survey id in one fixed order.
 */
package de.alrivel.entity;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.alrivel.android.adapter.ShopSearchListAdapter;
import de.alrivel.android.utils.DeviceInformation;
import de.alrivel.android.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the fields below, every getter reads the wrapped JSON afresh; only opening hours,
 * readable hours, categories and payment methods are parsed once and cached, and setUpdatedData
 * clears just the first two of those.
 */
public class Shop extends JsonDataObject implements Parcelable, ShopSearchListAdapter.ShopListItem {
    /**
     * Declaration order matters because COMPARATOR_VALID sorts by ordinal, putting OPEN first and
     * CLOSED last.
     */
    public static enum OpeningCategory {
        OPEN,
        WILL_OPEN_PREORDER,
        WILL_OPEN_NO_PREORDER,
        CLOSED
    }
    /**
     * Parsed [from, to] pairs in seconds since midnight; null until getOpeningHours parses a
     * non-empty openinghours_ranges array, and reset by setUpdatedData.
     */
    private List<Integer[]> openinghours;
    /**
     * Replaced with a new list by each getHolidayOpeningRanges call that finds holiday_text;
     * getRangesFromString appends into it, so it must be non-null before that helper runs.
     */
    private List<Integer[]> holidayOpeninghours;

    private String openinghoursReadable = null;

    /**
     * Delivery areas come from the parcel or setAreas, not from the JSON.
     */
    private ArrayList<DeliveryArea> areas;

    /**
     * Device time minus server time; stays 0 when no positive servertime was given, so the device
     * clock is then used unchanged.
     */
    private int timediffToServer = 0;

    private List<String> categories;

    private ArrayList<PaymentMethod> paymentMethods;

    /**
     * Held outside the JSON, so it survives a parcel round trip only because writeToParcel writes
     * it separately.
     */
    private int surveyId = 0;

    public Shop(JSONObject jsonObject) {
        super(jsonObject);

        // Only a positive servertime calibrates. The offset also goes to the shared
        // DeviceInformation, so the most recently constructed Shop sets it, including those
        // rebuilt from a parcel, whose servertime writeToParcel moves on to the time of writing.
        if (getIntegerFromJson("servertime") != null && getIntegerFromJson("servertime") > 0) {
            // Example: device time 1000 and servertime 970 give an offset of 30, so a device
            // reading of 36030 seconds since midnight becomes 36000 in getSecondsSinceMidnight.
            this.timediffToServer = DeviceInformation.getInstance().getCurrentTime() - getIntegerFromJson("servertime");
            DeviceInformation.getInstance().setTimeCalibrationOffset(timediffToServer);
        }
    }


    /**
     * getWillOpenIn returns -1 for inactive shops and for active ones with no range left to start
     * today, so both become CLOSED; otherwise an open shop is OPEN, and a shop opening later today
     * is split by the preorder flag.
     */
    public OpeningCategory getOpeningCategory() {
        int opensIn = getWillOpenIn();
        if (isActive() && opensIn != -1) {
            return isOpen() ? OpeningCategory.OPEN : (isPreorderDisabled() ? OpeningCategory.WILL_OPEN_NO_PREORDER : OpeningCategory.WILL_OPEN_PREORDER);
        } else {
            return OpeningCategory.CLOSED;
        }
    }

    public String getDeliveryText() {
        return getStringFromJson("delivery_text");
    }

    public String getCityDisplay() {
        return getStringFromJson("city_display");
    }

    public String getClosedReasonText() {
        return getStringFromJson("shopstatus_closed_reason_text");
    }

    public String getDisplayName() {
        return getStringFromJson("displayname");
    }

    public String getDisplayNameShort() {
        // Passes the full display name as the fallback argument for shops without a short name.
        return getStringFromJson("short_displayname", getDisplayName());
    }

    public String getShopHash() {
        return getStringFromJson("shopdata_hash");
    }

    public String getShopLogoHash() {
        // Appends a fixed file suffix to the hash; the same JSON key is exported as RES_SHOP_LOGO.
        return getStringFromJson("logo_hash") + "/200.jpg";
    }

    public String getStreetAddress() {
        return getStringFromJson("street") + " " + getStringFromJson("street_no");
    }

    public String getCity() {
        return getStringFromJson("city", "");
    }

    public String getZipcode() {
        return getStringFromJson("zipcode");
    }


    /**
     * Parses lazily and returns the cached list on later calls; the returned list is the cached
     * instance itself.
     */
    public List<Integer[]> getOpeningHours() {
        if (this.openinghours == null && getJson().has("openinghours_ranges")) {
            JSONArray op = getArrayFromJson("openinghours_ranges");
            if (op != null && op.length() > 0) {
                try {
                    List<Integer[]> newOpeningHours = new ArrayList<Integer[]>();
                    for (int i = 0; i < op.length(); i++) {
                        JSONArray range = op.getJSONArray(i);
                        // Entries that are not exactly two values are skipped instead of failing
                        // the whole list.
                        if (range != null && range.length() == 2) {
                            newOpeningHours.add(new Integer[]{range.getInt(0), range.getInt(1)});
                        }
                    }
                    // Assigned only after the loop, so a JSONException part way through leaves the
                    // cache null and the next call parses again; an empty array also leaves it
                    // null.
                    this.openinghours = newOpeningHours;
                } catch (JSONException ignored) {
                }
            }
        }
        return this.openinghours;
    }

    /**
     * Copies only the two opening-hour keys into the wrapped JSON, then drops the caches built
     * from them so the next reads parse the new values.
     */
    public void setUpdatedData(JSONObject updatedJson) {
        try {
            if (updatedJson.has("openinghours")) {
                getJson().put("openinghours", updatedJson.get("openinghours"));
            }
            if (updatedJson.has("openinghours_ranges")) {
                getJson().put("openinghours_ranges", updatedJson.get("openinghours_ranges"));
            }
            // Reached only if both puts succeed; when one throws, the caches keep the old parsed
            // values.
            this.openinghours = null;
            this.openinghoursReadable = null;
        } catch (JSONException e) {
            Log.e("Shop", "Could not update data: " + e.toString());

        }
    }

    public String getUnavailableNote() {
        return getStringFromJson("unavailable_note");
    }

    public String getShopstatusClosedReason() {
        return getStringFromJson("shopstatus_closed_reason");
    }

    public String getShopstatusClosedReasonText() {
        return getStringFromJson("shopstatus_closed_reason_text");
    }

    /**
     * Example: with an offset of 30, a device value of 36030 yields 36000; a negative offset
     * shifts the value forward.
     */
    public int getSecondsSinceMidnight() {
        int seconds = DeviceInformation.getInstance().getSecondsSinceMidnight();
        return seconds - timediffToServer;
    }

    /**
     * Returns true when the calibrated current time lies inside any applicable range; an inactive
     * shop is never open.
     */
    public boolean isOpen() {
        if (!isActive()) {
            return false;
        }
        boolean isopen = false;

        // Holiday ranges for today come first. Regular hours are used only when there is neither a
        // holiday range list nor holiday text for today, and an empty holiday list means closed
        // without checking regular hours.
        List<Integer[]> opens = getHolidayOpeningRanges();

        if (opens == null) {
            String opensReadable = getHolidayOpeningHoursReadable();
            if(opensReadable == null) {
                opens = getOpeningHours();
            }
        }

        if (opens == null || opens.size() <= 0) {
            return false;
        }
        int sinceMidnight = getSecondsSinceMidnight();
        for (int i = 0; !isopen && i < opens.size(); i++) {
            int from = opens.get(i)[0];
            int to = opens.get(i)[1];
            // Bounds are exclusive, so at exactly from or to the first test fails. Example of the
            // second branch: range [72000, 93600] at sinceMidnight 3600 fails the first test, but
            // 72000 < 90000 and 93600 > 90000, so the shop counts as open.
            if (from < sinceMidnight && sinceMidnight < to) {
                isopen = true;
            } else if ((from < sinceMidnight || from < sinceMidnight + 86400) && to > sinceMidnight + 86400) {
                // range reaching past midnight into the next day
                isopen = true;
            }
        }


        return isopen;
    }

    /**
     * Returns 0 when open and -1 when inactive, when there are no ranges, or when no range starts
     * later today.
     */
    public int getWillOpenIn() { // minutes
        if (isOpen()) return 0;
        if (!isActive()) return -1;
        int opens = -1;

        List<Integer[]> openingHours = getHolidayOpeningRanges();

        // Unlike isOpen, holiday text without parsed ranges does not block the fallback to regular
        // hours.
        if (openingHours == null) {
            openingHours = getOpeningHours();
        }

        if (openingHours == null || openingHours.size() <= 0) return opens;
        int sinceMidnight = getSecondsSinceMidnight();
        // Takes the first later range in list order, not necessarily the earliest one.
        for (int i = 0; opens <= 0 && i < openingHours.size(); i++) {
            int from = openingHours.get(i)[0];
            if (from > sinceMidnight) {
                // Truncates to whole minutes and adds one. Example: from 64800 at sinceMidnight
                // 63000 gives 1800 / 60 = 30, plus 1 = 31; a gap of 1799 seconds gives 29 + 1 =
                // 30.
                opens = (int) ((float) (from - sinceMidnight) / 60) + 1;
            }
        }
        return opens;
    }

    /**
     * Returns 0 when not open. Reads only regular hours, even on days whose open state came from
     * holiday ranges.
     */
    public int getWillCloseIn() { // minutes
        if (!isOpen()) return 0;
        if (!isActive()) return -1;
        int closes = -1;
        List<Integer[]> opens = getOpeningHours();
        if (opens == null || opens.size() <= 0) {
            return closes;
        }
        int sinceMidnight = getSecondsSinceMidnight();
        for (int i = 0; i < opens.size(); i++) {
            int from = opens.get(i)[0];
            int to = opens.get(i)[1];
            // Each range that has already started overwrites closes, so the last started range in
            // list order wins. Example: now 70000, range [36000, 79200] gives 9200 / 60 = 153,
            // plus 1 = 154.
            if (from < sinceMidnight) {
                closes = (int) ((float) (to - sinceMidnight) / 60) + 1;
            }
        }
        return closes;
    }

    /**
     * Returns one of three fixed words for open, inactive or no later range, otherwise the start
     * of the first later range as H:MM.
     */
    public String getNextOpeningTime() {
        String returnTime = "unbekannt";

        if (isOpen()) {
            returnTime = "jetzt";
        } else if (!isActive()) {
            returnTime = "nie";
        } else {
            List<Integer[]> opens = getHolidayOpeningRanges();
            String closed = getHolidayOpeningHoursReadable();

            // Regular hours are used only when today has neither holiday ranges nor holiday text.
            if (opens == null && closed == null) {
                opens = getOpeningHours();
            }

            if (opens != null && opens.size() > 0) {
                int sinceMidnight = getSecondsSinceMidnight();
                for (int i = 0; i < opens.size(); i++) {
                    int from = opens.get(i)[0];
                    if (from > sinceMidnight) {
                        returnTime = makeReadableTimeFromSeconds(from);
                        break;
                    }
                }
            }
        }

        return returnTime;
    }

    /**
     * Example: 45900 gives hours 12 and minutes 765 % 60 = 45, so "12:45". Hours are not wrapped,
     * so 90000 gives "25:00".
     */
    private String makeReadableTimeFromSeconds(int secsSinceMidnight) {
        int hours = secsSinceMidnight / 3600;
        int minutes = (secsSinceMidnight / 60) % 60;
        return String.format(Locale.getDefault(), "%d:%02d", hours, minutes);
    }

    public boolean isPreorderDisabled() {
        // Only a stored value of exactly 1 disables preorders; a missing key counts as enabled.
        return getIntegerFromJson("preorder_disabled") != null && getIntegerFromJson("preorder_disabled") == 1;
    }

    /**
     * Builds the status line shown for the shop. Inactive shops get the stored closed reason when
     * non-empty, otherwise a fixed text; active shops get a note derived from getWillOpenIn.
     */
    public String getOpeningNote() {
        if (!isActive()) {
            String closedReason = getShopstatusClosedReason();
            if (closedReason != null && closedReason.length() > 0) {
                return closedReason;
            }
            return "keine Online-Bestellung";
        }

        int opensIn = this.getWillOpenIn();
        this.getWillCloseIn();
        if (opensIn == 0) {
            return "";
        } else if (opensIn == -1) {
            // Here -1 means an active shop with nothing left to open today. The rest-day note
            // appears only without any regular ranges, even if holiday ranges were what ruled
            // today out.
            if (this.getOpeningHours() == null || this.getOpeningHours().size() <= 0)
                return "Ruhetag";
            return "keine Online-Bestellung";
        }

        if (isPreorderDisabled()) {
            return "Keine Vorbestellung";
        }

        // opensIn is at least 1 here because getWillOpenIn adds a minute. Example: 90 gives the
        // clock time from getNextOpeningTime, 30 gives the minutes text, and 1 gives the
        // one-minute text.
        if (opensIn > 45) {

            return String.format(Locale.getDefault(), "öffnet um %s Uhr", getNextOpeningTime());
        } else if (opensIn < 2) {
            return "öffnet in einer Minute";
        } else {
            return String.format(Locale.getDefault(), "öffnet in %d Minuten", opensIn);
        }
    }

    public boolean isActive() {
        Integer active = getIntegerFromJson("active");
        // Only a stored 1 counts as active.
        return (active == 1);
    }

    /**
     * Today's holiday text wins. Otherwise the regular openinghours strings are joined with ", "
     * and cached; when that array is missing, the cache stays null and null is returned.
     */
    public String getOpeningHoursReadable() {
        String closed = getHolidayOpeningHoursReadable();

        if (closed == null) {
            if (openinghoursReadable == null) {
                JSONArray op = getArrayFromJson("openinghours");
                if (op != null) {
                    String openhours = "";
                    for (int i = 0; i < op.length(); i++) {
                        try {
                            openhours += op.getString(i);
                        } catch (JSONException ignored) {
                        }
                        // The separator is added even when getString fails for an element, which
                        // leaves an empty slot between commas.
                        if (i + 1 < op.length()) openhours += ", ";
                    }
                    openinghoursReadable = openhours;
                }
            }
            closed = openinghoursReadable;
        }

        return closed;
    }

    /**
     * Integer.MAX_VALUE when there is no rating object or position, so COMPARATOR_RANKING puts
     * unranked shops after ranked ones.
     */
    public int getPosition() {
        JSONObject rating = this.getObjectFromJson("rating");
        if (rating != null) {
            try {
                return rating.getInt("position");
            } catch (JSONException ignored) {
            }
        }
        return Integer.MAX_VALUE;
    }

    public double getOverallRating() {
        JSONObject rating = this.getObjectFromJson("rating");
        if (rating != null) {
            try {
                // The stored points are doubled. Example: 4.5 is returned as 9.0; getUserRating
                // scales the same way.
                return rating.getDouble("points_overall") * 2;
            } catch (JSONException ignored) {
            }
        }
        return 0.0;
    }

    public int getOverallCount() {
        JSONObject rating = this.getObjectFromJson("rating");
        if (rating != null) {
            try {
                return rating.getInt("count_overall");
            } catch (JSONException ignored) {
            }
        }
        return 0;
    }

    public double getUserRating() {
        JSONObject rating = this.getObjectFromJson("rating");
        if (rating != null) {
            try {
                return rating.getDouble("points") * 2;
            } catch (JSONException ignored) {
            }
        }
        return 0.0;
    }

    public int getUserRatingCount() {
        JSONObject rating = this.getObjectFromJson("rating");
        if (rating != null) {
            try {
                return rating.getInt("count");
            } catch (JSONException ignored) {
            }
        }
        return 0;
    }

    public boolean isNewStore() {
        Integer newStore = getIntegerFromJson("flag_new");
        if (newStore == null) newStore = 0;
        return (newStore == 1);
    }

    public int getExclusiveDiscountValue() {
        JSONObject discount = getObjectFromJson("exclusive_discount");
        if (discount != null) {
            try {
                // A missing, zero or negative discount is reported as 0, so COMPARATOR_DISCOUNT
                // treats these cases alike.
                return discount.has("discount") && discount.getInt("discount") > 0 ? discount.getInt("discount") : 0;
            } catch (JSONException e) {
            }
        }
        return 0;
    }

    public String toString() {
        return this.getJson().toString();
    }

    /**
     * Returns the key names of the categories object, built once and not refreshed by
     * setUpdatedData; without that object, the cached list is empty.
     */
    public List<String> getCategories() {
        if (this.categories != null) return this.categories;

        this.categories = new ArrayList<String>();
        JSONObject categoryNames = getObjectFromJson("categories");
        if (categoryNames != null) {
            Iterator<?> keys = categoryNames.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                categories.add(key);
            }
        }

        return this.categories;
    }

    /**
     * Builds the list once from the values of payment_methods; entries that are not objects are
     * skipped, and the cache is not refreshed later.
     */
    public List<PaymentMethod> getPaymentMethods() {
        if (this.paymentMethods != null) return this.paymentMethods;

        this.paymentMethods = new ArrayList<PaymentMethod>();
        JSONObject payments = getObjectFromJson("payment_methods");
        if (payments != null) {
            Iterator<?> keys = payments.keys();
            while (keys.hasNext()) {
                try {
                    JSONObject method = payments.getJSONObject((String) keys.next());
                    PaymentMethod pm = new PaymentMethod(method);
                    // Unsupported methods are dropped here, so getPaymentMethods, hasPaymentMethod
                    // and COMPARATOR_ONLINE_PAYMENT see only supported ones.
                    if (pm.isSupported()) {
                        this.paymentMethods.add(pm);
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        return this.paymentMethods;
    }

    public boolean hasPaymentMethod(PaymentMethod.PaymentMethodType type) {
        for (PaymentMethod m : getPaymentMethods()) {
            if (m.getType() == type) {
                return true;
            }
        }
        return false;
    }

    public String getMinAndroidVersionRequirement() {
        JSONObject version_requirement = this.getObjectFromJson("version_requirement");
        if (version_requirement != null) {
            try {
                return version_requirement.getString("android");
            } catch (JSONException ignored) {
            }
        }
        // Falls back to "1.0" when either the object or its android entry is missing.
        return "1.0";
    }

    /**
     * After a parcel round trip, this holds the time that writeToParcel stored, not the value the
     * server sent.
     */
    public int getInitServertime() {
        return getIntegerFromJson("servertime");
    }


    public int getFreeDelivery() {
        Integer cents = getIntegerFromJson("free_delivery");
        // A missing value counts as 0, as in getDeliveryCost.
        if (cents == null) cents = 0;
        return cents;
    }

    public int getDeliveryCost() {
        Integer cents = getIntegerFromJson("delivery_cost");
        if (cents == null) cents = 0;
        return cents;
    }

    public int getMinOrderValue() {
        return getIntegerFromJson("min_order");
    }

    public String getDid() {
        return getStringFromJson("did", "");
    }

    public Integer getStoreId() {
        return getIntegerFromJson("id");
    }

    /**
     * Returns null when no hex string is stored or Color.parseColor rejects it; rejected values
     * are logged.
     */
    public Integer getColor(ShopConfig.ColorType type) {
        String hex = this.getColorHex(type);
        if (hex != null) {
            try {
                return Color.parseColor(hex);
            } catch (IllegalArgumentException ex) {
                Log.e(Shop.class.toString(), "invalid color: " + hex);
            }

        }
        return null;
    }

    public String getColorHex(ShopConfig.ColorType type) {
        JSONObject colors = getObjectFromJson("colors");
        if (colors != null) {
            // optString yields an empty string for a missing key, and the length check turns that
            // into null.
            String hex = colors.optString(type.toString());
            if (hex != null && hex.length() > 0) return hex;
        }
        return null;
    }

    public String getPartialServed() {
        return getStringFromJson("partial_served");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stores the calibrated server time as of writing, so the Shop rebuilt by CREATOR computes
        // the same offset again. Example: offset 30 and device time 1000 store 970; read back at
        // device time 1000, this gives 1000 - 970 = 30.
        if (getIntegerFromJson("servertime") != null && getIntegerFromJson("servertime") > 0)
            setIntegerInJson("servertime", DeviceInformation.getInstance().getCurrentTime() - timediffToServer);
        // CREATOR reads these three values in exactly this order, so both sides must change
        // together.
        dest.writeString(toJsonString());
        dest.writeList(this.getAreas());
        dest.writeInt(this.getSurveyId());
    }

    /**
     * Favourites come before non-favourites; within each group, a higher stored favourite count
     * comes first.
     */
    public static final Comparator<Shop> COMPARATOR_FAVORITES = new Comparator<Shop>() {
        @Override
        public int compare(Shop lhs, Shop rhs) {

            FavoriteManager favManager = FavoriteManager.getInstance();

            double lhsFav = favManager.isFavorite(lhs.getStoreId()) ? 1.0 : 0.0;
            double rhsFav = favManager.isFavorite(rhs.getStoreId()) ? 1.0 : 0.0;
            // Negated so that a favourite (1.0) sorts before a non-favourite (0.0).
            int favSort = Double.compare(lhsFav, rhsFav) * -1;
            if (favSort == 0) {
                favSort = rhs.getFavourtiesCount() - lhs.getFavourtiesCount();
            }
            return favSort;
        }
    };

    public static final Comparator<Shop> COMPARATOR_RECOMMENDATIONS = new Comparator<Shop>() {
        @Override
        public int compare(Shop lhs, Shop rhs) {
            // Descending order: a shop with 7 recommendations sorts before one with 3.
            return rhs.getRecommendationCount() - lhs.getRecommendationCount();
        }
    };

    public static final Comparator<Shop> COMPARATOR_TRACKING = new Comparator<Shop>() {
        @Override
        public int compare(Shop lhs, Shop rhs) {
            double lhsTracking = lhs.hasLivetracking() == true ? 1.0 : 0.0;
            double rhsTracking = rhs.hasLivetracking() == true ? 1.0 : 0.0;
            // Shops with live tracking, which also requires being active and open, sort first; all
            // others tie.
            return Double.compare(lhsTracking, rhsTracking) * -1;
        }
    };

    public static final Comparator<Shop> COMPARATOR_VALID = new Comparator<Shop>() {
        @Override
        public int compare(Shop lhs, Shop rhs) {
            // Ascending ordinal, so open shops lead and closed ones trail.
            int ret = Double.compare(lhs.getOpeningCategory().ordinal(), rhs.getOpeningCategory().ordinal());
            if (ret == 0) {
                // Only within the two will-open categories does an earlier opening time break the
                // tie; OPEN and CLOSED pairs stay equal.
                if (lhs.getOpeningCategory() == OpeningCategory.WILL_OPEN_PREORDER ||
                        lhs.getOpeningCategory() == OpeningCategory.WILL_OPEN_NO_PREORDER) {
                    ret = Double.compare(lhs.getWillOpenIn(), rhs.getWillOpenIn());
                }
            }

            return ret;
        }
    };

    /**
     * Inactive shops and shops with no regular hours go last. Lower position comes first, then
     * higher user rating. Equal ratings put the larger overall count first; shops equal in all of
     * these, or both sorted last, compare as 0.
     */
    public static final Comparator<Shop> COMPARATOR_RANKING = new Comparator<Shop>() {
        @Override
        public int compare(Shop lhs, Shop rhs) {
            // A null shop, an inactive one, or one whose regular ranges did not parse, including
            // an empty array, is sorted last.
            boolean lhsLast = lhs == null || !lhs.isActive() || lhs.getOpeningHours() == null;
            boolean rhsLast = rhs == null || !rhs.isActive() || rhs.getOpeningHours() == null;
            if (lhsLast || rhsLast) return (lhsLast == rhsLast) ? 0 : (lhsLast ? 1 : -1);
            int ret;
            if (lhs.getPosition() != rhs.getPosition()) {
                // Lower position first. Example: positions 3 and 5 give -1, so position 3 sorts
                // ahead.
                ret = (lhs.getPosition() >= rhs.getPosition()) ? 1 : -1;
            } else if (lhs.getUserRating() == rhs.getUserRating()) {
                ret = (lhs.getOverallCount() == rhs.getOverallCount()) ? 0
                        : ((lhs.getOverallCount() < rhs.getOverallCount()) ? 1 : -1);
            } else {
                ret = (lhs.getUserRating() > rhs.getUserRating()) ? -1 : 1;
            }
            return ret;
        }
    };

    public static final Comparator<Shop> COMPARATOR_MIN_ORDER = new Comparator<Shop>() {
        @Override
        public int compare(Shop lhs, Shop rhs) {
            int ret;
            // A null lhs always returns 1, even when rhs is null too; otherwise the order is
            // ascending by minimum order value.
            if (lhs == null) ret = 1;
            else if (rhs == null) ret = -1;
            else {
                ret = (lhs.getMinOrderValue() <= rhs.getMinOrderValue())
                        ? ((lhs.getMinOrderValue() == rhs.getMinOrderValue()) ? 0 : -1)
                        : 1;
            }
            return ret;
        }
    };

    public static final Comparator<Shop> COMPARATOR_DELIVERY_COST = new Comparator<Shop>() {
        @Override
        public int compare(Shop lhs, Shop rhs) {
            int ret;
            if (lhs == null) ret = 1;
            else if (rhs == null) ret = -1;
            else {
                // Ascending delivery cost, so missing costs count as 0 and lead.
                ret = Double.compare(lhs.getDeliveryCost(), rhs.getDeliveryCost());
            }
            return ret;
        }
    };

    public static final Comparator<Shop> COMPARATOR_DISCOUNT = new Comparator<Shop>() {
        @Override
        public int compare(Shop lhs, Shop rhs) {
            int ret;
            if (lhs == null) ret = 1;
            else if (rhs == null) ret = -1;
            else {
                // Descending discount. Example: 10 against 5 gives -1, so the larger discount
                // sorts first.
                ret = (lhs.getExclusiveDiscountValue() <= rhs.getExclusiveDiscountValue())
                        ? ((lhs.getExclusiveDiscountValue() == rhs.getExclusiveDiscountValue()) ? 0 : 1)
                        : -1;
            }
            return ret;
        }
    };

    public static final Comparator<Shop> COMPARATOR_ONLINE_PAYMENT = new Comparator<Shop>() {
        @Override
        public int compare(Shop lhs, Shop rhs) {
            int ret;
            if (lhs == null) ret = 1;
            else if (rhs == null) ret = -1;
            else {
                // More supported payment methods come first; an equal count falls back to the
                // lower minimum order first.
                ret = (lhs.getPaymentMethods().size() <= rhs.getPaymentMethods().size())
                        ? ((lhs.getPaymentMethods().size() == rhs.getPaymentMethods().size()) ? Shop.COMPARATOR_MIN_ORDER.compare(lhs, rhs) : 1)
                        : -1;
            }
            return ret;
        }
    };

    public static final Comparator<Shop> COMPARATOR_ALPHA = new Comparator<Shop>() {
        @Override
        public int compare(Shop lhs, Shop rhs) {
            int ret;
            if (lhs == null) ret = 1;
            else if (rhs == null) ret = -1;
            else {
                // Case-insensitive order by full display name.
                ret = lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
            }
            return ret;
        }
    };
    public static final Creator<Shop> CREATOR = new Creator<Shop>() {
        @Override
        public Shop createFromParcel(Parcel source) {
            // Returns null when the stored JSON string cannot be parsed. The constructor runs
            // again here and recalibrates the clock offset from the rewritten servertime.
            Shop ret = null;
            try {
                ret = new Shop(new JSONObject(source.readString()));
                List<DeliveryArea> das = new ArrayList<DeliveryArea>();
                source.readList(das, DeliveryArea.class.getClassLoader());
                // setAreas copies the list it is given into a new ArrayList.
                ret.setAreas(das);

                ret.setSurveyId(source.readInt());
            } catch (JSONException e) {
                Log.e("SHOP", "Shop parcel problem: " + e.getMessage());
            }
            return ret;
        }

        @Override
        public Shop[] newArray(int size) {
            return new Shop[size];
        }
    };

    public static final String RES_SHOP_HEADER = "shop:header";
    /**
     * The values match the JSON keys read by getShopLogoHash and getShopHash.
     */
    public static final String RES_SHOP_LOGO = "logo_hash";
    public static final String RES_SHOP_DATA = "shopdata_hash";

    /**
     * Returns a new array on each call, so callers may modify it.
     */
    public static String[] getAllResourceConstants() {
        String[] r = {RES_SHOP_HEADER,
                RES_SHOP_LOGO,
                RES_SHOP_DATA
        };
        return r;
    }

    public ArrayList<DeliveryArea> getAreas() {
        // Created on first use, so writeToParcel never writes a null list.
        if (this.areas == null) this.areas = new ArrayList<DeliveryArea>();
        return this.areas;
    }

    public void setAreas(List<DeliveryArea> areas) {
        ArrayList<DeliveryArea> das = new ArrayList<DeliveryArea>(areas);
        this.areas = das;
    }

    public boolean hasLivetracking() {
        Integer trackingAvailable = getIntegerFromJson("order_tracking_activated");
        if (trackingAvailable == null) trackingAvailable = 0;
        // All three conditions are required, so a closed shop reports no live tracking even when
        // the flag is set.
        return (trackingAvailable == 1 && isActive() && isOpen());
    }

    public Integer getFavourtiesCount() {
        Integer favourites = getIntegerFromJson("user_favourite_count");
        if (favourites == null) favourites = 0;
        return favourites;
    }

    public Integer getRecommendationCount() {
        Integer recommendationCount = getIntegerFromJson("user_recommendation_count");
        if (recommendationCount == null) recommendationCount = 0;
        return recommendationCount;
    }

    /**
     * Adds offset to the stored count, treating a missing count as 0, with no lower bound.
     * Example: 4 with offset -1 stores 3.
     */
    public void changeFavoriteCount(int offset) {
        Integer currentFavorites = getIntegerFromJson("user_favourite_count");
        if (currentFavorites == null) currentFavorites = 0;

        currentFavorites += offset;
        try {
            getJson().put("user_favourite_count", currentFavorites);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getRowType() {
        // Constant row type reported to the list adapter for every shop.
        return 1;
    }


    /**
     * Returns true on the first flag entry whose flag_id equals the fixed id; returns false
     * otherwise.
     */
    public boolean hasLunchOffer() {
        try {
            // A missing flags key makes getJSONArray throw; the catch below prints it and the
            // method returns false.
            JSONArray flags = getJson().getJSONArray("flags");
            if (flags != null) {
                for (int i = 0; i < flags.length(); i++){
                    if ("58".equals(flags.getJSONObject(i).getString("flag_id"))){
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns today's holiday hours as compact text, or null. Example: "<day>:10:00-14:00 Uhr und
     * 17:00-22:00 Uhr" loses its spaces and "Uhr", then "und" becomes ", ", giving "10:00-14:00,
     * 17:00-22:00".
     */
    public String getHolidayOpeningHoursReadable() {
        JSONArray arr = getArrayFromJson("holiday_text");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    String data = arr.getString(i);

                    // The day label is everything before the first colon, so the label itself must
                    // not contain a colon.
                    int first = data.indexOf(":");
                    String day = data.substring(0, first);
                    String currentDay = Utils.getCurrentCalendarDate();

                    if (day.equals(currentDay)) {
                        String result = data.substring(first + 1, data.length());
                        result = result.replace(" ", "");

                        if (result.contains("Uhr")) {
                            result = result.replace("Uhr", "");
                        }

                        if (result.contains("und")) {
                            result = result.replace("und", ", ");
                        }
                        return result;
                    } else {
                        // Only the first entry is compared with today; a mismatch returns null
                        // without looking at later entries.
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    // Entries have the form "<day>:<hh:mm>-<hh:mm> Uhr und <hh:mm>-<hh:mm> Uhr"
    public List<Integer[]> getHolidayOpeningRanges() {
        // Like getHolidayOpeningHoursReadable, this examines only the first entry and returns null
        // when its day is not today, but it converts the text to ranges in seconds.
        JSONArray arr = getArrayFromJson("holiday_text");
        if (arr != null) {
            // Reset before parsing, because getRangesFromString appends into this field rather
            // than returning a fresh list.
            holidayOpeninghours = new ArrayList<Integer[]>();

            for (int i = 0; i < arr.length(); i++) {
                try {
                    String data = arr.getString(i);

                    int first = data.indexOf(":");
                    String day = data.substring(0, first);
                    String currentDay = Utils.getCurrentCalendarDate();

                    if (day.equals(currentDay)) {
                        String result = data.substring(first + 1, data.length());
                        result = result.replace(" Uhr", "");

                        if (result.contains("und")) {
                            result = result.replace("und", ",");
                        }

                        result = result.replace(" ", "");

                        // Example: "10:00-14:00 Uhr und 17:00-22:00 Uhr" becomes
                        // "10:00-14:00,17:00-22:00" and splits into [36000, 50400] and [61200,
                        // 79200]; both calls append to the field, so their return values are not
                        // needed.
                        if (result.contains(",")) {
                            int split = result.indexOf(",");
                            String morning = result.substring(0,split);
                            String afternoon = result.substring(split + 1, result.length());
                            getRangesFromString(morning);
                            getRangesFromString(afternoon);
                        } else {
                            holidayOpeninghours = getRangesFromString(result);
                        }
                        // A matching day always returns a list, which is empty when no dash was
                        // found; isOpen then treats the shop as closed.
                        return holidayOpeninghours;
                    } else {
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Converts one "HH:MM-HH:MM" span into seconds-since-midnight ranges and appends them to
     * holidayOpeninghours, which it also returns.
     */
    private List<Integer[]> getRangesFromString(String in) {
        // When a comma remains, only the part after the first comma is parsed.
        if (in.contains(",")) {
            int split = in.indexOf(",");
            in = in.substring(split + 1, in.length());
        }

        int inSplit = in.indexOf("-");
        // Input without a dash adds nothing.
        if (inSplit == -1) return holidayOpeninghours;
        Integer[] addHour = new Integer[2];

        String from = in.substring(0, inSplit);
        int i = from.indexOf(":");
        String fhString = from.substring(0, i);
        Integer fh = Integer.valueOf(fhString);
        fh = fh * 60;
        String fmString = from.substring(i + 1, from.length());
        Integer fm = Integer.valueOf(fmString);
        Integer normalizedFrom = fh + fm;
        // Minutes are turned into seconds. Example: "17:00" gives (17 * 60 + 0) * 60 = 61200. A
        // non-numeric part throws NumberFormatException, which the caller's JSONException catch
        // does not handle.
        normalizedFrom = normalizedFrom * 60;

        String to = in.substring(inSplit + 1, in.length());
        int v = to.indexOf(":");
        String thString = to.substring(0, v);
        Integer th = Integer.valueOf(thString);
        int n = 60 * th;
        String tmString = to.substring(v + 1, to.length());
        Integer tm = Integer.valueOf(tmString);
        Integer normalizedTo = n + tm;
        normalizedTo = normalizedTo * 60;

        // range crossing midnight is split into an early and a late part
        if (normalizedTo < normalizedFrom) {
            // Example: "22:00-02:00" gives from 79200 and to 7200, which are stored as [0, 7200]
            // and [79200, 86400].
            Integer[] firstHour = new Integer[2];
            Integer[] secondHour = new Integer[2];

            firstHour[0] = 0;
            firstHour[1] = normalizedTo;
            secondHour[0] = normalizedFrom;
            secondHour[1] = 86400;

            this.holidayOpeninghours.add(firstHour);
            this.holidayOpeninghours.add(secondHour);
        } else {
            addHour[0] = normalizedFrom;
            addHour[1] = normalizedTo;
            this.holidayOpeninghours.add(addHour);
        }

        return holidayOpeninghours;
    }

    /**
     * Uses geowidth as latitude and geolength as longitude, and returns null unless both are
     * strictly positive, so zero or negative coordinates yield no location.
     */
    public Location getLocation() {
        double width = getDoubleFromJson("geowidth");
        double length = getDoubleFromJson("geolength");

        if (width > 0 && length > 0) {
            Location l = new Location("gps");
            l.setLatitude(width);
            l.setLongitude(length);
            return l;
        } else {
            return null;
        }
    }

    public static final String INIT_SURVEY_ID = "order_survey_id";

    /**
     * Returns a new one-element array on each call.
     */
    public static String[] getAllInitConstants() {
        String[] r = {INIT_SURVEY_ID
        };
        return r;
    }

    public int getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(int surveyId) {
        this.surveyId = surveyId;
    }

}
