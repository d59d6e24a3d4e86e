/*
 * Stand-in for Google Play services (com.google.android.gms), which is not on Maven Central.
 * A plain map stand-in written from the app's callers: it draws no map, it keeps the markers,
 * their positions and the camera it is given, so that they can be read back.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Availability check, error dialog and licence text of Play services.
 */
public class GooglePlayServicesUtil {

	private static volatile int availability = ConnectionResult.SUCCESS;

	private GooglePlayServicesUtil() {
	}

	/**
	 * The stand-in map is always there, so this is {@link ConnectionResult#SUCCESS}, unless a test
	 * has set another answer with {@link #setAvailabilityForTest}.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	/**
	 * Stand-in only, for tests: what {@link #isGooglePlayServicesAvailable} answers from now on
	 * (e.g. {@link ConnectionResult#SERVICE_MISSING}); a test sets SUCCESS back when it ends.
	 */
	public static void setAvailabilityForTest(int result) {
		availability = result;
	}

	/**
	 * A plain dialog that says the Play services need to be installed or updated; it is not
	 * shown yet. The request code is not used, since the dialog starts nothing.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play-Dienste")
				.setMessage("Für diese Funktion werden die Google Play-Dienste benötigt (Fehlercode " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/**
	 * Licence notice of the map component, shown on the app's licence page.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Karten-Platzhalter\n"
				+ "---\n"
				+ "Diese Karte ist ein Platzhalter für die Google Play-Dienste und enthält keinen Code von Drittanbietern.\n";
	}
}
