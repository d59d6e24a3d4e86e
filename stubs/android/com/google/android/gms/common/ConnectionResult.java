/*
 * Stand-in for Google Play services (com.google.android.gms), which is not on Maven Central.
 * A plain map stand-in written from the app's callers: it draws no map, it keeps the markers,
 * their positions and the camera it is given, so that they can be read back.
 */
package com.google.android.gms.common;

/**
 * Result codes of the Play services availability check.
 */
public class ConnectionResult {

	/** Play services are present and usable. */
	public static final int SUCCESS = 0;

	/** Play services are not installed on the device. */
	public static final int SERVICE_MISSING = 1;
}
