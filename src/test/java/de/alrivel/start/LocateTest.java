/*
 * Tests of locating the user from a simulated device position, on the welcome screen and on the
 * start screen. Before each test, location permissions are granted and the shadow location manager
 * is stored in a field. fix builds a position with a current timestamp and 25 m accuracy. The
 * position fed in decides the outcome: a single area found starts the start screen directly, and
 * several areas bring up a chooser. A ten-minute-old position gets a dialog while updates keep
 * running until a fresh fix arrives, and with no enabled provider the no-GPS message appears.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.activities.WelcomeActivity;
import de.alrivel.entity.DeliveryArea;

public class LocateTest extends StartScreenTest {

	/**
	 * Shadow of the application's location manager, set before each test; tests use it to feed
	 * positions and to inspect the registered update listeners.
	 */
	private ShadowLocationManager locations;

	@Before
	public void grantLocation() {
		// Granted on the application before any activity is built, so the code under test runs as
		// if the user had allowed location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location fix(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Accuracy, wall-clock time and elapsed realtime are all set, so the fix reads as recent
		// and precise; the third test ages the time to get the opposite case.
		l.setAccuracy(25);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void oneAreaOpensItAndASecondLocateOffersTheAreasFound() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Simulated before any screen exists, so this becomes the last known GPS position when
		// locate is tapped.
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5323, 13.3846)); // centre of 10115
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.welcome_actionbarcontainer_locate).performClick();
		// With a single area found, the welcome screen finishes after starting the start screen,
		// whose intent the test replays to build it.
		waitUntil(welcome::isFinishing);
		StartActivity start = Robolectric.buildActivity(StartActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		assertEquals("10115 Berlin (Mitte)", start.getTitle().toString());

		// Later, in München, after location was switched off and on: no stored position, the fix comes live.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
		// The tap comes before the fix, so the position reaches the app through its update
		// listener rather than as a stored last position.
		start.findViewById(R.id.button_location_embedded).performClick();
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.1298, 11.576)); // centre of 80469 Isarvorstadt
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Three areas lie around this point, so a chooser lists them instead of opening one
		// directly.
		assertEquals(List.of("80469 München Isarvorstadt", "80469 München Glockenbachviertel", "80331 München Altstadt"),
				List.of(shadowOf(chooser).getItems()));
		shadowOf(chooser).clickOnItem(1);
		// Item 1 is Glockenbachviertel; the title shows the district in brackets.
		waitUntil(() -> start.getTitle().toString().equals("80469 München (Glockenbachviertel)"));
	}

	@Test
	public void theAreasDialogComesBackOnTheRecreatedWelcomeScreen() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.1298, 11.576)); // three areas
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		welcome.get().findViewById(R.id.welcome_actionbarcontainer_locate).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// Recreating the activity must bring back the dialog: the test waits for a different
		// latest dialog, then checks that the old one is closed and the new one lists the three
		// areas again.
		welcome.recreate();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		assertFalse(first.isShowing());
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void anOldPositionKeepsTheGpsOnUntilAFixCloseEnoughForANewLocate() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location old = fix(LocationManager.GPS_PROVIDER, 48.1298, 11.576);
		// Ten minutes old: the app still shows a dialog for this position, but it keeps listening,
		// as the non-empty listener list shows.
		old.setTime(System.currentTimeMillis() - 10 * 60 * 1000);
		locations.simulateLocation(old);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.welcome_actionbarcontainer_locate).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog older = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(locations.getLocationUpdateListeners().isEmpty());

		// The fresh fix lies in 10115.
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5323, 13.3846)); // live, 25 m
		// The fresh, precise fix ends the updates, so the listener list empties once the app
		// unregisters.
		waitUntil(() -> locations.getLocationUpdateListeners().isEmpty());
		// Choosing the new location uses the fresh fix, so the welcome screen finishes and hands
		// on area 10115.
		older.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // new location
		waitUntil(welcome::isFinishing);
		// The area travels as a Parcelable extra keyed by the start activity's class name.
		assertEquals("10115", ((DeliveryArea) shadowOf(welcome).getNextStartedActivity()
				.getParcelableExtra("de.alrivel.android.activities.StartActivity.DeliveryArea")).getAreaIdentifier());
	}

	@Test
	public void withoutAPositionTheNoGpsDialogShows() {
		// With every provider off there is no position at all, so the dialog is already showing
		// right after the click, with no wait.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.welcome_actionbarcontainer_locate).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(welcome.getString(R.string.location_no_gps), shadowOf(dialog).getMessage().toString());
	}
}
