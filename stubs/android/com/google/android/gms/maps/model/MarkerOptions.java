/*
 * Stand-in for Google Play services (com.google.android.gms), which is not on Maven Central.
 * A plain map stand-in written from the app's callers: it draws no map, it keeps the markers,
 * their positions and the camera it is given, so that they can be read back.
 */
package com.google.android.gms.maps.model;

/**
 * Position and icon of a marker to add; the setters return this options object.
 */
public final class MarkerOptions {

	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
