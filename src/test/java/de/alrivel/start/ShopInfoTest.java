/*
 * Tests of the shop information screen reached from a shop row's long-press menu, and of a user's
 * page opened from one of its ratings. shopInfo follows the whole path: start on a zip code,
 * long-press the first shop, pick the first menu item, and build the info activity from the
 * started intent. It then waits until the loading view is gone and switches the pager to the
 * requested tab. RatingTest also calls it.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.viewpagerindicator.TabPageIndicator;

import de.alrivel.R;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.activities.StoreListShopInfoActivity;
import de.alrivel.android.activities.StoreListUserInfoActivity;
import de.alrivel.android.fragments.DeliveryAreaFragment.UiSection;
import de.alrivel.entity.Recommendation;

/** The shop information from a shop row's long press (details/store), and a user's page from a rating. */
public class ShopInfoTest extends StartScreenTest {

	/** The shop info of the first shop in the zip code's area (10115: Flying Pizza Berlin-Mitte), loaded, on the tab at index. */
	static StoreListShopInfoActivity shopInfo(String zip, int tab) {
		Activity start = startOn(zip).get();
		shopRows(UiSection.SHOP_LIST).get(0).performLongClick();
		// Item 0 of the long-press menu is the shop information entry; item 1 is the favourite
		// toggle.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Robolectric only records the started intent, so the info screen is built from it here.
		StoreListShopInfoActivity info = Robolectric.buildActivity(StoreListShopInfoActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		// The loading view is hidden once the shop details have arrived, so the tabs have content
		// to assert on.
		waitUntil(() -> info.findViewById(R.id.shopinfo_loading).getVisibility() == View.GONE);
		((ViewPager) info.findViewById(R.id.shopinfo_viewpager)).setCurrentItem(tab);
		settle();
		return info;
	}

	@Test
	public void theShopInfoShowsItsTabsAndARecommendationEntersTheShop() {
		StoreListShopInfoActivity info = shopInfo("10115", 0);
		// The tab strip is found by its type anywhere in the window, and its three titles are
		// asserted.
		assertEquals(List.of("INFO", "BEWERTUNG", "EMPFEHLUNG"), texts(find(info.getWindow().getDecorView(), TabPageIndicator.class)));
		// Texts from the rating tab are found here too, even though tab 0 is current.
		assertTrue(texts(info).containsAll(List.of("Invalidenstraße 112", "10115 Berlin", "2 Bewertungen", "Durchschnitt: 4.00 von 5 Sternen",
				"10,00 €", "täglich", "00:00 - 24:00", "„Gut, aber etwas spät.“", "Flying Pizza Berlin-Mitte: \"Danke für das Lob!\"")));
		ListView recommendations = (ListView) info.findViewById(R.id.shopinfo_recommendations_list);
		assertEquals(List.of("Herr Giovanni Russo", "von Flying Pizza Berlin-Mitte empfiehlt:", "Unser Klassiker: Pizza Flying Special"),
				texts(recommendations.getChildAt(0)).subList(0, 3));
		recommendations.getChildAt(0).performClick();
		// A one-element array lets the lambda keep the intent it took; the wait skips other
		// started activities until one targets ShopActivity.
		Intent[] shop = new Intent[1];
		waitUntil(() -> (shop[0] = shadowOf(info).getNextStartedActivity()) != null && shop[0].getComponent().getClassName().equals(ShopActivity.class.getName()));
		assertEquals("Unser Klassiker: Pizza Flying Special", ((Recommendation) shop[0].getParcelableExtra(
				"de.alrivel.android.activities.ShopActivity.Recommendation")).getRecommendationTitle());
	}

	@Test
	public void aRatingsUserNameOpensTheUsersPage() {
		StoreListShopInfoActivity info = shopInfo("10115", 1);
		ListView ratings = (ListView) info.findViewById(R.id.shopinfo_ratings_list);
		// Child 1 is pizzafan's rating, whose user name opens that user's page.
		ratings.getChildAt(1).findViewById(R.id.ratingrow_user).performClick();
		StoreListUserInfoActivity user = Robolectric.buildActivity(StoreListUserInfoActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		// The progress view is hidden once the user's ratings have loaded.
		waitUntil(() -> user.findViewById(R.id.userinfo_progress).getVisibility() == View.GONE);
		assertEquals(List.of("pizzafan", "Die letzten 2 Bewertungen", "Bella Napoli", "12.06.2025, 09:00 Uhr", "Ok, Lieferung dauerte lange.",
				"Flying Pizza Berlin-Mitte", "10.05.2025, 20:05 Uhr"), texts(user).subList(0, 7));
	}
}
