/*
 * Exercises the customer start activity's three tabs with Robolectric. start grants the location
 * permissions and builds the activity, and locate feeds GPS fixes through the location manager's
 * shadow. rows flattens each list row into its visible texts joined by " | " so it can be compared
 * with an expected list. A tap on a row is checked through the intent the activity started,
 * reading its shop and delivery area extras back under the ShopActivity key prefix. Lists and
 * positions arrive after the activity returns, so each test waits for them with waitUntil.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import com.viewpagerindicator.TabPageIndicator;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.CustomerStartActivity;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.views.AddressAutoCompleteTextView;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Shop;

/** The chain's start screen (CustomerStartActivity) with its tabs Suchen, In der Nähe and Überblick. */
public class CustomerStartTest extends AppTest {

	/**
	 * Prefix of the ShopActivity extra keys; the tests append the key name, as in EXTRA + "Shop".
	 */
	private static final String EXTRA = "de.alrivel.android.activities.ShopActivity.";

	private static CustomerStartActivity start() {
		// Granted before the activity is built, so it can ask for positions as soon as it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		return Robolectric.buildActivity(CustomerStartActivity.class).setup().get();
	}

	private static TextView tab(CustomerStartActivity activity, int index) {
		TabPageIndicator tabs = (TabPageIndicator) activity.findViewById(R.id.start_tabpageindicator);
		// The indicator's first child is the tab strip; indexes 0, 1 and 2 give the tabs in order.
		return (TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(index);
	}

	/** A position fix of the device, now. */
	private static void locate(CustomerStartActivity activity, double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		// Hands the fix to the listeners registered with the shadowed location manager.
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	/** Each row as the list shows it: letter header with its count, or the store's place with its distance. */
	private static List<String> rows(ListView list) {
		// The order of the ids sets the order of the texts in a row: header title before count,
		// name before distance.
		int[] ids = { R.id.customer_storelist_header_title, R.id.customer_storelist_header_count,
				R.id.customer_storelist_row_displayname, R.id.customer_storelist_row_distance };
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with a null convert view inflates every row again, including rows the
			// ListView has not laid out. A row that lacks an id, or hides it, adds nothing for
			// that id.
			View row = adapter.getView(i, null, list);
			StringBuilder text = new StringBuilder();
			for (int id : ids) {
				TextView view = (TextView) row.findViewById(id);
				if (view != null && view.getVisibility() == View.VISIBLE) {
					// A separator goes only between texts: a header with title B and a count gives
					// "B | 5 Filialen", and one without a count gives just "H".
					text.append(text.length() > 0 ? " | " : "").append(view.getText());
				}
			}
			rows.add(text.toString());
		}
		return rows;
	}

	/** Taps the row and returns the shop screen's intent that it started. */
	private static Intent tapRow(CustomerStartActivity activity, ListView list, int position) {
		// Waits until the row is laid out, so the click has a child view to act on.
		waitUntil(() -> list.getChildCount() > position);
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void opensWithThreeTabsAndLooksForAPosition() {
		CustomerStartActivity activity = start();
		assertEquals("SUCHEN", tab(activity, 0).getText().toString());
		assertEquals("IN DER NÄHE", tab(activity, 1).getText().toString());
		assertEquals("ÜBERBLICK", tab(activity, 2).getText().toString());
		assertEquals("Flying Pizza", activity.getSupportActionBar().getTitle());
		locate(activity, 52.5323, 13.3846);
		waitUntil(() -> activity.getLocation() != null);
		// The same coordinates that were fed in must come back as the activity's location, within
		// 1e-9.
		assertEquals(52.5323, activity.getLocation().getLatitude(), 1e-9);
	}

	@Test
	public void aSecondSearchWithoutAFixStopsThePositionUpdatesAtItsTimeout() {
		CustomerStartActivity activity = start();
		locate(activity, 52.5323, 13.3846);
		waitUntil(() -> activity.getLocation() != null);
		ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		// With no last known fix on either provider, the locator has no cached position and must
		// register for updates.
		locations.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
		activity.getGeoLocator().startFindCurrentLocation(activity, 100);
		// A timeout of 100 is passed. Listeners must be registered right after the call and gone
		// once the timeout has run.
		assertFalse(locations.getLocationUpdateListeners().isEmpty());
		waitUntil(() -> locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void searchListsTheStoresOfTheChosenAreaAndEntersTheShopWithIt() {
		CustomerStartActivity activity = start();
		View bar = activity.getWindow().getDecorView();
		// The search item sits in the action bar, so it is looked up through the decor view rather
		// than the content view.
		bar.findViewById(R.id.customer_search_item).performClick();
		AddressAutoCompleteTextView zip = (AddressAutoCompleteTextView) bar.findViewById(R.id.customer_ab_search);
		zip.setText("10115");
		// Suggestions load asynchronously, so the adapter must have entries before the drop-down
		// is opened.
		waitUntil(() -> zip.getAdapter().getCount() > 0);
		// the widget opens its drop-down only in a window that the system shows; Robolectric's is not
		zip.showDropDown();
		// mPopup is the widget's private popup field; it is read by reflection to reach the list
		// of suggestions.
		ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(zip, "mPopup")).getListView();
		waitUntil(() -> suggestions.getChildCount() > 0);
		shadowOf(suggestions).performItemClick(0);

		ListView list = (ListView) activity.findViewById(R.id.customer_search_storelist);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("10115 Berlin", activity.getSupportActionBar().getTitle());
		assertEquals(List.of("10115 Berlin - Mitte"), rows(list));
		Intent intent = tapRow(activity, list, 0);
		// Entering from a search passes the chosen area along with the shop.
		assertEquals("10115", ((DeliveryArea) intent.getParcelableExtra(EXTRA + "DeliveryArea")).getAreaIdentifier());
		assertEquals(1001, (int) ((Shop) intent.getParcelableExtra(EXTRA + "Shop")).getStoreId());
	}

	@Test
	public void nearbyListsTheStoresWithin50KmNearestFirstAndLocatesAgain() {
		CustomerStartActivity activity = start();
		locate(activity, 52.5112, 13.4345); // 10243 Berlin-Friedrichshain
		tab(activity, 1).performClick();
		ListView list = (ListView) activity.findViewById(R.id.customer_nearest_storelist);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("Flying Pizza in der Nähe", activity.getSupportActionBar().getTitle());
		// Nearest first, with one decimal and a comma as the separator.
		assertEquals(List.of("10243 Berlin - Friedrichshain | 1,0 km entfernt", "10115 Berlin - Mitte | 4,1 km entfernt"), rows(list));
		Intent intent = tapRow(activity, list, 1);
		assertEquals(1001, (int) ((Shop) intent.getParcelableExtra(EXTRA + "Shop")).getStoreId());
		// Entering from the nearby list passes no delivery area.
		assertNull(intent.getParcelableExtra(EXTRA + "DeliveryArea"));

		// Keeping the old adapter lets the test wait for a different one, which shows the list was
		// rebuilt for the new fix.
		ListAdapter berlin = list.getAdapter();
		locate(activity, 53.5502, 10.0006); // 20095 Hamburg-Altstadt
		activity.getWindow().getDecorView().findViewById(R.id.customer_nearest_locate).performClick();
		waitUntil(() -> list.getAdapter() != berlin);
		assertEquals(List.of("20095 Hamburg - Altstadt | 0,1 km entfernt"), rows(list));
	}

	@Test
	public void overviewListsAllStoresByCityUnderLetterHeaders() {
		CustomerStartActivity activity = start();
		tab(activity, 2).performClick();
		ListView list = (ListView) activity.findViewById(R.id.customer_overview_storelist);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("Flying Pizza: alle Filialen", activity.getSupportActionBar().getTitle());
		// Only the first letter header carries a count; the others show just the letter.
		assertEquals(List.of("B | 5 Filialen", "10115 Berlin - Mitte", "10243 Berlin - Friedrichshain", "H", "20095 Hamburg - Altstadt", "K",
				"50667 Köln - Altstadt-Nord", "M", "80331 München - Altstadt"), rows(list));
		Intent intent = tapRow(activity, list, 1);
		assertEquals(1001, (int) ((Shop) intent.getParcelableExtra(EXTRA + "Shop")).getStoreId());
		assertNull(intent.getParcelableExtra(EXTRA + "DeliveryArea"));
	}
}
