/*
 * Drives the cart screen of shop 1001 and the voucher screen through the real activities in
 * Robolectric, with the CartScreens helpers doing the entering, adding and address picking. Each
 * test builds its state from the start. The first checks the lines and sums of a cart with no
 * login, the second a logged-in cart whose address, payment and tip change the summary. The third
 * starts the voucher screen on its own with a plain intent and redeems codes at the stub server.
 */
package de.alrivel.shop;

import static de.alrivel.shop.ShopTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.R;
import de.alrivel.android.activities.ShoppingCartActivity;
import de.alrivel.android.activities.VoucherSelectionActivity;
import de.alrivel.android.views.FocusableIcsSpinner;
import de.alrivel.entity.CartOptions;
import de.alrivel.entity.Shop;
import de.alrivel.entity.Voucher;
import de.alrivel.search.SearchProvider;

/** The cart screen of shop 1001 and its options, through the core. */
public class CartTest extends CartScreens {

	@Test
	public void theCartShowsItemsWithSubItemsTheOrderValuesTipAndTotal() throws Exception {
		// No login and no picked address here, so the summary below has no deal line and no
		// payment fee line.
		enterShop("10117"); // 1,50 € delivery below 25 €
		add("Pasta", "Lasagne");
		add("Getränke", "Mineralwasser 0,5 l"); // 0,25 € deposit
		// Both extra texts are tapped in order on the article's option screen before Done.
		add("Desserts & Snacks", "Knoblauchbrot", "Dips auf Wunsch", "Knoblauch");
		ShoppingCartActivity cart = openCart();
		// Each item lists its name and unit price, its option lines and action texts, and its line
		// sum; Knoblauchbrot adds the 0,80 € dip to its 2,90 € for 3,70 €.
		assertEquals(Arrays.asList("Lasagne", "8,90 €", "Entfernen", "8,90 €", "Mineralwasser 0,5 l", "1,90 €", "Entfernen", "1,90 €",
				"Knoblauchbrot", "2,90 €", "0,80 €", "+ Knoblauch", "Bearbeiten", "Entfernen", "3,70 €"), texts(cart, R.id.cartview_itemlist));
		// 8,90 + 1,90 + 3,70 = 14,50 €, then 14,50 + 1,50 delivery + 0,25 deposit + 0,00 tip =
		// 16,25 €.
		assertEquals(Arrays.asList("Zwischensumme", "14,50 €", "Lieferkosten", "1,50 €", "Pfand", "0,25 €", "Trinkgeld", "0,00 €", "Gesamt",
				"16,25 €"), texts(cart, R.id.cartview_summarylist));
		assertEquals("Jetzt bestellen (16,25 €)", shown(cart, R.id.cartview_orderbutton));
	}

	@Test
	public void addressPaymentAndTipGoToTheCoreAndComeBack() throws Exception {
		loggedIn("paula");
		enterShop("10117");
		add("Pasta", "Lasagne");
		add("Desserts & Snacks", "Tiramisu");
		ShoppingCartActivity cart = openCart();
		// All row texts in order, so a fourth payment method would fail this.
		assertEquals(Arrays.asList("Barzahlung", "EC-Karte", "EC-Kartenzahlung"), texts(cart, R.id.cartview_paymentoption_optionlist)); // no PayPal
		assertEquals(View.GONE, cart.findViewById(R.id.cartview_voucher).getVisibility()); // no method 501 in this app

		pickAddress(cart); // the account's address: the shop's deal of 10 %
		payment(cart, "EC-Kartenzahlung").performClick();
		// The fee line appears only once the cart has taken the new payment method, so the test
		// waits before reading the radio image.
		waitUntil(() -> texts(cart, R.id.cartview_summarylist).contains("Zahlungsgebühr"));
		ImageView radio = (ImageView) payment(cart, "EC-Kartenzahlung").findViewById(R.id.payment_row_radiobutton);
		// The checked row is told by the drawable resource that its radio image was created from.
		assertEquals(R.drawable.radio_button_on, shadowOf(radio.getDrawable()).getCreatedFromResId());
		((FocusableIcsSpinner) cart.findViewById(R.id.cartview_tip)).setSelection(2);
		// Spinner position 2 is the tip shown as 1,00 €; waiting for that text lets the summary be
		// recomputed first.
		waitUntil(() -> texts(cart, R.id.cartview_summarylist).contains("1,00 €"));
		// 12,80 + 1,50 + 0,30 − 1,28 + 1,00 = 14,32 €; the 1,28 € deal is 10 % of the 12,80 €
		// subtotal alone, not of delivery or fee.
		assertEquals(Arrays.asList("Zwischensumme", "12,80 €", "Lieferkosten", "1,50 €", "Zahlungsgebühr", "0,30 €", "Exklusiv-Rabatt (10 %)",
				"-1,28 €", "Trinkgeld", "1,00 €", "Gesamt", "14,32 €"), texts(cart, R.id.cartview_summarylist));
		assertEquals("Jetzt bestellen (14,32 €)", shown(cart, R.id.cartview_orderbutton));
	}

	@Test
	public void theVoucherScreenListsRedeemsAndReturnsTheCheckedVouchers() throws Exception {
		loggedIn("vicky");
		// The first shop of the 10115 list, handed to the screen only as its shop extra.
		Shop pizza = ShopTest.await(SearchProvider.getInstance().getStoreListByDeliveryArea(ShopTest.area("10115"))).get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoucherSelectionActivity.class)
				.putExtra(VoucherSelectionActivity.EXTRA_SHOP, pizza).putExtra(VoucherSelectionActivity.EXTRA_CART_OPTIONS, new CartOptions(new JSONObject()));
		VoucherSelectionActivity screen = Robolectric.buildActivity(VoucherSelectionActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.voucher_selectionList);
		// The list is read only after the loading view is gone; a new account starts with no
		// vouchers.
		waitUntil(() -> screen.findViewById(R.id.voucher_selectionListLoading).getVisibility() == View.GONE);
		assertEquals(0, list.getCount());
		// A wrong code and a valid one with spaces and lower case; the answer texts show the code
		// upper-cased, and the returned WILLKOMMEN5 shows the valid one trimmed too.
		String[][] redeem = { { "falsch", "Der Gutschein-Code FALSCH ist ungültig." }, { " willkommen5 ", "Der Gutschein wurde erfolgreich aktiviert." } };
		for (String[] code : redeem) { // redeemed at the server through Profile.verifyVoucher
			((EditText) screen.findViewById(R.id.voucher_codeedittext)).setText(code[0]);
			screen.findViewById(R.id.voucher_redeembutton).performClick();
			// Waiting for the button to be enabled again lets the redeem answer come before the
			// latest dialog is read.
			waitUntil(() -> screen.findViewById(R.id.voucher_redeembutton).isEnabled());
			assertEquals(code[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// Only the activated voucher enters the list; the refused code adds nothing.
		waitUntil(() -> list.getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		// The row's first text view is empty, then come title, description and value.
		assertEquals(Arrays.asList("", "Willkommensgutschein", "5 € auf Ihre nächste Bestellung", "5,00 €"), texts(row, true));
		// Tapping the row checks it; back then finishes with RESULT_OK and the checked vouchers as
		// a parcelable list.
		list.performItemClick(row, 0, 0);
		screen.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		List<Voucher> chosen = shadowOf(screen).getResultIntent().getParcelableArrayListExtra(VoucherSelectionActivity.EXTRA_VOUCHER_LIST);
		assertEquals("WILLKOMMEN5", chosen.get(0).getCode());
	}
}
