/*
 * Checks the start screen's store list for the server's areas. Each test opens StartActivity
 * through startOn, which waits until "Pizza- und Lieferdienste" shows, and then reads the section
 * tabs, shop rows and section lists through the StartScreenTest helpers. One test runs in a
 * landscape tablet configuration, and one taps a row and reads the intent it started.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import de.alrivel.R;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.fragments.DeliveryAreaFragment.UiSection;

public class StoreListTest extends StartScreenTest {

	@Test
	public void theAreasShopsShowInRowsAndSections() {
		StartActivity start = startOn("10115").get();
		assertEquals(List.of("LIEFERDIENSTE", "LIVETRACKING", "DEALS", "EMPFEHLUNGEN"), tabs(start));
		List<String> row = texts(shopRows(UiSection.SHOP_LIST).get(0));
		// The row's texts are the failure message, so a failing run shows what the first row held.
		assertTrue(row.toString(), row.containsAll(List.of("Berlin - Mitte", "Min. 10,00 €", "42", "-10%")));
		assertTrue(texts(list(UiSection.RECOMMENDATIONS)).containsAll(List.of("Herr Giovanni Russo", "Unser Klassiker: Pizza Flying Special")));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-land")
	public void onATabletTheRowsShowTheDeliveryCostAndTheSectionsStandBeside() {
		StartActivity start = startOn("10115").get();
		// The w1024dp landscape qualifiers pick the tablet layout, where rows also show the
		// delivery cost.
		assertTrue(texts(shopRows(UiSection.SHOP_LIST).get(0)).contains("Lieferkosten: 0,00 €"));
		assertTrue(texts(start).containsAll(List.of("Deals", "Alle Deals", "Empfehlungen", "Alle Empfehlungen")));
		// On this layout the favorites container stays hidden.
		assertEquals(View.GONE, start.findViewById(R.id.favorite_list_container).getVisibility());
	}

	@Test
	public void tappingAShopEntersIt() {
		StartActivity start = startOn("00000").get();
		shopRows(UiSection.SHOP_LIST).get(0).performClick();
		// The started intent is only recorded, so ShopActivity itself never runs here.
		Intent shop = shadowOf(start).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
	}
}
