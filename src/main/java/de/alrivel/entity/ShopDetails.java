/*
 * Wraps a shop's detail JSON and exposes ratings, recommendations, address and opening-hour data
 * read from fixed keys. The opening-hour readers turn JSON arrays of strings into SparseArrays
 * keyed by array position and rewrite each entry for HTML display. Instances pass between Android
 * components as a Parcelable holding the full JSON text, which CREATOR parses back.
 */
package de.alrivel.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Additional shop detail data */
public class ShopDetails extends JsonDataObject implements Parcelable {

    public static final String RES_SHOP_HEADER = "shop:header";
    public static final String RES_SHOP_LOGO = "logo_hash";
    public static final String RES_SHOP_DATA = "shopdata_hash";

    public class RecommendationInfo extends JsonDataObject {
        public RecommendationInfo(JSONObject json) {
            super(json);
        }

    }

    public class RatingInfo extends JsonDataObject {
        public RatingInfo(JSONObject json) {
            super(json);
        }

    }

    public ShopDetails(JSONObject json) {
        super(json);
    }
    
    protected void setAreas(List<DeliveryArea> areas) {
    }

    public JSONArray getRatingsForFragment() {
        return getArrayFromJson("ratings");
    }

    public JSONObject getRecommendationsForFragment() {
        return getObjectFromJson("recommendations");
    }

    /**
     * Joins the zip code and the city with a single space. Only the city lookup passes an
     * empty-string fallback.
     */
    public String getCityAndZipCode() {
        return getStringFromJson("zipcode") + " " + getStringFromJson("city", "");
    }

    /**
     * Reads "openinghours_weekly" from index 1, so element 0 is never stored and keys start at 1.
     * Each entry has " Uhr" removed and " und " replaced by a comma plus <br/>, so "11 Uhr und 17
     * Uhr" becomes "11,<br/>17". An entry that cannot be read as a string is skipped after its
     * stack trace is printed. The method returns null when the array is absent.
     */
    public SparseArray<String> getOpeningHoursWeekly() {
        JSONArray json = getArrayFromJson("openinghours_weekly");
        SparseArray<String> sp = null;
        if (json != null) {
            sp = new SparseArray<String>();
            for (int i = 1; i < json.length(); i++) {
                try {
                    String clearOpen = json.getString(i).replace(" Uhr", "").replace(" und ", ",<br/>");
                    sp.put(i, clearOpen);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sp;
    }

    /**
     * Applies the same text cleanup as the weekly hours, but to "holiday_text" and starting at
     * index 0, so keys match the array positions exactly.
     */
    public SparseArray<String> getHolidayOpenings() {
        JSONArray json = getArrayFromJson("holiday_text");
        SparseArray<String> sp = null;
        if (json != null) {
            sp = new SparseArray<String>();
            for (int i = 0; i < json.length(); i++) {
                try {
                    String clearOpen = json.getString(i).replace(" Uhr", "").replace(" und ", ",<br/>");
                    sp.put(i, clearOpen);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sp;
    }


    @Override
    public String toString() {
        return getJson().toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJsonString());
    }

    /**
     * Reverses writeToParcel by parsing the stored JSON string into a new instance. Malformed text
     * is logged and yields null.
     */
    public static final Parcelable.Creator<ShopDetails> CREATOR = new Parcelable.Creator<ShopDetails>() {

        @Override
        public ShopDetails createFromParcel(Parcel source) {
            ShopDetails res = null;
            try {
                res = new ShopDetails(new JSONObject(source.readString()));
            } catch (JSONException e) {
                Log.e("SHOP", "Shop parcel problem: " + e.getMessage() );
            }
            return res;
        }

        @Override
        public ShopDetails[] newArray(int size) {
            return new ShopDetails[size];
        }

    };

}
