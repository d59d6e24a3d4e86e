/*
 * Drives DeliveryTrackingActivity with Robolectric against the running stub server. Each test adds
 * an order to the stub's order store and opens the tracking screen with that order's sdid. It then
 * polls with waitUntil until the map markers, containers and seek bar reach the state it expects.
 * Time is advanced by moving an order back, which switches the screen from not ready to live, or
 * from live to replay. The screen field keeps the controller opened last so closeScreen can tear
 * it down after each test.
 */
package de.alrivel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import de.alrivel.R;
import de.alrivel.android.activities.DeliveryTrackingActivity;
import de.alrivel.android.activities.ShoppingCartActivity;
import de.alrivel.stubs.server.Json;
import de.alrivel.stubs.server.Orders;
import de.alrivel.stubs.server.StubData;
import de.alrivel.stubs.server.StubServer;
import de.alrivel.stubs.server.TrackingApi.Delivery;

/** Following an order's delivery (DeliveryTrackingActivity, TrackingFragment) against the server's TrackingApi. */
public class TrackingTest extends CartScreens {

	/**
	 * Position that the shop marker and the not-yet-departed driver marker share; the route
	 * assertions compare latitudes and longitudes against it.
	 */
	private static final LatLng SHOP = new LatLng(52.531, 13.383);
	/**
	 * Replaced on every open, and closeScreen only destroys the one held last, so a test that
	 * opens the screen twice destroys the first controller itself, as the replay and Play Services
	 * tests do.
	 */
	private ActivityController<DeliveryTrackingActivity> screen;

	@After
	public void closeScreen() {
		// Still null when a test fails before it opens any screen.
		if (screen != null) screen.pause().stop().destroy(); // ends the fragment's poll and draw threads
		// Undoes a test that forced Play Services to be missing, so the next test gets a working
		// map again.
		GooglePlayServicesUtil.setAvailabilityForTest(ConnectionResult.SUCCESS);
	}

	private DeliveryTrackingActivity open(Intent intent) {
		// setup runs the activity through create, start and resume and makes it visible, so the
		// fragment is already running when the test starts polling.
		screen = Robolectric.buildActivity(DeliveryTrackingActivity.class, intent).setup();
		return screen.get();
	}

	/** A received order of shop 1001 to its area 10115 (250 m by road), sent minutes ago. */
	private static Orders.Order order(long minutesAgo) {
		// Epoch seconds of the stub clock minus the age: order(10) is sent 600 s before now, and
		// the next time argument is 2700 s, or 45 minutes, after sending.
		long sent = StubData.now().toEpochSecond() - minutesAgo * 60;
		return StubServer.running().orders.add(null, 1001, 101, Json.obj(), sent, sent + 45 * 60, null);
	}

	private static Intent tracking(Orders.Order o) {
		// The order's sdid is the only extra handed to the screen.
		return new Intent(RuntimeEnvironment.getApplication(), DeliveryTrackingActivity.class).putExtra("sdid", o.sdid());
	}

	private static GoogleMap map(DeliveryTrackingActivity a) {
		// The map fragment is looked up by its layout id on each call, so the helpers always read
		// the map of the screen they are given.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The map's marker with the icon, or null. */
	private static Marker marker(DeliveryTrackingActivity a, int icon) {
		// Markers are told apart only by their icon's resource id, and the first one in getMarkers
		// order wins.
		for (Marker m : map(a).getMarkers()) {
			if (m.getIcon().getResourceId() == icon) return m;
		}
		return null;
	}

	private static boolean shown(Activity a, int id) {
		// findViewById returning null would throw here, which is why the first test checks the
		// status container for null before calling shown.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void theOrderStatusOpensTheDeliveryWhoseStateAndDriverFollowTheServer() throws Exception {
		ShoppingCartActivity cart = cart("tina");
		order(cart);
		// The null check covers polls that run before the order status view exists.
		waitUntil(() -> cart.findViewById(R.id.orderstatus_tracking_container) != null && shown(cart, R.id.orderstatus_tracking_container));
		while (shadowOf(cart).getNextStartedActivity() != null) ; // the address screen
		cart.findViewById(R.id.orderstatus_tracking_button).performClick();
		// After the drain, the next started intent is the tracking screen's, and open builds the
		// real activity from it.
		DeliveryTrackingActivity t = open(shadowOf(cart).getNextStartedActivity());

		// just sent: the shop, the destination (centre of 10117) and the driver still at the shop; not on the way yet;
		// the first positions are answered (none: the seek bar gets no length)
		waitUntil(() -> map(t).getMarkers().size() == 3 && shown(t, R.id.tracking_not_ready_container)
				&& ((SeekBar) t.findViewById(R.id.seekBar)).getMax() == 0);
		assertEquals(SHOP, marker(t, R.drawable.shop).getPosition());
		assertEquals(new LatLng(52.5163, 13.3889), marker(t, R.drawable.destination).getPosition());
		assertEquals(SHOP, marker(t, R.drawable.driver).getPosition());
		assertTrue(shown(t, R.id.liveContainer));
		// Progress drawable of the state right after sending.
		assertEquals(R.drawable.fortschritt1, drawableId(t.findViewById(R.id.progressBar)));

		// the driver left 20 s ago: the state polls and the positions show it
		Delivery d = StubServer.running().tracking.delivery(t.getIntent().getStringExtra("sdid"));
		// The shift is departure minus now plus 20 s, so departure ends up 20 s in the past. For
		// example, a departure 300 s ahead moves the order back by 320 s.
		d.order.moveBack(d.departure - StubData.now().toEpochSecond() + 20);
		waitUntil(() -> !shown(t, R.id.tracking_not_ready_container));
		assertEquals(R.drawable.fortschritt3, drawableId(t.findViewById(R.id.progressBar)));
		// the driver goes south along Friedrichstraße, and the camera follows him
		waitUntil(() -> marker(t, R.drawable.driver).getPosition().latitude < SHOP.latitude && map(t).getLastCameraUpdate().getTarget().latitude < SHOP.latitude);
		LatLng driver = marker(t, R.drawable.driver).getPosition();
		// Still north of the destination on the shop's longitude, so the driver is on the straight
		// southward leg.
		assertTrue(driver.latitude > 52.5163 && driver.longitude == SHOP.longitude);
	}

	/**
	 * Seek bar progress counts milliseconds of the drive: the replay test seeks to 40000 and then
	 * expects the elapsed time to read 00:4x.
	 */
	private static int progress(DeliveryTrackingActivity a) {
		return ((SeekBar) a.findViewById(R.id.seekBar)).getProgress();
	}

	@Test
	public void aFinishedDeliveryIsReplayedWithPauseSpeedAndSeek() {
		// Sent 10 minutes ago and due 35 minutes from now, so the delivery is under way.
		Orders.Order o = order(10);
		DeliveryTrackingActivity live = open(tracking(o)); // on its way: live
		waitUntil(() -> shown(live, R.id.liveContainer) && map(live).getMarkers().size() == 3);
		screen.pause().stop().destroy();
		// Moving back by 3000 s puts sending 60 minutes ago and the 45-minute due time 15 minutes
		// ago.
		o.moveBack(50 * 60); // delivered a quarter of an hour ago: opened again, the screen replays it
		DeliveryTrackingActivity t = open(tracking(o));
		waitUntil(() -> shown(t, R.id.replayLayer) && map(t).getMarkers().size() == 3);
		assertTrue(shown(t, R.id.replayContainer) && !shown(t, R.id.liveContainer));
		t.findViewById(R.id.playReplayButton).performClick();
		// After play starts, the replay has to pass one second of the drive, while the duration
		// shows the whole drive as 50 s.
		waitUntil(() -> progress(t) > 1000); // fast
		assertEquals("00:50", ShopTest.shown(t, R.id.duration));

		t.findViewById(R.id.speed_normal).performClick(); // as fast as it was driven
		long start = System.currentTimeMillis();
		int from = progress(t);
		waitUntil(() -> System.currentTimeMillis() > start + 1000);
		// At normal speed progress must not run ahead of wall time; 300 ms of slack is allowed, so
		// 1050 ms elapsed permits a gain of up to 1350.
		assertTrue(progress(t) > from && progress(t) - from <= System.currentTimeMillis() - start + 300);

		t.findViewById(R.id.playpause).performClick(); // pause
		waitUntil(() -> System.currentTimeMillis() > start + 1300);
		// Sampled 1300 ms after start and compared again at 1600 ms, so the pause has to hold both
		// the seek bar and the marker still for 300 ms.
		int paused = progress(t);
		LatLng at = marker(t, R.drawable.driver).getPosition();
		waitUntil(() -> System.currentTimeMillis() > start + 1600);
		assertEquals(paused, progress(t));
		assertEquals(at, marker(t, R.drawable.driver).getPosition());

		Bundle to = new Bundle(); // seek to 0:40 and play on: the driver has turned east by then
		to.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 40000);
		// The accessibility set-progress action moves the seek bar the way a user drag would; the
		// value is in milliseconds.
		t.findViewById(R.id.seekBar).performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), to);
		t.findViewById(R.id.playpause).performClick();
		waitUntil(() -> ShopTest.shown(t, R.id.elapsed).startsWith("00:4"));
		LatLng driver = marker(t, R.drawable.driver).getPosition();
		// At 0:4x the driver is on the eastbound leg: same latitude as the end point, with a
		// longitude between the shop's and the end point's.
		assertTrue(driver.latitude == 52.5323 && driver.longitude > SHOP.longitude && driver.longitude < 13.3846);

		t.findViewById(R.id.speed_fast).performClick();
		// Fast speed plays to the end, where the replay layer comes back.
		waitUntil(() -> shown(t, R.id.replayLayer)); // played to the end: at the door, the replay can start again
		assertEquals(new LatLng(52.5323, 13.3846), marker(t, R.drawable.driver).getPosition());
		assertEquals("00:50", ShopTest.shown(t, R.id.elapsed));
	}

	@Test
	public void theTrackingLinkIsSharedWithTheAppChosenInTheActionBar() throws Exception {
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registers an activity that accepts ACTION_SEND with text/plain in the default category,
		// so the share chooser has an app at row 0.
		pm.addActivityIfNotPresent(mail);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(mail, send);
		Orders.Order o = order(10);
		DeliveryTrackingActivity t = open(tracking(o));
		// ActionBarSherlock's expand-activities button opens the chooser as a popup window.
		t.findViewById(com.actionbarsherlock.R.id.abs__expand_activities_button).performClick();
		// The chooser's rows are read from the application shadow's latest popup window.
		ListView apps = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		apps.performItemClick(apps.getChildAt(0), 0, 0);
		Intent shared = shadowOf(t).getNextStartedActivity();
		assertEquals(mail, shared.getComponent());
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("delivery.example LiveTracking", shared.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://delivery.example/tracking/" + o.sdid(), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutPlayServicesTheMapIsHiddenAndTheBrowserAndTheInstallDialogAreOffered() {
		GooglePlayServicesUtil.setAvailabilityForTest(ConnectionResult.SERVICE_MISSING);
		Orders.Order o = order(10);
		DeliveryTrackingActivity t = open(tracking(o));
		// With no store package installed, the install button stays hidden.
		assertFalse(shown(t, R.id.playservices_button_install)); // no Play Store to install them from
		screen.pause().stop().destroy();

		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		// A package named as the Play Store, so that the second open offers installing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		DeliveryTrackingActivity u = open(tracking(o));
		assertEquals(View.GONE, u.getSupportFragmentManager().findFragmentById(R.id.map).getView().getVisibility());
		// The touch layer is hidden together with the map.
		assertTrue(shown(u, R.id.playservices_container) && !shown(u, R.id.touchlayer));
		u.findViewById(R.id.playservices_button_install).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		u.findViewById(R.id.playservices_button_browser).performClick();
		Intent browser = shadowOf(u).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://m.tracker.example/tracking/" + o.sdid(), browser.getDataString());
		// No markers are drawn while the map is unavailable.
		assertTrue(map(u).getMarkers().isEmpty());
	}
}
