/*
 * Represents a voucher backed by a JSON object: label and description for DescriptiveItem, plus
 * code, instance, remaining and original value, and validity. It is parcelled as a single JSON
 * string that the CREATOR parses back. Two vouchers are equal when their codes match ignoring case
 * and their instances match, with two null instances counting as equal.
 */
package de.alrivel.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Voucher extends JsonDataObject implements DescriptiveItem, Parcelable {

	public static final Parcelable.Creator<Voucher> CREATOR = new Parcelable.Creator<Voucher>() {
		public Voucher createFromParcel(Parcel source) {
			Voucher voucher = null;
			try {
				// Reads the one string writeToParcel wrote; if it is not valid JSON, the exception
				// is swallowed and null is returned.
				voucher = new Voucher(new JSONObject(source.readString()));
			} catch (JSONException e) {

			}
			return voucher;
		}

		public Voucher[] newArray(int size) {
			return new Voucher[size];
		}
	};

	public Voucher(JSONObject json) {
		super(json);
	}

	@Override
	public String getName() {
		return getStringFromJson("label");
	}

	@Override
	public String getDescription() {
		return getStringFromJson("desc");
	}

	public String getCode() {
		// Defaults to "", so equals can call equalsIgnoreCase on it even when the key is missing.
		return getStringFromJson("code", "");
	}

	public Integer getInstance() {
		return getIntegerFromJson("instance");
	}

	public int getRemainingValue() {
		// Stored as text with a default of "0"; non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		return Integer.parseInt(getStringFromJson("remaining_value", "0"));
	}

	public int getOriginalValue() {
		return Integer.parseInt(getStringFromJson("original_value", "0"));
	}

	public String getValidUntil() {
		return getStringFromJson("valid_until", "0");
	}

	public boolean equals(Object o) {
		boolean isEqual = false;
		if ((o != null) && (o instanceof Voucher)) {
			Voucher v = (Voucher) o;
			Integer instance = getInstance();
			// Example: codes "ABC" and "abc" with instance 2 on both are equal, but the same codes
			// with instances 2 and 3 are not.
			isEqual = (getCode().equalsIgnoreCase(v.getCode()))
					&& (instance == null ? v.getInstance() == null : instance.equals(v.getInstance()));
		}
		return isEqual;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole backing JSON goes out as one string, so every field comes back in
		// createFromParcel.
		dest.writeString(toJsonString());
	}
}
