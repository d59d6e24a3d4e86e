package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import de.alrivel.R;
import de.alrivel.android.activities.DeliveryTrackingActivity;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.fragments.RatingEditFragment;
import de.alrivel.entity.Profile;
import de.alrivel.entity.Rating;
import de.alrivel.shop.CartScreens;
import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json;
import de.alrivel.stubs.server.Json.Obj;
import de.alrivel.stubs.server.Orders;
import de.alrivel.stubs.server.StubData;
import de.alrivel.stubs.server.StubServer;

/** My orders (drawer): the account's orders that the server kept at checkout, rated in the editor (RatingFragment). */
public class RatingTest extends StartScreenTest {

	/** The start screen on 10115 with My orders opened from the drawer, the list shown. */
	private static StartActivity myOrders() {
		StartActivity start = startOn("10115").get();
		start.findViewById(R.id.navigation_drawer_indicator).performClick();
		settle();
		start.findViewById(R.id.b_orders).performClick();
		waitUntil(() -> start.findViewById(R.id.ratings_listview) != null);
		settle();
		return start;
	}

	/**
	 * A new account logged in, with an order of Lasagne and 2 Tiramisu from shop 1002 to area 103 kept as order/submit
	 * keeps it, sent minutes ago; the profile reloaded as the checkout does.
	 */
	private static Orders.Order ordered(long minutesAgo) {
		Account account = CartScreens.loggedIn("rita");
		long sent = StubData.now().toEpochSecond() - minutesAgo * 60;
		Orders.Order o = StubServer.running().orders.add(account, 1002, 103, Json.obj("items", Json.arr(
				Json.obj("name", "Lasagne", "count", 1, "price", 890, "options", Json.arr()),
				Json.obj("name", "Tiramisu", "count", 2, "price", 450, "options", Json.arr()))), sent, sent + 45 * 60, null);
		Profile.get().reload((code, message) -> { });
		waitUntil(() -> Profile.get().getRatingList().size() == 1);
		return o;
	}

	/** The list of My orders once it shows the title row and the order. */
	private static ListView rows(StartActivity start) {
		ListView list = (ListView) start.findViewById(R.id.ratings_listview);
		waitUntil(() -> list.getChildCount() == 2);
		return list;
	}

	@Test
	public void myOrdersListTheAccountsOrdersAndTheEditorShowsOne() {
		ordered(120);
		StartActivity start = myOrders();
		ListView list = rows(start);
		assertEquals(List.of("Deine letzten Bestellungen", "Flying Pizza Berlin-Friedrichshain"), texts(list).subList(0, 2));
		assertEquals("Lasagne, 2× Tiramisu", texts(list).get(3));
		assertEquals(R.drawable.order_not_rated, drawableId(list.getChildAt(1).findViewById(R.id.rating_row_iv_stars)));
		list.getChildAt(1).performClick();
		settle();
		assertTrue(texts(start).toString(), texts(start).containsAll(List.of("Lasagne", "2× Tiramisu", "Summe: 17,90\u00a0€", "Speichern")));
	}

	@Test
	public void aRatedOrderIsKeptForTheOrderAndTheShopAndShowsRated() {
		Orders.Order o = ordered(120);
		StubData data = StubServer.running().data;
		int before = data.ratingsOf(data.shops.get(1002)).size();
		ListView shopRatings = (ListView) ShopInfoTest.shopInfo("10243", 1).findViewById(R.id.shopinfo_ratings_list);
		assertEquals(List.of("fhain_hungry", "Bestellung vom 21.04.2025, 19:00 Uhr", "„Schnell und freundlich.“"), texts(shopRatings));
		StartActivity start = myOrders();
		rows(start).getChildAt(1).performClick();
		settle();
		((RatingBar) start.findViewById(R.id.rating_edit_stars)).setRating(4);
		((EditText) start.findViewById(R.id.rating_edit_comment)).setText("Schnell und heiß");
		start.findViewById(R.id.rating_edit_submit).performClick();
		waitUntil(() -> data.ratingsOf(data.shops.get(1002)).size() == before + 1);
		Obj kept = data.ratingsOf(data.shops.get(1002)).get(0);
		assertEquals(List.of(o.did, 8, "Schnell und heiß"), List.of(kept.str("order"), kept.integer("rating"), kept.str("comment")));
		waitUntil(() -> Profile.get().getRatingList().get(0).getState() == Rating.State.ACTIVE);

		// back on the list, it shows it rated, also after its list request (not answered from the memory cache) and a second visit
		start.onBackPressed();
		settle();
		rows(start).getChildAt(1).performClick();
		settle();
		start.onBackPressed();
		settle();
		assertEquals(R.drawable.order_rated, drawableId(rows(start).getChildAt(1).findViewById(R.id.rating_row_iv_stars)));
		// the shop's ratings, opened again, show it (details/store not answered from the memory cache)
		shopRatings = (ListView) ShopInfoTest.shopInfo("10243", 1).findViewById(R.id.shopinfo_ratings_list);
		assertTrue(texts(shopRatings).toString(), texts(shopRatings).contains("„Schnell und heiß“"));
	}

	@Test
	public void aTrackedOrdersEditorShowsItsDeliveryStateAndOpensTheTracking() {
		Orders.Order o = ordered(0);
		StartActivity start = myOrders();
		ListView list = rows(start);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.rating_row_iv_tracking).getVisibility());
		list.getChildAt(1).performClick();
		settle();
		assertEquals(R.drawable.progress_01, drawableId(start.findViewById(R.id.rating_edit_tracking_status))); // received
		while (shadowOf(start).getNextStartedActivity() != null) ;
		start.findViewById(R.id.rating_edit_tracking_button).performClick();
		Intent tracking = shadowOf(start).getNextStartedActivity();
		assertEquals(DeliveryTrackingActivity.class.getName(), tracking.getComponent().getClassName());
		assertEquals(o.sdid(), tracking.getStringExtra("sdid"));
	}

	@Test
	public void anOrderSentMoreThanThirtyDaysAgoCanNoLongerBeRated() {
		ordered(31 * 24 * 60);
		StartActivity start = myOrders();
		ListView list = rows(start);
		assertEquals(R.drawable.order_no_rating, drawableId(list.getChildAt(1).findViewById(R.id.rating_row_iv_stars)));
		list.getChildAt(1).performClick();
		settle();
		assertTrue(texts(start).toString(), texts(start).contains(start.getString(R.string.rating_tooOld)));
	}

	/** Ends the editor's state poll of a tracked order. */
	@After
	public void endPoll() {
		((Timer) ReflectionHelpers.getStaticField(RatingEditFragment.class, "timer")).cancel();
	}

	@Test
	public void loggedOutMyOrdersOffersTheLogin() {
		CartScreens.loggedIn("lutz");
		StartActivity start = myOrders();
		Profile.get().logout(); // the session ends while the orders show
		settle();
		start.findViewById(R.id.login_button).performClick();
		assertEquals(LoginRegisterActivity.class.getName(), shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
