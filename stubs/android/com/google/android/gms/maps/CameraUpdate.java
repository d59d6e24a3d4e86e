/*
 * Stand-in for Google Play services (com.google.android.gms), which is not on Maven Central.
 * A plain map stand-in written from the app's callers: it draws no map, it keeps the markers,
 * their positions and the camera it is given, so that they can be read back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by {@link CameraUpdateFactory}: either to a point or to fit bounds (the
 * padding is not kept). {@link #getTarget()} lets tests read where the camera was sent.
 */
public final class CameraUpdate {

	private final LatLng target;
	private final LatLngBounds bounds;

	CameraUpdate(LatLng target, LatLngBounds bounds) {
		this.target = target;
		this.bounds = bounds;
	}

	/**
	 * Where the camera looks after this update: the point, or the centre of the bounds.
	 */
	public LatLng getTarget() {
		return target != null ? target : bounds.getCenter();
	}
}
