/*
 * Sends orders from a prepared cart (CartScreens.cart: logged-in account, Lasagne and Tiramisu,
 * address picked) to the stub server and checks both the order status overlay on the cart screen
 * and what the server kept. The private helpers find the overlay as the grandparent of its close
 * button, wait for a status title and read the server's last order. Two tests change shop 1001's
 * data in the stub server and put it back in a finally block, so the retry or the checks after it
 * see the usual delivery areas and hours. The survey test starts its screen alone with an intent.
 */
package de.alrivel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.R;
import de.alrivel.android.activities.DeliveryTrackingActivity;
import de.alrivel.android.activities.ShoppingCartActivity;
import de.alrivel.android.activities.SurveyActivity;
import de.alrivel.android.activities.WebViewInterceptActivity;
import de.alrivel.android.views.FocusableIcsSpinner;
import de.alrivel.android.views.OrderStatusView;
import de.alrivel.stubs.server.Json;
import de.alrivel.stubs.server.Json.Obj;
import de.alrivel.stubs.server.Orders;
import de.alrivel.stubs.server.StubServer;
import de.alrivel.stubs.webview.ShadowRhinoWebView;

/** Sending the order from the cart of shop 1001 (area 10117) through the core to the server, and what follows. */
public class OrderTest extends CartScreens {

	private static OrderStatusView overlay(ShoppingCartActivity cart) {
		// Relies on the close button sitting two levels below the OrderStatusView; call it only
		// while the overlay is shown, since after closing the button is no longer found.
		return (OrderStatusView) cart.findViewById(R.id.orderstatus_close).getParent().getParent();
	}

	/** Waits until the order status shows the title, and returns what it shows. */
	private static List<String> status(ShoppingCartActivity cart, String title) {
		// The title is searched in the whole cart container, then only the overlay's visible texts
		// are returned, depth first.
		waitUntil(() -> texts(cart, R.id.cartview_container).contains(title));
		return texts(overlay(cart), true);
	}

	private static Orders.Order lastOrder() {
		// The stub server's orders in arrival order, so the last is the one just sent; with no
		// order kept, get fails.
		List<Orders.Order> all = StubServer.running().orders.all();
		return all.get(all.size() - 1);
	}

	@Test
	public void theOrderIsSentWithItsNoteAndTipKeptAndTrackedAndClosingShowsNoSurveyOrRating() throws Exception {
		ShoppingCartActivity cart = cart("olga");
		((FocusableIcsSpinner) cart.findViewById(R.id.cartview_tip)).setSelection(2);
		// The 1,00 € tip must be in the summary before the order goes out, or the sent total would
		// lack it.
		waitUntil(() -> texts(cart, R.id.cartview_summarylist).contains("1,00 €"));
		((EditText) cart.findViewById(R.id.cartview_orderdetails_text)).setText("Bitte zweimal klingeln");
		// order taps the button and confirms the question; the overlay then shows thanks, the
		// shop's name and the tracking offer.
		order(cart);
		assertEquals(Arrays.asList("Vielen Dank für Ihre Bestellung!", "Flying Pizza Berlin-Mitte hat Ihre Bestellung erhalten.",
				"Verfolge Deine Lieferung live auf der Karte.", "LiveTracking", "Schließen"), status(cart, "Vielen Dank für Ihre Bestellung!"));
		Orders.Order kept = StubServer.running().orders.of(account).get(0);
		assertEquals(Orders.RECEIVED, kept.state());
		// In cents: 1280 subtotal + 150 delivery − 128 (10 % of 1280) + 100 tip = 1402; no payment
		// fee is part of it.
		assertEquals(1280 + 150 - 128 + 100, kept.data.integer("total")); // delivery to 10117, the deal of 10 % for the account, the tip
		assertEquals(Arrays.asList("Friedrichstraße", "Bitte zweimal klingeln"), Arrays.asList(kept.data.obj("address").str("street"), kept.data.str("note")));
		assertEquals(Arrays.asList("Lasagne", "Tiramisu"), kept.data.arr("items").objs().stream().map(o -> o.str("name")).collect(Collectors.toList()));
		// After a successful order the cart is emptied, the summary reset and the note cleared,
		// while the overlay stays on top.
		assertEquals(Arrays.asList("Keine Artikel im Warenkorb"), texts(cart, R.id.cartview_itemlist));
		assertEquals(Arrays.asList("Trinkgeld", "0,00 €", "Gesamt", "0,00 €"), texts(cart, R.id.cartview_summarylist)); // the next order's own
		assertEquals("", ((EditText) cart.findViewById(R.id.cartview_orderdetails_text)).getText().toString());

		while (shadowOf(cart).getNextStartedActivity() != null) ; // the address screen
		// The tracking button starts the tracking screen with the kept order's sdid as a string
		// extra.
		cart.findViewById(R.id.orderstatus_tracking_button).performClick();
		Intent tracking = shadowOf(cart).getNextStartedActivity();
		assertEquals(DeliveryTrackingActivity.class.getName(), tracking.getComponent().getClassName());
		assertEquals(kept.sdid(), tracking.getStringExtra("sdid"));

		// The latest dialog before closing, to prove that closing opens no new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		cart.findViewById(R.id.orderstatus_close).performClick(); // this app: no survey (schain) and no rating dialog
		assertNull(shadowOf(cart).getNextStartedActivity());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// Closing removes the overlay from the cart screen.
		assertNull(cart.findViewById(R.id.orderstatus_close));
	}

	@Test
	public void anOrderTheServerRefusesShowsItsError() throws Exception {
		ShoppingCartActivity cart = cart("fritz");
		// Shop 1001's data in the running stub server, changed in place.
		Obj data = StubServer.running().data.shops.get(1001);
		// A copy is kept first, because removeIf changes that very list.
		Object delivery = Json.copy(data.get("delivery"));
		data.arr("delivery").removeIf(d -> ((Obj) d).integer("area") == 102); // the shop no longer delivers to 10117
		try {
			order(cart);
			assertEquals(Arrays.asList("Bestellung fehlgeschlagen", "Die Adresse 10117 Berlin liegt nicht im Liefergebiet von Flying Pizza Berlin-Mitte.",
					"Schließen"), status(cart, "Bestellung fehlgeschlagen"));
		} finally {
			// Restored even when an assertion fails, and before the retry below, which needs area
			// 102 again.
			data.put("delivery", delivery);
		}
		// The overlay keeps its FAILED state after the server's refusal.
		assertEquals(OrderStatusView.State.FAILED, overlay(cart).getState());
		cart.findViewById(R.id.orderstatus_close).performClick();
		// Closing the failed overlay leaves the same cart ready to be sent, and now it succeeds.
		order(cart); // the order can be sent again
		status(cart, "Vielen Dank für Ihre Bestellung!");
	}

	@Test
	public void aPaymentPageIsCompletedInTheWebViewAndTheCheckoutGoesOn() throws Exception {
		ShoppingCartActivity cart = cart("petra");
		payment(cart, "EC-Kartenzahlung").performClick(); // paid on a payment page first
		// Waits for the fee line so the order goes out with the new payment method.
		waitUntil(() -> texts(cart, R.id.cartview_summarylist).contains("Zahlungsgebühr"));
		order(cart);
		// Sending starts the payment page in a WebViewInterceptActivity for a result; meanwhile
		// the overlay asks to finish the payment and stays in TRY, and the server holds the order
		// in PAYMENT.
		WebViewInterceptActivity payment = next(cart, WebViewInterceptActivity.class);
		assertEquals(Arrays.asList("Zahlung", "Bitte schließen Sie die Zahlung ab."), texts(overlay(cart), true));
		assertEquals(OrderStatusView.State.TRY, overlay(cart).getState());
		assertEquals(Orders.PAYMENT, lastOrder().state());
		ShadowRhinoWebView page = Shadow.extract(payment.findViewById(R.id.webview));
		// The page comes through the Rhino web view shadow; the screen must still be open before
		// the form is sent.
		waitUntil(() -> page.getPageHtml().contains("Jetzt bezahlen"));
		assertFalse(payment.isFinishing());
		// Submitting the page's form with no fields finishes the screen; back hands its RESULT_OK
		// to the cart, which then reaches the received state.
		page.submitForm(Map.of());
		back(cart, payment);
		assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
		status(cart, "Vielen Dank für Ihre Bestellung!");
		assertEquals(Orders.RECEIVED, lastOrder().state());
		// In cents: 1280 + 150 delivery + 30 payment fee − 128 deal = 1332, with no tip this time.
		assertEquals(1280 + 150 + 30 - 128, lastOrder().data.integer("total"));
	}

	@Test
	public void aShopThatClosedMeanwhileTakesThePreorderTheUserAccepts() throws Exception {
		ShoppingCartActivity cart = cart("vera");
		Obj data = StubServer.running().data.shops.get(1001);
		Object hours = data.get("hours");
		// Seconds and nanos are zeroed, so the opening lies up to 59 seconds before two hours from
		// now.
		LocalTime opens = LocalTime.now().plusHours(2).withSecond(0).withNano(0);
		// Hours as from-to, e.g. 14:35-17:35 when it is now 12:35:40.
		data.put("hours", opens + "-" + opens.plusHours(3)); // closed now, opening in two hours
		try {
			order(cart);
			// The wait checks the positive button's text, since the earlier order question stays
			// the latest dialog until the shop's preorder dialog comes.
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
					&& "Vorbestellen".contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
			assertEquals("Flying Pizza Berlin-Mitte", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			// Accepting the preorder sends the order, which the overlay thanks for like any other.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			status(cart, "Vielen Dank für Ihre Bestellung!");
		} finally {
			// The old hours are put back whatever the outcome.
			data.put("hours", hours);
		}
		assertTrue(lastOrder().isPreorder());
		// The 60 covers the zeroed seconds: opening 14:35:00 with received 12:35:40 gives 7160
		// seconds, above 2 × 3600 − 60 = 7140.
		assertTrue(lastOrder().due >= lastOrder().received + 2 * 3600 - 60);
	}

	@Test
	public void theSurveyLoadsItsPageAndFinishesAfterItsSubmit() {
		// Survey 3 for order 700123, handed over as extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class).putExtra(SurveyActivity.SURVEY_ID, 3)
				.putExtra(SurveyActivity.ORDER_DID, "700123");
		SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
		WebView web = (WebView) survey.findViewById(R.id.survey_webview);
		ShadowRhinoWebView page = Shadow.extract(web);
		// The web view turns visible once the page is there, and by then the progress view is
		// hidden.
		waitUntil(() -> web.getVisibility() == View.VISIBLE && page.getPageHtml().contains("Wie zufrieden"));
		assertEquals(View.GONE, survey.findViewById(R.id.survey_progress).getVisibility());
		// Submitting five stars makes the screen finish, and the stub server records the answer
		// with all values as strings.
		page.submitForm(Map.of("stars", "5"));
		waitUntil(survey::isFinishing);
		Obj answer = StubServer.running().orderApi.surveys.get(StubServer.running().orderApi.surveys.size() - 1);
		assertEquals(Arrays.asList("3", "700123", "5"), Arrays.asList(answer.str("survey_id"), answer.str("order_did"), answer.str("stars")));
	}
}
