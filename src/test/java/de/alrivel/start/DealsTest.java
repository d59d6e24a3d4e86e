/*
 * Tests the deals overview and the recommendations list reached from the start screen for area
 * 10115. Each test waits for a container to fill, reads its rows with texts, and clicks one.
 * enteredShop then checks the shop and recommendation carried by the intent that the start screen
 * started for a result.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;

import de.alrivel.R;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.fragments.DeliveryAreaFragment.UiSection;
import de.alrivel.entity.Recommendation;
import de.alrivel.entity.Shop;

public class DealsTest extends StartScreenTest {

	/** The shop that the start screen enters next, with the recommendation it brings or null. */
	static String enteredShop(StartActivity start) {
		// peek leaves the intent queued while the wait polls; the get that follows then consumes
		// exactly one started intent.
		waitUntil(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
		Intent shop = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		Recommendation r = shop.getParcelableExtra("de.alrivel.android.activities.ShopActivity.Recommendation");
		// The shop's display name, followed by " / " and the recommendation title when one is
		// passed, giving for example "Shop / Title".
		return ((Shop) shop.getParcelableExtra("de.alrivel.android.activities.ShopActivity.Shop")).getDisplayName()
				+ (r == null ? "" : " / " + r.getRecommendationTitle());
	}

	/** The container on the start screen once it has rows. */
	static ViewGroup filled(StartActivity start, int id) {
		// The null check comes first because the container may not exist yet when polling begins.
		waitUntil(() -> start.findViewById(id) != null && ((ViewGroup) start.findViewById(id)).getChildCount() > 0);
		return (ViewGroup) start.findViewById(id);
	}

	@Test
	public void theDealsOverviewListsEachCitysDealsOpensACityAndEntersADealsShop() {
		StartActivity start = startOn("10115").get();
		list(UiSection.DEALS).findViewById(R.id.button).performClick();
		ViewGroup cities = filled(start, R.id.all_deals_deal_container);
		// The first city row starts with the city name, the all-deals label, the percentage and
		// the first deal's shop.
		assertEquals(List.of("Berlin", "ALLE DEALS", "15", "%", "DEAL", "Bella Napoli"), texts(cities.getChildAt(0)).subList(0, 6));
		// The first four rows name the cities in exactly this order.
		assertEquals(List.of("Berlin", "Hamburg", "Köln", "München"), IntStream.range(0, 4).mapToObj(i -> texts(cities.getChildAt(i)).get(0)).toList());

		cities.getChildAt(1).findViewById(R.id.all_deals_row_button).performClick();
		waitUntil(() -> start.getTitle().toString().startsWith("20095 Hamburg"));
		waitUntil(() -> texts(list(UiSection.DEALS)).contains("Flying Pizza Hamburg"));
		// Opening a city sets the title to its area and selects the deals tab in the pager.
		assertEquals("DEALS", tabs(start).get(((ViewPager) start.findViewById(R.id.viewpager)).getCurrentItem()));

		// Going back returns to the deals overview, whose container is polled again before the
		// next click.
		start.onBackPressed();
		((ViewGroup) filled(start, R.id.all_deals_deal_container).getChildAt(0)).getChildAt(2).performClick(); // open all day
		assertEquals("Flying Pizza Berlin-Mitte", enteredShop(start));
	}

	@Test
	public void theAreasRecommendationsListAndEnterTheirShop() {
		StartActivity start = startOn("10115").get();
		list(UiSection.RECOMMENDATIONS).findViewById(R.id.button).performClick();
		ViewGroup rows = filled(start, R.id.recommendations_container);
		// Open shops come first, so the order of the rows depends on the time of day.
		View giovanni = IntStream.range(0, rows.getChildCount()).mapToObj(rows::getChildAt)
				.filter(row -> texts(row).contains("Herr Giovanni Russo")).findFirst().get();
		assertEquals(List.of("Herr Giovanni Russo", "von Flying Pizza Berlin-Mitte empfiehlt:", "Unser Klassiker: Pizza Flying Special"),
				texts(giovanni).subList(0, 3));
		// The other recommenders only need to appear somewhere among the rows, in any order.
		assertTrue(texts(rows).containsAll(List.of("pizzafan empfiehlt:", "sushilove empfiehlt:", "marco_b empfiehlt:")));
		giovanni.performClick();
		assertEquals("Flying Pizza Berlin-Mitte / Unser Klassiker: Pizza Flying Special", enteredShop(start));
	}
}
