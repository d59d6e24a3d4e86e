/*
 * Stand-in for Crashlytics 1.x (com.crashlytics.android.Crashlytics), the crash reporting
 * service. Its library comes from Crashlytics' own repository, not from Maven Central, so this
 * no-op class takes its place: nothing is collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;

/**
 * No-op stand-in for the crash reporting entry point that the launcher activities call.
 */
public class Crashlytics {

	/**
	 * Would start crash reporting for the app; here it does nothing.
	 */
	public static void start(Context context) {
	}
}
