/*
 * Stand-in for Google Play services (com.google.android.gms), which is not on Maven Central.
 * A plain map stand-in written from the app's callers: it draws no map, it keeps the markers,
 * their positions and the camera it is given, so that they can be read back.
 */
package com.google.android.gms.maps.model;

/**
 * A marker image, made by {@link BitmapDescriptorFactory}. Holds the drawable resource id.
 */
public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * The drawable resource this image comes from.
	 */
	public int getResourceId() {
		return resourceId;
	}
}
