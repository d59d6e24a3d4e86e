/*
 * Opens the shop screen of shop 1001 as the app does: ShopActivity.enterShop is called from a
 * plain host activity, and the real activity is built from the intent the host started for a
 * result. The static helpers are shared with CartScreens and the cart tests: await turns an
 * asynchronous provider into its data, area and text find an area or a view, row and click tap
 * list rows as a list item click would, and shown reads a text view. Everything asynchronous is
 * waited for with waitUntil, and settle stands in for the frames that move drawers.
 */
package de.alrivel.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.activities.ShopListImageViewActivity;
import de.alrivel.android.activities.ShopSelectedActivity;
import de.alrivel.android.activities.VariantChooserActivity;
import de.alrivel.android.utils.DeviceInformation;
import de.alrivel.android.utils.IAsynchronousDataProvider;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Recommendation;
import de.alrivel.entity.Shop;
import de.alrivel.search.SearchProvider;

/** The shop screen from ShopActivity.enterShop, with shop 1001 from the store list of 10115. */
public class ShopTest extends AppTest {

	/**
	 * Controller of the screen entered last, kept so a test can recreate the activity.
	 */
	private ActivityController<ShopActivity> controller;
	/** The chain the app runs for once the store list has come (FlyingPizzaApplication's by default). */
	private String chain;

	/**
	 * Registers a callback that sets a flag, waits on that flag, then reads the data; each call
	 * registers its own callback on the provider.
	 */
	public static <T> T await(IAsynchronousDataProvider<T> provider) throws Exception {
		AtomicBoolean available = new AtomicBoolean();
		provider.setOnDataBecomeAvailable(() -> available.set(true));
		waitUntil(available::get);
		return provider.getData();
	}

	static DeliveryArea area(String zip) throws Exception {
		// Among the areas returned for the zip, only the one whose identifier equals it exactly
		// counts; without one the test fails.
		for (DeliveryArea a : await(SearchProvider.getInstance().getDeliveryAreasByZipCode(zip))) {
			if (a.getAreaIdentifier().equals(zip)) return a;
		}
		throw new AssertionError("no area " + zip);
	}

	/** Enters shop 1001 from the store list of the area with the zip code (that of 10115 and no area for null). */
	private ShopActivity enter(String zip, Recommendation recommendation) throws Exception {
		// With a null zip the store list of 10115 still supplies the shop, but no area is passed
		// on, so the screen has to ask for one.
		DeliveryArea area = area(zip != null ? zip : "10115");
		Shop shop = null;
		// The last shop with id 1001 is taken; with none, null is passed on.
		for (Shop s : await(SearchProvider.getInstance().getStoreListByDeliveryArea(area))) {
			if (s.getStoreId() == 1001) shop = s;
		}
		// The property is set only for a chosen chain, and before the screen is built.
		if (chain != null) System.setProperty("schain", chain);
		Activity host = Robolectric.setupActivity(Activity.class);
		ShopActivity.enterShop(host, zip != null ? area : null, shop, null, recommendation);
		// enterShop only starts the shop for a result from the host; that started intent is built
		// into the real activity and its controller kept.
		controller = Robolectric.buildActivity(ShopActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup();
		return controller.get();
	}

	static void waitForMenu(Activity activity) {
		// Once the loading label's parent is gone, the menu has been loaded.
		waitUntil(() -> ((View) activity.findViewById(R.id.loading_label).getParent()).getVisibility() == View.GONE);
	}

	static TextView text(View root, String text) {
		// Depth first, the first view whose whole text equals the given one; a partial match such
		// as + Knoblauch for Knoblauch is not found, and null comes back when nothing matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = text(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The list row showing the text, waiting for it to appear. */
	static View row(Activity activity, String name) {
		View root = activity.getWindow().getDecorView();
		// The text may come later from a loader, so it is waited for, then searched again to get
		// the view itself.
		waitUntil(() -> text(root, name) != null);
		View row = text(root, name);
		while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
		// The returned view is a direct child of a ListView, as click needs.
		return row;
	}

	static void click(View row) {
		ListView list = (ListView) row.getParent();
		// Position and item id are taken from the list, so the click reaches the list's item
		// listener as a real tap would.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Robolectric draws no frames: runs the drawer's slide as frames would. */
	private static void settle(DrawerLayout drawer) {
		// 40 steps of 20 ms move the main looper 800 ms ahead; computeScroll after each step lets
		// the drawer's scroller advance as a drawn frame would.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
	}

	static String shown(Activity activity, int id) {
		// The view must be a TextView, or the cast fails.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void enteringLoadsTheShopsMenuColoursLogoAndInfo() throws Exception {
		// Entered with 10117, so the terms shown are those of that area.
		ShopActivity activity = enter("10117", null);
		waitForMenu(activity);
		View margherita = row(activity, "Pizza Margherita");
		ListView menu = (ListView) margherita.getParent();
		// the section header above it (Robolectric, not in touch mode, starts the list at its first selectable row)
		View section = menu.getAdapter().getView(menu.getPositionForView(margherita) - 1, null, menu);
		// The header's background colour is set on the parent of its name view.
		assertEquals(0xFFC8102E, ((ColorDrawable) ((View) section.findViewById(R.id.common_sectionHeader_name).getParent()).getBackground()).getColor());
		Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
		assertEquals(0xFFFFFFFF, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor()); // the shop's white
		assertEquals("ab 6,50 €", ((TextView) margherita.findViewById(R.id.shopitem_listView_row_price)).getText().toString());
		assertEquals(0xFFDDDDDD, ((ColorDrawable) menu.getDivider()).getColor()); // the shop's separator
		assertEquals(1, menu.getDividerHeight());
		assertEquals("Flying Pizza Berlin-Mitte", shown(activity, R.id.shop_info_name));
		assertEquals("12,00 €", shown(activity, R.id.shop_cartinfocontainer_minordervalue)); // the terms of area 10117
		ImageView logo = (ImageView) activity.findViewById(R.id.shop_info_logo);
		// The logo loads asynchronously; a drawable on the view marks it as done.
		waitUntil(() -> logo.getDrawable() != null);
	}

	@Test
	public void aShopHandedOnInAParcelKeepsTheServersClock() throws Exception {
		Shop shop = await(SearchProvider.getInstance().getStoreListByDeliveryArea(area("10115"))).get(0);
		// Offset between device and server clock, read before the pause.
		int offset = DeviceInformation.getInstance().getTimeCalibrationOffset();
		// The three-second pause is larger than the tolerance of 1 in both asserts, so a time that
		// moved on with the clock while the shop sat in the parcel would fail them.
		Thread.sleep(3000);
		Parcel parcel = Parcel.obtain();
		shop.writeToParcel(parcel, 0);
		// Rewinds the parcel so the creator reads from its start.
		parcel.setDataPosition(0);
		Shop handedOn = Shop.CREATOR.createFromParcel(parcel);
		assertEquals(shop.getSecondsSinceMidnight(), handedOn.getSecondsSinceMidnight(), 1);
		// Reading the parcel must also leave the app-wide calibration offset as it was.
		assertEquals(offset, DeviceInformation.getInstance().getTimeCalibrationOffset(), 1);
	}

	@Test
	public void aTapAfterLeavingDoesNotHoldUpTheNextShop() throws Exception {
		ShopActivity activity = enter("10115", null);
		waitForMenu(activity);
		View drinks = row(activity, "Getränke");
		activity.onBackPressed(); // the cart is empty: the core ends at once
		click(drinks); // a tap arriving while the shop closes asks the ended core for the group
		// The next shop must still load its menu, so the late tap holds nothing up.
		waitForMenu(enter("10115", null));
	}

	@Test
	public void withoutAreaTheChosenAreaGoesOnAndBackLeaves() throws Exception {
		ShopActivity activity = enter(null, null);
		// Without an area the screen starts ShopSelectedActivity for a result.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ShopSelectedActivity.class.getName(), choose.getComponent().getClassName());
		ShopSelectedActivity selector = Robolectric.buildActivity(ShopSelectedActivity.class, choose).setup().get();
		ListView list = (ListView) selector.findViewById(R.id.deliverySelector_list);
		// The first list row is a city header, here Berlin.
		assertEquals("Berlin", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.deliverySelector_header_city)).getText().toString());
		// Choosing 10435 and handing the selector's result back makes the shop load for that area,
		// whose minimum order is 15,00 €.
		click(row(selector, "10435"));
		shadowOf(activity).receiveResult(choose, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		waitForMenu(activity);
		waitUntil(() -> shown(activity, R.id.shop_cartinfocontainer_minordervalue).equals("15,00 €"));

		ShopActivity other = enter(null, null);
		waitUntil(() -> shadowOf(other).peekNextStartedActivityForResult() != null);
		choose = shadowOf(other).getNextStartedActivityForResult().intent;
		selector = Robolectric.buildActivity(ShopSelectedActivity.class, choose).setup().get();
		// Backing out of the selector without a choice makes the shop finish too.
		selector.onBackPressed();
		shadowOf(other).receiveResult(choose, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		assertTrue(other.isFinishing());
	}

	@Test
	public void browsingGroupsPagesAndArticlesComesBackToTheLastPage() throws Exception {
		chain = "joeys"; // the chain whose lists show the small print
		ShopActivity activity = enter("10115", null);
		waitForMenu(activity);
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.shop_drawer);
		View navigation = activity.findViewById(R.id.shop_groupnavigation);
		// The group navigation drawer opens by itself after loading; settle lets it reach the open
		// state.
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(navigation));
		ListView pizza = (ListView) row(activity, "Pizza Margherita").getParent();
		// Position 1 holds a banner whose background comes in later.
		View banner = ((ViewGroup) pizza.getAdapter().getView(1, null, pizza)).getChildAt(0);
		waitUntil(() -> banner.getBackground() != null);
		// The second-to-last row holds the small print.
		TextView smallPrint = (TextView) ((ViewGroup) pizza.getAdapter().getView(pizza.getCount() - 2, null, pizza)).getChildAt(0);
		assertTrue(smallPrint.getText().toString().startsWith("1 = mit Farbstoff"));

		// Choosing a group closes the drawer and shows its subgroups as pages, here two, each with
		// a title in the indicator.
		click(row(activity, "Getränke"));
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(navigation));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.shop_groupdetail_pager);
		waitUntil(() -> pager.getAdapter().getCount() == 2);
		// The indicator's Bier tab is tapped to switch pages.
		text(activity.findViewById(R.id.shop_groupdetail_indicator), "Bier").performClick();
		View weizen = row(activity, "Weizen 0,5 l");
		assertEquals("5,4 % vol.", ((TextView) weizen.findViewById(R.id.shopitem_listView_row_description)).getText().toString());
		assertEquals("2,80 €", ((TextView) weizen.findViewById(R.id.shopitem_listView_row_price)).getText().toString());
		// The home button opens the drawer again.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(navigation));

		// After recreating the activity, the pager must come back on the Bier page.
		controller.recreate();
		ViewPager again = (ViewPager) controller.get().findViewById(R.id.shop_groupdetail_pager);
		waitUntil(() -> again.getAdapter() != null && "Bier".equals(again.getAdapter().getPageTitle(again.getCurrentItem())));
	}

	@Test
	public void shopInfoDrawerShowsAddressHoursPaymentMinimumAndDeliveryCost() throws Exception {
		ShopActivity activity = enter("10117", null); // not the shop's first area: the info states the terms of 10117
		waitForMenu(activity);
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.shop_drawer);
		// The info menu item opens the info drawer and leaves the navigation drawer closed.
		shadowOf(activity).clickMenuItem(R.id.menu_item_shopinfo);
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.shop_shopinfo)));
		assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.shop_groupnavigation)));
		// The shop's address lies in 10115, while the minimum and delivery cost below are those of
		// 10117.
		assertEquals("Invalidenstraße 112\n10115 Berlin", shown(activity, R.id.shop_info_address));
		assertEquals("00:00-24:00", shown(activity, R.id.shop_info_hours));
		assertEquals("Barzahlung\nEC-Karte\nEC-Kartenzahlung", shown(activity, R.id.shop_info_payment));
		assertEquals("12,00 €", shown(activity, R.id.shop_info_minorder));
		assertEquals("1,50 €\nLieferzeit ca. 30-45 Minuten", shown(activity, R.id.shop_info_deliverycost));
	}

	@Test
	public void longPressOnAnArticleZoomsItsPicture() throws Exception {
		ShopActivity activity = enter("10115", null);
		waitForMenu(activity);
		View row = row(activity, "Pizza Margherita");
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// The long-press listener must report the press as handled and start the zoom screen with
		// the article's picture hash.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position)));
		Intent zoom = shadowOf(activity).getNextStartedActivity();
		assertEquals("img_margherita", zoom.getStringExtra(ShopListImageViewActivity.INTENT_EXTRA_HASH));
		// The zoom screen built from that intent loads the picture asynchronously.
		ImageView image = (ImageView) Robolectric.buildActivity(ShopListImageViewActivity.class, zoom).setup().get()
				.findViewById(R.id.shopitem_listView_row_zoom_image);
		waitUntil(() -> image.getDrawable() != null);
	}

	@Test
	public void cartBarFollowsTheCartAndLeavingWithAFilledCartAsks() throws Exception {
		ShopActivity activity = enter("10115", null);
		waitForMenu(activity);
		click(row(activity, "Desserts & Snacks"));
		click(row(activity, "Tiramisu"));
		// The cart bar follows the cart, so count and sum are waited for.
		waitUntil(() -> shown(activity, R.id.shop_cartinfocontainer_articlecount).equals("1 Artikel"));
		assertEquals("3,90 €", shown(activity, R.id.shop_cartinfocontainer_articlesum));

		// With an article in the cart, back asks first instead of finishing.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_exit_shop), shadowOf(dialog).getMessage().toString());
		// Confirming leaves the shop with RESULT_OK.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void aRecommendationEnteredWithTheShopOffersItsArticle() throws Exception {
		Recommendation recommendation = null;
		// The recommendation with cid 104 from the store list of 10115; with none, null is passed
		// on.
		for (Recommendation r : await(SearchProvider.getInstance().getStoreListByDeliveryArea(area("10115"))).getRecommendations()) {
			if (r.getCid() == 104) recommendation = r;
		}
		ShopActivity activity = enter("10115", recommendation);
		waitForMenu(activity);
		// Entering with a recommendation offers its article in a dialog once the menu is there.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unser Klassiker: Pizza Flying Special", shadowOf(dialog).getTitle().toString());
		// Accepting starts VariantChooserActivity for a result, with the article in a string extra
		// that names it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(VariantChooserActivity.class.getName(), chooser.getComponent().getClassName());
		assertTrue(chooser.getStringExtra("de.alrivel.android.activities.VariantChooserActivity.ShopItem").contains("Pizza Flying Special"));
	}
}
