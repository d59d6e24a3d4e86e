/*
 * One position sample: time in milliseconds, latitude, longitude and a precision value. It is
 * built from a JSON array [seconds, lat, lon, precision] or from plain values, and toString prints
 * the same bracket form with the millisecond timestamp.
 */
package de.alrivel.entity;

import org.json.JSONArray;
import org.json.JSONException;

public class TrackingTick {
	public long timestamp;
	public double latitude;
	public double longitude;
	public int precision;

	public TrackingTick(JSONArray arrayTick) {
		try {
			// Source seconds become milliseconds; if any read fails, it and the later fields keep
			// 0.
			timestamp = arrayTick.getLong(0) * 1000;
			latitude = arrayTick.getDouble(1);
			longitude = arrayTick.getDouble(2);
			precision = arrayTick.getInt(3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public TrackingTick(long timestamp, double latitude, double longitude, int precision) {
		this.timestamp = timestamp;
		this.latitude = latitude;
		this.longitude = longitude;
		this.precision = precision;
	}

	public String toString() {
		return "[" + timestamp + "," + latitude + "," + longitude + "," + precision + "]";
	}

}
