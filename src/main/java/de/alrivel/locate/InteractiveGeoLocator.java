package de.alrivel.locate;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.alrivel.android.utils.IAsynchronousDataProvider;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.search.DeliveryAreaSearchProvider;
import de.alrivel.search.SearchProvider;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Der InteractiveGeoLocator ist ein Startpunkt fuer Anfragen an die
 * moeglichen Standorte des Benutzers Bei einer Anfrage wird
 * automatisch versucht
 * 
 * - Alte Daten zummindest genutzt werden - Bei sehr alten Daten,
 * Gps aufgerufen wird und gleichzeitig ein anderer Ansatz gefahren
 * wird, um den Zeitverlust geringer zu halten.
 * 
 * 
 */

public class InteractiveGeoLocator implements LocationListener {

	/**
	 * Log tag for all messages of this class.
	 */
	protected static final String TAG = "## GEO ##";

	private static final int MINUTE = 1000 * 60;
	private static final int HOUR = MINUTE * 60;
	private static final int DAY = HOUR * 24;
	private static final int SECOND = 1000;

	/**
	 * Zeitraum in Millisekunden, ab wann Daten als zu alt angesehen werden. Gps
	 * wird dann trotz der Daten aufgerufen.
	 */
	public static final int MAX_AGE_SEMI_OLD = MINUTE * 3;

	/**
	 * Hoechste Ungenauigkeit die akzeptiert wird.
	 */
	public static final float MAX_ACCURACY_METERS = 2000;

	/**
	 * Hoechste Genauigkeit die akzeptiert wird, wenn Anfragen aufgeschoben
	 * werden, um so genau wie moeglich zu sein.
	 */
	public static final float MAX_ACCURACY_METERS_DEFERRED = 200;

	/**
	 * Geschwindigkeit, die angenommen wird, mit der sich ein Nutzer mittels Fuss
	 * oder Fahrrad durch die Stadt bewegt.
	 */
	public static final double ESTIMATED_TRAVEL_SPEED_KMH = 8D;

	/**
	 * In Meter pro Millisekunde
	 */
	public static final double ESTIMATED_TRAVEL_METERS_PER_MILLISECONS = ESTIMATED_TRAVEL_SPEED_KMH * 1000D / (60D * 60D * 1000D);

	/**
	 * geoLocatorNoGps is also called on timeout without a fix and when the area search fails.
	 */
	public interface InteractiveGeoLocatorResult {
		public void geoLocatorResult(List<DeliveryArea> foundDeliveryAreas, long ageOfLocation);

		public void geoLocatorNoGps();
	}

	/**
	 * Zeitbasierte Locations werden als "deferred" uebermittelt, um nicht
	 * sofort dem Nutzer zur verfuegung zu stehen, sondern um mit GPS zu
	 * verfeinern und sofort zu starten, sobald eine ausreichend gute Position
	 * gefunden wurde.
	 */
	enum LocationType {
		/**
		 * CURRENT stops the providers at once; OLD and SEMI_OLD keep them running with updates
		 * deferred.
		 */
		SEMI_OLD, OLD, CURRENT
	};

	private static InteractiveGeoLocator instance = null;

	// Manager fuer location
	private LocationManager locationManager;

	/**
	 * Resultat und Statusangabe
	 */
	private InteractiveGeoLocatorResult result;

	/**
	 * true, wenn die Activity noch Daten erwartet, false nachdem Provider
	 * abgeschaltet wurden.
	 */
	private boolean expectUpdates;

	/**
	 * true, wenn ein neues Update gewuenscht ist, aber die aktuelle Position
	 * noch "mit tapsigem Daumen" als deferred uebergeben wurde.
	 */
	private boolean deferLocationUpdates;

	private DeliveryAreaSearchProvider search = SearchProvider.getInstance();

	private Timer timer;

	/**
	 * Singleton, nur eine Darstellung parallel moeglich vorerst.
	 */
	private InteractiveGeoLocator() {
		// keine weiteren Initialisierungen

	}

	public void startFindCurrentLocation(Activity context, InteractiveGeoLocatorResult result, boolean silentMode) {
		// Timer zuruecksetzen.
		stopTimer();

		this.result = result;
		deferLocationUpdates = false;

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// Get initial best location
		List<String> foundProviders = locationManager.getProviders(true);

		// Keine Provider = Kein GPS an
		if (foundProviders.size() == 0) {
			Log.d(TAG, "Keine Provider");
			if (!silentMode)
				showDialogNoGps();
			return;
		}

		Location foundLocation = null;

		for (String provider : foundProviders) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {

				// Picks the newest cached fix across providers; accuracy is ignored here.
				if (foundLocation == null)
					foundLocation = location;

				// Neueste Location verwenden
				else if (location.getTime() > foundLocation.getTime()) {
					foundLocation = location;
				}
			}
		}

		if (foundLocation != null) {
			Log.d(TAG, "Alte location gefunden");
			long timePassedMs = System.currentTimeMillis() - foundLocation.getTime();
			// In silent mode providers are never started for a cached fix; it always counts as
			// semi-old, however old.
			if (timePassedMs >= MAX_AGE_SEMI_OLD && !silentMode) {
				Log.d(TAG, "Alte location ist sehr alt. Starte Provider");
				// Providers start first and keep running after the result, so a live fix is at hand
				// when the user asks for a new location. The old fix is searched with range 0.
				startRelevantProviders(foundProviders);
				// Suche nur nach genau dieser Location.
				getResultsForLocation(foundLocation, 0D, LocationType.OLD);
			}

			else {
				// Moegliche zurueckgelegte Strecke seit der Location
				double maxRange = timePassedMs * ESTIMATED_TRAVEL_METERS_PER_MILLISECONS;
				Log.d(TAG, "Alte location ist nur semi-Old (" + getTimeString(timePassedMs) + "), Nutzer k\u00f6nnte " + Math.round(maxRange) + "m seit dem gewandert sein.");
				getResultsForLocation(foundLocation, maxRange, LocationType.SEMI_OLD);
			}

		} else {
			Log.d(TAG, "Keine alte location, starte Provider und Timeout.");
			startRelevantProviders(foundProviders);
			// Nach gewisser Zeit fehlermeldung zeigen.
			startTimeoutTimer(30000, !silentMode);
		}

	}

	private void showDialogNoGps() {
		if (result != null) {
			result.geoLocatorNoGps();
		}
	}

	private void startTimeoutTimer(final long timeout, final boolean showDialog) {
		Log.d(TAG, "Timeout gestartet.");
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// TimerTask runs on the timer thread; posting to the main looper runs the callback
				// and stopProviders on the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (showDialog)
							showDialogNoGps();
						stopProviders();
						Log.d(TAG, "Timeout abgelaufen.");
					}
				});

			}

		}, timeout);
	}

	private void getResultsForLocation(final Location location, final double maxRange, final LocationType type) {
		// Timer zuruecksetzen.
		stopTimer();

		// Wenn aktuell, stoppe sofort. Sonst weiter auf eine bessere
		// Location warten
		if (type == LocationType.CURRENT)
			stopProviders();
		else {
			// Until the next startFindCurrentLocation, later fixes in onLocationChanged no longer
			// start a search; they only decide when to stop providers.
			deferLocationUpdates = true;
		}

		Log.d(TAG, "Suche Areas, Timer gestoppt.");

		// Measured when the search starts and handed to the result as the age.
		final long locationAgeMilliseconds = System.currentTimeMillis() - location.getTime();
		// Fuege 500 hinzu= Puffer
		final IAsynchronousDataProvider<List<DeliveryArea>> result = search.getDeliveryAreasByGeoRadius(location.getLatitude(), location.getLongitude(), location.getAccuracy() + 500f + (float) maxRange);

		result.setOnDataBecomeAvailable(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "Daten vorhanden. Versuche, zu lesen.");
				try {
					// Any exception from getData is reported as no GPS.
					List<DeliveryArea> deliveryAreas = result.getData();
					// Wenn aktuelle daten vorhanden, nicht mehr benachrichtigen
					// lassen
					if (type == LocationType.CURRENT)
						stopProviders();

					// The listener may have been removed while the search was running.
					if (InteractiveGeoLocator.this.result != null)
						InteractiveGeoLocator.this.result.geoLocatorResult(deliveryAreas, locationAgeMilliseconds);
				} catch (Exception e) {
					e.printStackTrace();
					stopProviders();
					showDialogNoGps();
				}
			}
		});

	}

	private void stopTimer() {
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Returns a German phrase that completes the log sentence; integer division truncates, e.g.
	 * 90000 ms gives "90 Sekunden".
	 */
	public static String getTimeString(long timePassedMs) {

		if (timePassedMs <= 0)
			return "unbekannter Zeit";
		else if (timePassedMs < 10 * SECOND)
			return "wenigen Augenblicken";
		else if (timePassedMs < 2 * MINUTE)
			return timePassedMs / SECOND + " Sekunden";
		else if (timePassedMs < 120 * MINUTE)
			return timePassedMs / MINUTE + " Minuten";
		else if (timePassedMs < 48 * HOUR)
			return timePassedMs / HOUR + " Stunden";
		else if (timePassedMs < 1061832704L)
			return timePassedMs / DAY + " Tagen";
		else
			return "ewiger Zeit";
	}

	private void startRelevantProviders(List<String> foundProviders) {

		if (foundProviders.contains(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		if (foundProviders.contains(LocationManager.GPS_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

		expectUpdates = true;

		Log.d(TAG, "Provider sollten laufen.");
	}

	/**
	 * Providers are stopped only if a listener was set.
	 */
	public void removeResultListener() {
		if (result != null) {
			result = null;
			stopProviders();
		}

	}

	public static InteractiveGeoLocator getInstance() {
		if (instance == null)
			instance = new InteractiveGeoLocator();

		return instance;

	}

	@Override
	public void onLocationChanged(Location location) {

		// Drops fixes arriving after stopProviders cleared the flag.
		if (!expectUpdates) {
			Log.d(TAG, "Ungewolltes update.");
			return;
		}

		// Only fixes with accuracy strictly under 2000 m are used.
		if (location.getAccuracy() < MAX_ACCURACY_METERS) {
			// besser?
			Log.d(TAG, "Location erhalten und ausreichend genau (" + location.getAccuracy() + ".)");

			// Wenn wir genaue live Daten wollen
			if (deferLocationUpdates) {
				Log.d(TAG, "Location-Update soll 'deferred' werden.");
				// Below 200 m providers stop; the earlier cached result stays and no new search
				// runs.
				if (location.getAccuracy() < MAX_ACCURACY_METERS_DEFERRED) {
					stopProviders();
					Log.d(TAG, "Das ist uns definitiv genau genug.");
				} else
					Log.d(TAG, "Es geht noch genauer, der Nutzer wartet ja derzeit nicht.");
			} else {
				getResultsForLocation(location, 0D, LocationType.CURRENT);
			}

		} else {
			Log.d(TAG, "Location erhalten, aber zu ungenau (" + location.getAccuracy() + ".)");
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
		// TODO: Auf disable geeignet reagieren

	}

	@Override
	public void onProviderEnabled(String provider) {
		// Kein Anlass zur Anpassung.

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Kein Anlass zur Anpassung.

	}

	private void stopProviders() {
		// Requires startFindCurrentLocation to have set locationManager.
		locationManager.removeUpdates(this);
		this.expectUpdates = false;
		Log.d(TAG, "Provider sollten gestoppt sein.");
	}

}
