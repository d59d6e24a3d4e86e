package de.alrivel.shop;

import static de.alrivel.shop.ShopTest.click;
import static de.alrivel.shop.ShopTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.AddressActivity;
import de.alrivel.android.activities.MealOptionSelectorActivity;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.activities.ShoppingCartActivity;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Shop;
import de.alrivel.search.SearchProvider;
import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json;

/** Helpers of the cart and order tests: shop 1001 entered in an area, articles added and an address picked through the screens. */
public abstract class CartScreens extends AppTest {

	ShopActivity shop;
	/** The intent of the screen started last through {@link #next}, for its result. */
	Intent started;

	/** A new account with one address (Friedrichstraße 100, 10117 Berlin, area 102 of shop 1001), logged in. */
	public static Account loggedIn(String prefix) {
		Account account = newAccount(prefix, "geheim1");
		account.addresses.add(Json.obj("address_id", 1, "sex", 2, "firstname", "Olga", "lastname", "Ost", "company", "", "department", "",
				"street", "Friedrichstraße", "street_no", "100", "zipcode", "10117", "city", "Berlin", "phone_area_code", "030",
				"phone_local_number", "1234567", "details", "", "delivery_area_id", 102));
		login(account);
		return account;
	}

	/** The account of {@link #cart}. */
	Account account;

	/** A logged-in account's cart with Lasagne and Tiramisu (12,80 €) and its address picked. */
	ShoppingCartActivity cart(String user) throws Exception {
		account = loggedIn(user);
		enterShop("10117");
		add("Pasta", "Lasagne");
		add("Desserts & Snacks", "Tiramisu");
		ShoppingCartActivity cart = openCart();
		pickAddress(cart);
		return cart;
	}

	/** Enters shop 1001 in the area of the zip code. */
	void enterShop(String zip) throws Exception {
		DeliveryArea area = ShopTest.area(zip);
		Shop pizza = null;
		for (Shop s : ShopTest.await(SearchProvider.getInstance().getStoreListByDeliveryArea(area))) {
			if (s.getStoreId() == 1001) pizza = s;
		}
		Activity host = Robolectric.setupActivity(Activity.class);
		ShopActivity.enterShop(host, area, pizza, null, null);
		shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
		ShopTest.waitForMenu(shop);
	}

	/** The screen that the activity starts next for a result, built and shown. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		started = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Waits until the screen started last has finished and hands its result to the activity that started it. */
	void back(Activity from, Activity screen) {
		waitUntil(screen::isFinishing);
		shadowOf(from).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Adds the article from its group; on its option screen the rows with the texts are tapped, then Done. */
	void add(String group, String article, String... taps) {
		int before = CoreAdapter.getInstance().getCoreCart() == null ? 0 : CoreAdapter.getInstance().getCoreCart().getItemCount();
		click(row(shop, group));
		click(row(shop, article));
		if (taps.length > 0) {
			MealOptionSelectorActivity options = next(shop, MealOptionSelectorActivity.class);
			View list = options.findViewById(R.id.mealoptionselector_linearLayout);
			for (String text : taps) {
				waitUntil(() -> ShopTest.text(list, text) != null);
				View v = ShopTest.text(list, text);
				while (!v.hasOnClickListeners()) v = (View) v.getParent();
				v.performClick();
			}
			options.findViewById(R.id.mealoptionselector_bottom_doneButton).performClick();
			options.findViewById(R.id.mealoptionselector_bottom_doneButton).performClick();
			back(shop, options);
		}
		waitUntil(() -> CoreAdapter.getInstance().getCoreCart() != null && CoreAdapter.getInstance().getCoreCart().getItemCount() == before + 1);
	}

	/** The cart screen from the shop's cart bar. */
	ShoppingCartActivity openCart() {
		shop.findViewById(R.id.shop_cartinfocontainer).performClick();
		return next(shop, ShoppingCartActivity.class);
	}

	/** Picks the account's first address in the address screen that the cart's address row opens. */
	void pickAddress(ShoppingCartActivity cart) {
		cart.findViewById(R.id.cartview_address_row).performClick();
		AddressActivity picker = next(cart, AddressActivity.class);
		assertEquals(Intent.ACTION_PICK, started.getAction());
		ListView list = (ListView) picker.findViewById(R.id.addressList);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		picker.findViewById(R.id.button_continue).performClick();
		back(cart, picker);
		waitUntil(() -> ShopTest.shown(cart, R.id.cartview_address_text).startsWith("Frau Olga Ost"));
	}

	/** The payment row with the label. */
	static View payment(ShoppingCartActivity cart, String label) {
		ViewGroup list = (ViewGroup) cart.findViewById(R.id.cartview_paymentoption_optionlist);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(label)) return list.getChildAt(i);
		}
		throw new AssertionError(label);
	}

	/** Taps the order button and answers the question with yes. */
	static void order(ShoppingCartActivity cart) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		cart.findViewById(R.id.cartview_orderbutton).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(cart.getString(R.string.confirm_send_order), shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The texts shown below the view with the id (visible views only), depth first, empty texts too. */
	static List<String> texts(Activity screen, int id) {
		return texts(screen.findViewById(id), true);
	}
}
