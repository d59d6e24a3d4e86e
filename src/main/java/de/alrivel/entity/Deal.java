/*
 * Wraps a deal JSON object, with its nested "store" object wrapped once in the constructor. City
 * and zipcode are read from that store object, not from the deal itself.
 */
package de.alrivel.entity;

import org.json.JSONObject;

public class Deal extends JsonDataObject {

    private Store store;

    public Deal(JSONObject json) {
        super(json);
        // The Store wrapper is created eagerly, so getStore returns the same instance every time.
        this.store = new Store(getObjectFromJson("store"));
    }

    public String getCity() {
        return store.getStringFromJson("city");
    }

    public String getZipcode() {
        return store.getStringFromJson("zipcode");
    }

    public int getDiscountValue() {
        return getIntegerFromJson("discount");
    }

    public Store getStore() {
        return store;
    }

    /**
     * A non-static inner class, so every Store holds a reference to the Deal that created it.
     */
    public class Store extends JsonDataObject {

        public Store(JSONObject json) {
            super(json);
        }

        public String getStoreName() {
            return getStringFromJson("displayname");
        }

        public int getStoreId() {
            return getIntegerFromJson("id");
        }
    }
}
