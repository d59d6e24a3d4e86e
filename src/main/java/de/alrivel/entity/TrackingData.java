/*
 * Builds a delivery track for animation from server JSON. The JSONObject constructor reads the
 * delivery id, state, store and orderer coordinates and the start and finish times, turning
 * "yyyy-MM-dd HH:mm:ss" strings into epoch milliseconds. add(JSONArray) sorts raw position samples
 * by their first element, then generatePointsBetween fills each consecutive pair with linearly
 * interpolated TrackingTicks at 7 per second, dropping pairs outside the tracking window. The
 * static helpers format seconds as MM:SS, compute spherical distance and average a tick list's
 * speed in km/h.
 */
package de.alrivel.entity;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingData {

	/**
	 * Interpolated ticks appended by add and emptied by reset; the other methods read them through
	 * the synchronized getTicks.
	 */
	private volatile List<TrackingTick> ticks;
	/**
	 * Epoch milliseconds; stays 0 when the source value is missing, the string "null" or not
	 * parsable.
	 */
	private long trackingStart;
	private long trackingFinished;
	private double storeLatitude;
	private double storeLongitude;
	/**
	 * Orderer coordinates stay 0 when the JSON lacks them; getOrdererLocation treats 0 as unset.
	 */
	private double ordererLatitude;
	private double ordererLongitude;
	private String storeDisplayname;
	private String did;
	private int deliveryState;

	/**
	 * States rise numerically through the delivery; generatePointsBetween relies on that order
	 * with a >= DELIVERY_STATE_DESTINATION test.
	 */
	public static final int DELIVERY_STATE_UNKNOWN = 0;
	public static final int DELIVERY_STATE_MEDIATED = 1000;
	public static final int DELIVERY_STATE_PREPARATION = 1100;
	public static final int DELIVERY_STATE_SCANNED = 1300;
	public static final int DELIVERY_STATE_DELIVERY = 1500;
	public static final int DELIVERY_STATE_DESTINATION = 1800;
	public static final int DELIVERY_STATE_FINISHED = 2000;
	public static final int DELIVERY_STATE_FAILED = 3000;

	public TrackingData() {
		ticks = new ArrayList<TrackingTick>();
	}

	public TrackingData(JSONObject deliveryObject) {
		ticks = new ArrayList<TrackingTick>();
		// The first missing required key throws, the exception is printed, and every field after
		// it keeps its default.
		try {
			did = deliveryObject.getString("did");
			deliveryState = deliveryObject.getInt("delivery_state");
			trackingStart = convertDateToTimestamp(deliveryObject.getString("delivery_tracking_start_ts"));
			// target_reach_ts wins over delivery_finished_ts; either one is skipped when it holds
			// the text "null".
			if (deliveryObject.has("target_reach_ts") && !deliveryObject.isNull("target_reach_ts")
					&& !deliveryObject.get("target_reach_ts").equals("null")) {
				trackingFinished = convertDateToTimestamp(deliveryObject.getString("target_reach_ts"));
			} else if (deliveryObject.has("delivery_finished_ts")
					&& !deliveryObject.get("delivery_finished_ts").equals("null")) {
				trackingFinished = convertDateToTimestamp(deliveryObject.getString("delivery_finished_ts"));
			}
			storeLatitude = deliveryObject.getDouble("store_geowidth");
			storeLongitude = deliveryObject.getDouble("store_geolength");

			// JSON null arrives as JSONObject.NULL, which org.json treats as equal to null, so
			// null orderer coordinates leave both fields at 0.
			if (deliveryObject.has("orderer_geowidth") && !deliveryObject.get("orderer_geowidth").equals(null)
					&& deliveryObject.has("orderer_geolength")
					&& !deliveryObject.get("orderer_geolength").equals(null)) {
				ordererLatitude = deliveryObject.getDouble("orderer_geowidth");
				ordererLongitude = deliveryObject.getDouble("orderer_geolength");
			}
			storeDisplayname = deliveryObject.getString("store_displayname");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * generates TrackingTicks from the given JSONArray
	 * 
	 * @param source
	 * @return true
	 */
	public boolean add(JSONArray source) {
		// Fewer than two samples give no pairs and add nothing; ticks are appended to the existing
		// ones, and the result is always true.
		List<JSONArray> jsonData = sort(source);

		for (int x = 1; x < jsonData.size(); x++) {
			List<TrackingTick> ticks = generatePointsBetween(jsonData.get(x - 1), jsonData.get(x));
			this.getTicks().addAll(ticks);
		}
		return true;
	}

	public int size() {
		return getTicks().size();
	}

	public void reset() {
		ticks.clear();
	}

	public void setFinished(long ts) {
		trackingFinished = ts;
	}

	public TrackingTick get(int index) {
		return getTicks().get(index);
	}

	/**
	 * Before any tick exists, the tracking start time is used.
	 */
	public long getLastTimestamp() {
		if (size() == 0) {
			return trackingStart;
		} else {
			return getTicks().get(size() - 1).timestamp;
		}
	}

	public LatLng getStoreLocation() {
		return new LatLng(storeLatitude, storeLongitude);
	}

	public LatLng getOrdererLocation() {
		// Returns null when either coordinate is exactly 0, which is how missing orderer data
		// shows.
		if ((ordererLatitude == 0) || (ordererLongitude == 0)) {
			return null;
		} else {
			return new LatLng(ordererLatitude, ordererLongitude);
		}
	}

	public long getDuration() {
		if (size() == 0) {
			return 0;
		} else {
			// Milliseconds to whole seconds, truncated by integer division.
			return (getTicks().get(size() - 1).timestamp - getTicks().get(0).timestamp) / 1000;
		}
	}

	public synchronized List<TrackingTick> getTicks() {
		return ticks;
	}

	public String getDid() {
		return did;
	}

	public int getDeliveryState() {
		return deliveryState;
	}

	public void setDeliveryState(int deliveryState) {
		this.deliveryState = deliveryState;
	}

	public String getStoreDisplayname() {
		return storeDisplayname;
	}

	public long getTrackingFinished() {
		return trackingFinished;
	}

	public long getTrackingStart() {
		return trackingStart;
	}

	/**
	 * calculates a well readable string (MM:SS) from timestamp
	 * 
	 * @param timestamp
	 * @return
	 */
	public static String getMinuteStringFromTs(long timestamp) {
		// Input is in seconds: 125 gives "02:05"; minutes are not capped, so 6000 gives "100:00".
		long minutes = timestamp / 60;
		long seconds = timestamp % 60;
		return ((minutes < 10) ? "0" + minutes : minutes) + ":" + ((seconds < 10) ? "0" + seconds : seconds);
	}

	/**
	 * generated intermediate points between last and next for a smooth animation
	 * 
	 * @param last
	 * @param next
	 * @return
	 */
	private List<TrackingTick> generatePointsBetween(JSONArray last, JSONArray next) {
		List<TrackingTick> ticks = new ArrayList<TrackingTick>();
		TrackingTick prevTick = new TrackingTick(last);
		TrackingTick currentTick = new TrackingTick(next);

		// A pair is used only if the earlier sample is not before trackingStart; from
		// DELIVERY_STATE_DESTINATION on, the later sample must also not be after trackingFinished,
		// while earlier states ignore the finish time.
		if ((prevTick.timestamp >= trackingStart)
				&& (!(deliveryState >= DELIVERY_STATE_DESTINATION) || (currentTick.timestamp <= trackingFinished))) {
			// number of frames per second
			int fps = 7;
			// Spacing in milliseconds between generated ticks, about 1000 / 7.
			double interval = 142;

			// number of images between both points by: full seconds * fps
			double amountOfPoints = (currentTick.timestamp - prevTick.timestamp) / 1000 * fps;

			double latDifference = currentTick.latitude - prevTick.latitude;
			double lonDifference = currentTick.longitude - prevTick.longitude;

			// 1/amountOfFramesInBetween --> % of latDiff --> frame number
			// i above linear interpolation % of overall diff

			double fixedLatDiff = latDifference / amountOfPoints;
			double fixedLonDiff = lonDifference / amountOfPoints;

			// Example: samples 2000 ms apart give 14 ticks at +142 to +1988 ms, and the 14th
			// reaches the later sample's position exactly, since amountOfPoints is a whole number.
			for (int i = 1; i <= amountOfPoints; i++) {
				// x*interval --> time
				// add tick to list
				long timeStamp = Math.round(interval) * i + prevTick.timestamp;
				double latitude = prevTick.latitude + i * fixedLatDiff;
				double longitude = prevTick.longitude + i * fixedLonDiff;
				// Generated ticks get precision 0.
				ticks.add(new TrackingTick(timeStamp, latitude, longitude, 0));
			}
		}

		return ticks;
	}

	/**
	 * sort the given JSONArray by their timestamp on the first field
	 * 
	 * @param source
	 * @return
	 */
	private List<JSONArray> sort(JSONArray source) {

		List<JSONArray> list = new ArrayList<JSONArray>();

		for (int x = 0; x < source.length(); x++) {
			try {
				// Entries that are not arrays are printed and left out.
				list.add(source.getJSONArray(x));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Orders by the first element read as a long; if either cannot be read, compare returns 0
		// and treats them as equal.
		Collections.sort(list, new Comparator<JSONArray>() {
			public int compare(JSONArray t1, JSONArray t2) {
				int result = 0;
				try {
					if (t1.getLong(0) > t2.getLong(0)) {
						result = 1;
					} else if (t1.getLong(0) < t2.getLong(0)) {
						result = -1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return result;
			}
		});
		return list;
	}

	private long convertDateToTimestamp(String date) {

		long resultDate = 0;
		if ((date != null) && !date.equals("null")) {
			// Parsed with a German locale in the device's default time zone.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
			Date parsed;
			try {
				parsed = format.parse(date);
				resultDate = parsed.getTime();
			} catch (ParseException e) {
				Log.e("TRACKING DATA", e.toString());
			}
		}

		return resultDate;
	}

	/**
	 * Averages per-segment speeds in m/s, truncates to int, then multiplies by 3.6 and truncates
	 * again: an average of 5.9 m/s gives 5, then 18 km/h. With one tick, 0.0 / 0 is NaN, and the
	 * int cast turns it into 0.
	 */
	public static int calculateSpeedBetweenPoints(List<TrackingTick> uniqueCoords) {
		double speed = 0.0F;
		int speedInKmh;
		for (int x = 1; x < uniqueCoords.size(); x++) {
			speed += speedBetweenPoints(uniqueCoords.get(x - 1), uniqueCoords.get(x));
		}
		speedInKmh = (int) ((int) (speed / (uniqueCoords.size() - 1)) * 3.6);
		return speedInKmh;
	}

	private static double speedBetweenPoints(TrackingTick src, TrackingTick dest) {
		double dist = calculateDistanceBetweenPoints(src, dest);
		long timeDifference = dest.timestamp - src.timestamp;

		// Meters divided by milliseconds, times 1000, gives meters per second.
		return dist / (timeDifference) * 1000;
	}

	public static double calculateDistanceBetweenPoints(TrackingTick src, TrackingTick dest) {
		// Degrees to radians.
		double a1 = src.latitude * Math.PI / 180.0;
		double a2 = src.longitude * Math.PI / 180.0;
		double b1 = dest.latitude * Math.PI / 180.0;
		double b2 = dest.longitude * Math.PI / 180.0;

		// spherical law of cosines
		double tt = Math.sin(a1) * Math.sin(b1) + Math.cos(a1) * Math.cos(b1) * Math.cos(b2 - a2);
		// Clamps rounding error so acos stays defined, for example for two identical points.
		tt = Math.min(1.0, Math.max(-1.0, tt));
		// The central angle in radians times an Earth radius in meters gives the distance in
		// meters.
		return Math.acos(tt) * 6378388;

	}
}
