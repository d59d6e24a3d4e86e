/*
 * Stand-in for Google Play services (com.google.android.gms), which is not on Maven Central.
 * A plain map stand-in written from the app's callers: it draws no map, it keeps the markers,
 * their positions and the camera it is given, so that they can be read back.
 */
package com.google.android.gms.maps;

/**
 * Switches for the map's own controls and gestures; all on until switched off.
 */
public final class UiSettings {

	private boolean compassEnabled = true;
	private boolean rotateGesturesEnabled = true;
	private boolean zoomControlsEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return compassEnabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
