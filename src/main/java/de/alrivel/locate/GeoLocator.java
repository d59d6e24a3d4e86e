package de.alrivel.locate;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Der Geolocator ist ein Singleton. LocationResultDelegate muss gesetzt werden.
 * 
 */

public class GeoLocator implements LocationListener {
	/**
	 * A fix more than this many milliseconds (120000) newer wins regardless of accuracy; one this
	 * much older always loses.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final int LOCATION_TIMEOUT = 20000;
	private static GeoLocator instance = null;

	// Manager fuer location
	private LocationManager locationManager;
	// Empfaenger des Lokalisierungsergebnisses

	private LocationResultDelegate locationResultDelegate = null;
	private Location lastBestLocation = null;// Beste bisher gefundene Location
	private Timer timer;

	private GeoLocator() {

	}

	/**
	 * StandardTimeoutwert verwenden
	 * 
	 */
	public void startFindCurrentLocation(Context context) {
		startFindCurrentLocation(context, LOCATION_TIMEOUT);
	}

	@SuppressWarnings("unused")
	public void startFindCurrentLocation(Context context, int maxWait) {
		// Requires a delegate set beforehand; it is called without a null check.
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Each search starts without a fix and without an earlier search's timeout, so a fix from an
		// earlier search neither hides this search's timeout nor has to be beaten by its live fixes.
		if (timer != null)
			timer.cancel();
		lastBestLocation = null;

		// Get initial best location
		List<String> providerList = locationManager.getProviders(true);
		Location bestLocation = null;

		for (String provider : providerList) {

			Location l = locationManager.getLastKnownLocation(provider);

			if ((l != null) && (isAcceptedLocation(l))) {
				// Keeps the best cached fix by time and accuracy, e.g. a fix 3 minutes newer beats
				// an older, more accurate one.
				if (isBetterLocation(l, bestLocation))
					bestLocation = l;
			}
		}

		// Keine Provider vorhanden
		if (providerList.size() == 0) {
			// A null location tells the delegate that no result is available.
			locationResultDelegate.onLocationChange(null);
		}

		else if (bestLocation != null) {
			// Stored so later live fixes must beat this one to be reported.
			lastBestLocation = bestLocation;
			locationResultDelegate.onLocationChange(bestLocation);

		} else {
			if (providerList.contains(LocationManager.NETWORK_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
			if (providerList.contains(LocationManager.GPS_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

			// Abbrechen der Suche nach timeout
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// Reports null only if this search stored no fix.
					if (lastBestLocation == null) {
						locationResultDelegate.onLocationChange(null);
						// Removes this same listener, since getInstance() returns the object
						// registered above.
						locationManager.removeUpdates(getInstance());
					}
				}
			}, maxWait);
		}

	}

	public void setLocationResultDelegate(LocationResultDelegate locationResultDelegate) {
		this.locationResultDelegate = locationResultDelegate;
	}

	public LocationResultDelegate getLocationResultDelegate() {
		return locationResultDelegate;
	}

	public static GeoLocator getInstance() {
		if (instance == null)
			instance = new GeoLocator();

		return instance;
	}

	private boolean isAcceptedLocation(Location l) {
		if (l != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns true if location should replace currentBestLocation; true whenever there is none
	 * yet.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null)
			return true;// Wenn keine vorhanden, akzeptiere diese

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current
		// location,
		// use the new location because the user has likely moved
		if (isSignificantlyNewer)
			return true;

		// If the new location is more than two minutes older,
		// it must be
		// worse
		else if (isSignificantlyOlder)
			return false;

		// Accuracy is a radius in meters, so lower is better. The cast truncates, so a difference
		// under 1 m counts as equal.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Example: 350 m against 100 m is 250 m worse; only a newer fix from the same provider
		// within 200 m worse is still taken.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness
		// and
		// accuracy
		if (isMoreAccurate)
			return true;
		else if (isNewer && !isLessAccurate)
			return true;
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
			return true;

		return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Null-safe comparison; two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	public void onLocationChanged(Location location) {
		// besser?
		if (isAcceptedLocation(location) && isBetterLocation(location, lastBestLocation)) {
			// The first better live fix ends the search, so each search reports at most one live
			// fix.
			lastBestLocation = location;
			locationResultDelegate.onLocationChange(lastBestLocation);
			// Stoppe Listener
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// TODO: Auf disable geeignet reagieren

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
