package de.alrivel.locate;

import android.location.Location;

/**
 * Receives null when no location could be found.
 */
public interface LocationResultDelegate {
	/**
	 * Notify observer location is changed
	 * @param newLocation
	 */
	public void onLocationChange(Location newLocation);
}
