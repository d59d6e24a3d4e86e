/*
 * Stand-in for Google Play services (com.google.android.gms), which is not on Maven Central.
 * A plain map stand-in written from the app's callers: it draws no map, it keeps the markers,
 * their positions and the camera it is given, so that they can be read back.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on the map. Keeps its position (the last one set) and icon; anchor, title and info
 * window change nothing, since the stand-in draws no marker.
 */
public final class Marker {

	private volatile LatLng position;
	private final BitmapDescriptor icon;

	/**
	 * Made by GoogleMap.addMarker from the options' position and icon.
	 */
	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		if (position == null)
			throw new IllegalArgumentException("latlng cannot be null");

		this.position = position;
	}

	/**
	 * The point of the icon that sits on the position, as fractions of its width and height.
	 */
	public void setAnchor(float anchorU, float anchorV) {
	}

	public void showInfoWindow() {
	}

	public void setTitle(String title) {
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
