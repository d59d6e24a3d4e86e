/*
 * Stand-in for Google Play services (com.google.android.gms), which is not on Maven Central.
 * A plain map stand-in written from the app's callers: it draws no map, it keeps the markers,
 * their positions and the camera it is given, so that they can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}. Keeps the markers added, the padding and the camera
 * updates it is given, in order; the getters let tests read them.
 */
public final class GoogleMap {

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<CameraUpdate> cameraUpdates = new ArrayList<CameraUpdate>();
	private final int[] padding = new int[4];

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Padding in pixels between the map's edges and its content (left, top, right, bottom).
	 */
	public synchronized void setPadding(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
	}

	public synchronized void moveCamera(CameraUpdate update) {
		if (update == null)
			throw new NullPointerException("update");

		cameraUpdates.add(update);
	}

	/**
	 * Adds a marker at the options' position with their icon.
	 */
	public synchronized Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * The markers added so far, oldest first.
	 */
	public synchronized List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/**
	 * All camera updates given so far, oldest first.
	 */
	public synchronized List<CameraUpdate> getCameraUpdates() {
		return Collections.unmodifiableList(new ArrayList<CameraUpdate>(cameraUpdates));
	}

	/**
	 * The camera update given last, or null while the camera has not been moved.
	 */
	public synchronized CameraUpdate getLastCameraUpdate() {
		return cameraUpdates.isEmpty() ? null : cameraUpdates.get(cameraUpdates.size() - 1);
	}

	/**
	 * The padding set last: left, top, right, bottom.
	 */
	public synchronized int[] getPadding() {
		return padding.clone();
	}
}
