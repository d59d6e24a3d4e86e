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
 * The map of a {@link SupportMapFragment}. Keeps the markers added, in order, and the camera
 * update given last; the getters let tests read them.
 */
public final class GoogleMap {

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraUpdate lastCameraUpdate;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Padding in pixels between the map's edges and its content (left, top, right, bottom); the
	 * stand-in lays out nothing, so it is not kept.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
	}

	public synchronized void moveCamera(CameraUpdate update) {
		if (update == null)
			throw new NullPointerException("update");

		lastCameraUpdate = update;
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
	 * The camera update given last, or null while the camera has not been moved.
	 */
	public synchronized CameraUpdate getLastCameraUpdate() {
		return lastCameraUpdate;
	}
}
