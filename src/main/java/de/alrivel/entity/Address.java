/*
 * Wraps one address record held as a JSON object. Fields are read through the inherited JSON
 * helpers, and a few ids and the delivery area status are written back into that same object. The
 * selectable and selected flags live in plain fields outside the JSON, so they fall back to their
 * defaults whenever an address is parcelled or rebuilt from JSON text. The formatting methods
 * build multi-line display texts from the fields, and getDeliveryArea derives a DeliveryArea from
 * the id, zip code and city.
 */
package de.alrivel.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class Address extends JsonDataObject implements Parcelable {
	
	/**
	 * Set from outside, for example by AddressManager against a delivery area list. It is not
	 * stored in the JSON, so it resets to true on every re-creation.
	 */
	private boolean selectable = true;
	private boolean selected = false;
	
	
	
	/**
	 * Rebuilds an address from the JSON string that writeToParcel stores. It yields null instead
	 * of throwing if that text does not parse.
	 */
	public static final Parcelable.Creator<Address> CREATOR
    = new Parcelable.Creator<Address>() {
		public Address createFromParcel(Parcel in) {
			Address addr = null;
			try {
				addr = new Address(new JSONObject(in.readString()));
			} catch (JSONException e) {
				Log.e("PROFILE", "Address parcel problem: "+e.getMessage());
			}
			return addr;
		}
		
		public Address[] newArray(int size) {
			return new Address[size];
		}
	};

	public Address(JSONObject json) {
		super(json);
	}
	
	public boolean isSelectable() {
		return selectable;
	}
	
	public void setSelectable(boolean a) {
		selectable = a;
	}
	
	public boolean isSelected () {
		return selected;
	}
	
	public void setSelected(boolean a) {
		selected = a;
	}

	public String getFirstName() {
		return getStringFromJson("firstname");
	}
	
	public String getLastName() {
		return getStringFromJson("lastname");
	}
	
	public int getSex() {
		return getIntegerFromJson("sex");
	}
	
	/**
	 * Sex code 1 gives "Herr" and 2 gives "Frau". Every other code gives an empty string, so
	 * toString then starts the name line with a single space.
	 */
	public String getSexString() {
		String ret = "";
		switch(getSex()) {
			case 1:
				ret = "Herr";
				break;
			case 2:
				ret = "Frau";
				break;
		}
		return ret;
	}
	
	public String getCompany() {
		return getStringFromJson("company");
	}

	public String getDepartment() {
		return getStringFromJson("department");
	}
	
	public String getStreet() {
		return getStringFromJson("street");
	}
	
	public String getStreetNo() {
		return getStringFromJson("street_no");
	}
	
	public String getZipcode() {
		return getStringFromJson("zipcode");
	}
	
	public String getCity() {
		return getStringFromJson("city");
	}
	
	public String getPhoneAreaCode() {
		return getStringFromJson("phone_area_code");
	}
	
	public String getPhoneLocalNumber() {
		return getStringFromJson("phone_local_number");
	}
	
	public String getAddressDetails() {
		return getStringFromJson("details");
	}
	
	public int getAdvertisingUsage() {
		return getIntegerFromJson("adv_usage");
	}
	
	public int getAddressId() {
		return getIntegerFromJson("address_id");
	}
	
	public Integer getDeliveryAreaId() {
		return getIntegerFromJson("delivery_area_id");
	}

	public void setAddressId(int addressid) {
		try {
			getJson().put("address_id", addressid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setDeliveryAreaId(int deliveryareaid) {
		try {
			getJson().put("delivery_area_id", deliveryareaid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setDeliveryAreaStatus(String status) {
		try {
			getJson().put("delivery_area_status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Falls back to "g" when the key was never set. loadOldAddresses sets "o" for migrated entries
	 * that lacked a delivery area id.
	 */
	public String getDeliveryAreaStatus() {
		if (getJson().has("delivery_area_status"))
			return getStringFromJson("delivery_area_status");
		else return "g";
	}
	
	/**
	 * Compares the full serialized JSON text, so every field, including the ids, must match.
	 * AddressManager.deleteLocalAddress picks this overload when it calls equals with an Address
	 * argument.
	 */
	public Boolean equals(Address o) {
		if(o == null)
			return false;
		return toJsonString().equals(o.toJsonString());
	}
	
	/**
	 * Compares only the display text from toString. Two addresses that differ only in phone,
	 * details, department or ids still count as equal.
	 */
	public boolean equals2(Address o) {
		if(o == null)
			return false;
		return toString().equals(o.toString());
	}

	/**
	 * Builds these lines: company if non-empty; then salutation plus the trimmed name if any name
	 * is present; then street with number; then zip code with city. When both names are empty the
	 * trimmed name is empty, so the salutation is left out along with it.
	 */
	public String toString() {
		String st = (getFirstName() + " " + getLastName()).trim();
		return  (getCompany().length() == 0 ? "" : getCompany() + "\n") +
				(st.length() == 0 ? "" : getSexString() + " " + st + "\n") +
				 getStreet() + " " + getStreetNo() + "\n" +
				 getZipcode() + " " + getCity();
	}
	
	/**
	 * Left column: name, company and department, each left out when empty. The department is last
	 * and has no trailing newline.
	 */
	public String toLeftString() {
		String st = (getFirstName() + " " + getLastName()).trim();
		return  (st.length() == 0 ? "" : st + "\n") +
				(getCompany().length() == 0 ? "" : getCompany() + "\n")+
				(getDepartment().length() == 0 ? "" : getDepartment());
	}
	
	/**
	 * Right column: street, town and phone are always present, even when parts are empty. For
	 * example, empty phone fields give "Tel.  / ".
	 */
	public String toRightString() {
		return 
				 getStreet() + " " + getStreetNo() + "\n" +
				 getZipcode() + " " + getCity()+ "\n" +
				 "Tel. "+ getPhoneAreaCode() + " / " +getPhoneLocalNumber();
	}
		
	/**
	 * The ident is "da_" followed by the delivery area id, so id 7 gives "da_7". Id, zip code and
	 * city are copied as well. Returns null if the JSON cannot be built.
	 */
	public DeliveryArea getDeliveryArea() {
		
		DeliveryArea da = null;
		JSONStringer stringer = new JSONStringer();
		try {
			stringer.object()
			.key("ident").value("da_"+this.getDeliveryAreaId())
			.key("delivery_area_id").value(this.getDeliveryAreaId())
			.key("zipcode").value(this.getZipcode())
			.key("city").value(this.getCity())
			.endObject();
		   
			JSONObject jsonObjectRes = new JSONObject(stringer.toString());
			da = new DeliveryArea(jsonObjectRes);
		} catch (JSONException e) {
			Log.e("JSON", e.getMessage());
		}
		return da;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the JSON text is written, so the selectable and selected flags are not carried
		// across.
		dest.writeString(toJsonString());
	}
	
	/**
	 * Returns null both for null input and for text that does not parse as a JSON object.
	 */
	public static Address fromJsonString(String jsonstr) {
		Address addr = null;
		if (jsonstr != null)
			try {
				addr = new Address(new JSONObject(jsonstr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return addr;
	}
}
