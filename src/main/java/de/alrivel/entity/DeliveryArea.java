package de.alrivel.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains information about a serviceable delivery area.
 */
public class DeliveryArea extends JsonDataObject implements Parcelable
{

    // status code values
    public static final String DELIVERY_AREA_STATUS_GOOD = "g";
    public static final String DELIVERY_AREA_STATUS_OUTDATED = "o";




    /**
     * Creates a delivery area for test purposes, using the zipcode "00000".
     *
     * @return the test delivery area, or null if it could not be created.
     */
    public static DeliveryArea debugArea () {
        // Zipcode "00000" marks the test area. getCity and getSubDisplayname return fixed labels
        // for it.
        try {
            JSONObject o = new JSONObject()
                    .put("zipcode", "00000")
                    .put("ident", "00000");
            return new DeliveryArea(o);
        }
        catch (JSONException e) {
            Log.e("DeliveryArea", "Could not instantiate test delivery area.");
        }

        return null;
    }

    public static DeliveryArea fromZipcode(String zipcode) {
        return fromZipcodeAndCityName(zipcode, null);
    }

    /**
     * Instantiates a delivery area from zipcode and city name strings. The zipcode is used as
     * identifier; the city name is optional.
     */
    public static DeliveryArea fromZipcodeAndCityName(String zipcode, String cityName)
    {
        // The ident equals the zipcode. Two areas built from the same zipcode compare equal when
        // either lacks a database id.
        try {
            JSONObject o = new JSONObject()
                    .put("zipcode", zipcode)
                    .put("ident", zipcode);

            if (cityName != null)
                o.put("city", cityName);

            return new DeliveryArea(o);
        }
        catch (JSONException e) {
            Log.e("DeliveryArea", "Could not instantiate a new delivery area from zipcode: " + zipcode);
        }

        return null;
    }



    public DeliveryArea (JSONObject json) {
        super(json);
    }

    /**
     * Gets the delivery area id.
     *
     * @return the id, or -1 if none is set.
     */
    public int getAreaDatabaseId() {
        Integer id = getIntegerFromJson("delivery_area_id");
        return id == null ? -1 : id;
    }

    /**
     * Gets the identifier that distinguishes delivery areas, also those without a database id.
     */
    public String getAreaIdentifier() {
        return getStringFromJson("ident", "");
    }

    public String getZipcode() {
        return getStringFromJson("zipcode", "");
    }

    public String getCity() {
        return (getZipcode().equals("00000")) ?
                "Test-Stores" :
                getStringFromJson("city", "");
    }

    public String getSubDisplayname() {
        return (getZipcode().equals("00000")) ?
                "Für Testzwecke." :
                getStringFromJson("sub_displayname", "");
    }

    /**
     * Two delivery areas are equal if both have a database id and the ids match; otherwise
     * their identifiers are compared, ignoring case.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DeliveryArea))
            return false;

        DeliveryArea otherArea = (DeliveryArea)o;
        // An id counts only when it is 0 or more, and the missing-id default is -1. Discount
        // builds idents as "da_" plus the id, so these never match a plain zipcode ident.
        if (otherArea.getAreaDatabaseId() >= 0 && getAreaDatabaseId() >= 0)
            return otherArea.getAreaDatabaseId() == getAreaDatabaseId();
        else
            return otherArea.getAreaIdentifier().equalsIgnoreCase(this.getAreaIdentifier());
    }

    /**
     * A short display string.
     * @return Display string of (City + Displayname)
     */
    public String getDisplayString() {
        // Example: city "Hamburg" and sub displayname "Mitte" give "Hamburg (Mitte)". With neither
        // set, the zipcode is returned.
        return (getSubDisplayname().length() > 0) ?

                // a sub displayname exists, use it for information
                (getCity().length() > 0) ?
                        // a city exists -> City (SubDisplayname)
                        getCity() + " (" + getSubDisplayname() + ")" :
                        // no city exists -> SubDisplayname
                        getSubDisplayname()

                        // no sub displayname exists
                        : (getCity().length() > 0) ?
                                // city fits
                                getCity() :
                                // use zipcode as last fallback
                                getZipcode();
    }

    /**
     * A long variant of a display string, including the zipcode.
     * @return Display string of (ZIP City or ZIP SubDisplayname)
     */
    public String getLongDisplayString() {
        // A city equal to the sub displayname is shown once. Example: zip 12345, city "Town", sub
        // "Town" give "12345 Town".
        return (getSubDisplayname().length() > 0) ?

                // a sub displayname exists, use it for information
                (getCity().length() > 0 && !getCity().equals(getSubDisplayname())) ?
                        // a different city exists -> ZIP City (SubDisplayname)
                        getZipcode() + " " + getCity() + " (" + getSubDisplayname() + ")" :
                        // no city or same as sub displayname -> ZIP SubDisplayname
                        getZipcode() + " " + getSubDisplayname()

                        // no sub displayname exists
                        : (getCity().length() > 0) ?
                                // city fits
                                getZipcode() + " " + getCity() :
                                // use zipcode as last fallback
                                getZipcode();
    }

    /**
     * Is the area only partial served by any shops?
     *
     * @return true/false depending on the API response.
     */
    public boolean isPartialServed() {
        return getBooleanFromJson("partial_served");
    }

    /**
     * Return additional info on whatever we need to display additional information for the user.
     *
     * @return user displayable information
     */
    public String getAdditionalInfo() {
        return getStringFromJson("additional_info", "");
    }

    /**
     * Delivery cost. A missing value, as in an area built from a zipcode, counts as 0.
     *
     * @return the value of the delivery cost.
     */
    public int getDeliveryCost() {
        Integer cents = getIntegerFromJson("delivery_cost");
        if (cents == null) cents = 0;
        return cents;
    }

    /**
     * A missing value counts as 0.
     */
    public int getMinOrderValue() {
        Integer cents = getIntegerFromJson("min_order");
        if (cents == null) cents = 0;
        return cents;
    }

    /**
     * A missing value counts as 0.
     */
    public int getFreeDelivery() {
        Integer cents = getIntegerFromJson("free_delivery");
        if (cents == null) cents = 0;
        return cents;
    }


    @Override
    public String toString() {
        return toJsonString();
    }

    // Methods and members for android's Parcelable requirement
    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stored as one JSON string. createFromParcel reads it back the same way.
        dest.writeString(toJsonString());
    }

    public static final Creator<DeliveryArea> CREATOR = new Creator<DeliveryArea>() {
        @Override
        public DeliveryArea createFromParcel(Parcel source) {
            // Null, with a log entry, when the parcelled string cannot be parsed.
            DeliveryArea area = null;
            try {
                area = new DeliveryArea(new JSONObject(source.readString()));
            } catch (JSONException e) {
                Log.e("DeliveryArea", "DeliveryArea parcel problem: " + e.getMessage());
            }
            return area;
        }

        @Override
        public DeliveryArea[] newArray(int size) {
            return new DeliveryArea[size];
        }
    };

    /**
     * Null for null or unparseable input.
     */
    public static DeliveryArea fromJsonString(String string) {
        DeliveryArea area = null;
        if (string != null) {
            try {
                area = new DeliveryArea(new JSONObject(string));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return area;
    }
}
