/*
 * Wraps one shop recommendation received as JSON and exposes its text, author and store data
 * through getters over the wrapped object. A recommendation counts as a user's when it carries a
 * username, which also decides its rank icon. It moves between Android components as its JSON text
 * via Parcelable. RecommendationSorter orders lists by the store's open state and then by creation
 * time, newest first. enterShopWithRecommendation fetches the store's details by id and passes
 * them, together with this recommendation, to ShopActivity.
 */
package de.alrivel.entity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import de.alrivel.R;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.utils.Utils;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Recommendation extends JsonDataObject implements Parcelable{

    public static final Parcelable.Creator<Recommendation> CREATOR = new Parcelable.Creator<Recommendation>() {

        // Reads back the JSON text written by writeToParcel; a parse failure is logged and yields
        // null.
        @Override
        public Recommendation createFromParcel(final Parcel source) {
            Recommendation rating = null;
            try {
                rating = new Recommendation(new JSONObject(source
                        .readString()));
            } catch (final JSONException e) {
                Log.e("Recommendation", "parcel problem: " + e.getMessage());
            }
            return rating;
        }

        @Override
        public Recommendation[] newArray(final int size) {
            return new Recommendation[size];
        }
    };

    public Recommendation(final JSONObject json) {
        super(json);
    }

    public String getRecommendationText() {
        return getStringFromJson("recommendation_text");
    }

    public String getRecommendationTitle() {
        return getStringFromJson("recommendation_displayname");
    }

    public String getUserImageURI() {
        return getStringFromJson("image_uri");
    }

    public String getUsername() {
        return getStringFromJson("username");
    }

    /*
     * return the time when the recommendation was created
     */
    @SuppressLint("SimpleDateFormat")
    public Date getTimeCreated() {
        Date date;
        try {
            // The pattern produces 23 characters, so longer server values, such as ones with six
            // fractional digits, are cut to that length before parsing.
            final SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS");
            String ts = getStringFromJson("created_ts");
            if (ts.length() > 23) {
                ts = ts.substring(0, 23);
            }
            date = sdf.parse(ts);

        } catch (final Exception e) {
            Log.e("Recommendation", e.toString());
            date = new Date();
        }
        return date;
    }

    public String getFullname() {
        // The salutation depends only on "sex": 0 gives "Frau " and any other value "Herr ",
        // followed by first and last name separated by a space.
        final String fname = (getIntegerFromJson("sex") == 0 ? "Frau "
                : "Herr ")
                + getStringFromJson("firstname")
                + " "
                + getStringFromJson("lastname");
        return fname;
    }

    public String getStoreDisplayname() {
        // optString gives "" when the store has no displayname.
        return getObjectFromJson("store").optString("displayname");
    }

    public int getStoreId() {
        // optInt gives 0 when the store has no id, and that 0 then goes into the shop request.
        return getObjectFromJson("store").optInt("id");
    }

    public boolean isUserRecommendation() {
        // The presence of "username" alone decides the kind of recommendation; getUserRankImageRes
        // relies on it.
        return getUsername() != null;
    }

    public int getUserRankImageRes() {
        if (isUserRecommendation()) {
            // Ranks 0 to 4 map to ua_01 to ua_05, while higher ranks and recommendations without a
            // username get ua_cook.
            switch (getIntegerFromJson("user_rank")) {
                case 0:
                    return R.drawable.ua_01;
                case 1:
                    return R.drawable.ua_02;
                case 2:
                    return R.drawable.ua_03;
                case 3:
                    return R.drawable.ua_04;
                case 4:
                    return R.drawable.ua_05;
                default:
                    return R.drawable.ua_cook;
            }
        }
        return R.drawable.ua_cook;
    }

    public Integer getCid() {
        // Only the first entry of "cids" is returned, or 0 when the array is empty.
        return getArrayFromJson("cids").optInt(0, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(toJsonString());

    }

    /**
     * As an overload taking a Recommendation, it is chosen only when the argument's static type is
     * Recommendation; it compares the complete JSON text, so any differing field makes two objects
     * unequal.
     */
    public Boolean equals(final Recommendation other) {
        return other == null ? false : toJsonString().equals(other.toJsonString());
    }

    /**
     * @param string a JSON-String representation of an Recommendation
     * @return a new Recommendation from the given parameter or null if an error occurred
     */
    public static Recommendation fromJsonString(final String string) {
        Recommendation rating = null;
        if (string != null) {
            try {
                rating = new Recommendation(new JSONObject(string));
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return rating;
    }

    public static class RecommendationSorter implements Comparator<Recommendation> {

        @Override
        public int compare(Recommendation lhs, Recommendation rhs) {
            // Negating Utils.compareBooleans reverses its order of open against closed stores;
            // within the same open state, rhs is compared to lhs so that later creation times come
            // first.
            int openSort = -1 * Utils.compareBooleans(lhs.isStoreOpen(), rhs.isStoreOpen());
            if (openSort == 0) {
                // getTimeCreated parses both timestamps again on every comparison.
                openSort = rhs.getTimeCreated().compareTo(lhs.getTimeCreated());
            }
            return openSort;
        }
    }

    public boolean isStoreOpen() {
        return getObjectFromJson("store").optInt("is_open", 0) != 0;
    }

    public void enterShopWithRecommendation(final Activity context) {
        NetworkManager.getInstance().startAsyncNetworkRequest(
                new NetworkRequest() {
                    @Override
                    public String getRequestDestination() {
                        return "shop/index?store_id=" + Recommendation.this.getStoreId();
                    }

                    @Override
                    public void requestFailed(Exception reason) {
                    }

                    @Override
                    public void plainTextRequestCompleted(String data) {
                        final JSONObject in;
                        try {
                            in = new JSONObject(data);
                            final JSONObject shopData = in.optJSONObject("store");
                            // A response without a "store" object ends here without opening
                            // anything.
                            if (shopData == null) {
                                return;
                            }
                            // Overwrites any displayname the server sent with this
                            // recommendation's store name before the Shop is built.
                            shopData.put("displayname", Recommendation.this.getStoreDisplayname());
                            final Shop shop = new Shop(shopData);
                            ShopActivity.enterShop(context, null, shop, null,
                                Recommendation.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

}
