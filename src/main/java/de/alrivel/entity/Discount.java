/*
 * Read-only view of a discount JSON object giving its value, store name, city and street. It can
 * also derive a DeliveryArea from its own delivery area id, zipcode and city.
 */
package de.alrivel.entity;

import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Discount extends JsonDataObject {

    public Discount(JSONObject json) {
        super(json);
    }

    public Integer getDiscountValue() {
        return getIntegerFromJson("discount");
    }

    public String getStoreName() {
        return getStringFromJson("store_displayname");
    }

    public String getCity() {
        return getStringFromJson("city");
    }

    public DeliveryArea getRelatedDeliveryArea() {
        // Builds the area JSON with ident "da_" plus the id, so id 12 gives ident "da_12" and
        // delivery_area_id 12. The DeliveryArea then compares equal to other areas by that id.
        try {
            JSONStringer json = new JSONStringer();
            json.object();
                json.key("ident").value("da_" + getDeliveryAreaId());
                json.key("delivery_area_id").value(getDeliveryAreaId());
                json.key("zipcode").value(getZipcode());
                json.key("city").value(getCity());
            json.endObject();

            return new DeliveryArea(new JSONObject(new JSONTokener(json.toString())));
        } catch (Exception e) {
            return null;
        }
    }

	private String getZipcode() {
		return getStringFromJson("zipcode");
	}

	public Integer getDeliveryAreaId() {
        return getIntegerFromJson("delivery_area_id");
    }
	
	public String getStreet() {
		// Joins street and street number with a single space.
		return getStringFromJson("street") + " " + getStringFromJson("street_no");
	}
}
