/*
 * Stand-in for Google Play services (com.google.android.gms), which is not on Maven Central.
 * A plain map stand-in written from the app's callers: it draws no map, it keeps the markers,
 * their positions and the camera it is given, so that they can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes camera updates. Never throws: the stand-in map has no layout to wait for.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		if (bounds == null)
			throw new NullPointerException("bounds");

		return new CameraUpdate(null, bounds);
	}

	public static CameraUpdate newLatLng(LatLng latLng) {
		if (latLng == null)
			throw new NullPointerException("latLng");

		return new CameraUpdate(latLng, null);
	}
}
