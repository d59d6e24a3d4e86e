/*
 * Wraps a favorite-store JSON object, built either from server JSON or from just a store id. It
 * travels through Android Parcels and string storage as its JSON string. Both the CREATOR and
 * fromJsonString parse that string back and return null instead of throwing when it is not valid
 * JSON.
 */
package de.alrivel.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Favorite extends JsonDataObject implements Parcelable {

    public Favorite(JSONObject json) {
        super(json);
    }

    /**
     * A new favorite holds store_id and a preference of 0. A failed put is only logged and leaves
     * the object with fewer keys.
     */
    public Favorite(int storeId) {
        super(new JSONObject());
        try {
            getJson().put("store_id", storeId);
            getJson().put("preference", 0);
        } catch (JSONException e) {
            Log.e("JSON", e.getMessage());
        }
    }

    public int getStoreId() {
        return getIntegerFromJson("store_id");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON string is written, and createFromParcel reads back exactly that one
        // string.
        dest.writeString(toJsonString());

    }

    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel source) {
            // Stays null when the parcelled string cannot be parsed; the error is logged.
            Favorite favorite = null;
            try {
                favorite = new Favorite(new JSONObject(source.readString()));
            } catch (JSONException e) {
                Log.e("PROFILE", "Favorite parcel problem: " + e.getMessage());
            }
            return favorite;
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };

    public static Favorite fromJsonString(String string) {
        Favorite favorite = null;
        // A null string gives null without parsing. A parse error is printed and also gives null.
        if (string != null) {
            try {
                favorite = new Favorite(new JSONObject(string));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return favorite;
    }
}
