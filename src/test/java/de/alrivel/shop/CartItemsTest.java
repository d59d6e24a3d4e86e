/*
 * Tests putting articles into the cart through the shop screens and through the core directly. The
 * shop screen, enterShop, next, back and the started intent come from CartScreens, and row, click
 * and shown come from ShopTest. The static helpers search the view tree by text prefix: find
 * locates a text, tap climbs to its clickable row, option climbs to the row in the option list,
 * and chosen reads that row's icon. Cart totals are updated later, so checks poll the shop's count
 * and sum through waitForCart.
 */
package de.alrivel.shop;

import static de.alrivel.shop.ShopTest.click;
import static de.alrivel.shop.ShopTest.row;
import static de.alrivel.shop.ShopTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.R;
import de.alrivel.android.activities.MealOptionSelectorActivity;
import de.alrivel.android.activities.ShoppingCartActivity;
import de.alrivel.android.activities.VariantChooserActivity;
import de.alrivel.entity.Selection;
import de.alrivel.entity.SelectionItem;
import de.alrivel.entity.ShopItem;

/** Articles into the cart of shop 1001 (area 10115): variants, meal options, editing and removing. */
public class CartItemsTest extends CartScreens {

	private static TextView find(View root, String start) {
		// Depth-first and in order, the view itself comes before its children, so the first
		// matching TextView in tree order wins; null if none matches.
		if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) return (TextView) root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = find(((ViewGroup) root).getChildAt(i), start);
			if (found != null) return found;
		}
		return null;
	}

	/** The shown text starting with start, waiting for it to appear. */
	private static TextView find(Activity screen, String start) {
		// Searches the whole window, so texts in lists and dialog-free overlays are found once
		// they are attached.
		waitUntil(() -> find(screen.getWindow().getDecorView(), start) != null);
		return find(screen.getWindow().getDecorView(), start);
	}

	/** Taps the row that shows a text starting with start (on an option screen, in its list). */
	private static void tap(Activity screen, String start) {
		View list = screen.findViewById(R.id.mealoptionselector_linearLayout);
		// On an option screen only its list is searched, so a heading with the same prefix outside
		// the list is not tapped.
		View root = list != null ? list : screen.getWindow().getDecorView();
		waitUntil(() -> find(root, start) != null);
		View v = find(root, start);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	/** The row of the option screen's list that shows a text starting with start. */
	private static View option(Activity options, String start) {
		View list = options.findViewById(R.id.mealoptionselector_linearLayout);
		waitUntil(() -> find(list, start) != null);
		View v = find(list, start);
		while (v.getParent() != list) v = (View) v.getParent();
		return v;
	}

	/** Whether the option row shows its radio button or check box as chosen. */
	private static boolean chosen(Activity options, String option) {
		ImageView icon = (ImageView) option(options, option).findViewById(R.id.mealoptionselector_section_listView_row_radiobutton);
		int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
		// Counts a radio button or a ticked check box as chosen, so the same check works for
		// single-choice and multi-choice groups.
		return res == R.drawable.radio_button_on || res == R.drawable.checkbox_ticked;
	}

	private static void done(Activity options) {
		options.findViewById(R.id.mealoptionselector_bottom_doneButton).performClick();
	}

	private static String label(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void waitForCart(String count, String sum) {
		waitUntil(() -> shown(shop, R.id.shop_cartinfocontainer_articlecount).equals(count)
				&& shown(shop, R.id.shop_cartinfocontainer_articlesum).equals(sum));
	}

	@Test
	public void aVariantAndAnAlternativeAreChosenAndAdded() throws Exception {
		enterShop("10115");
		click(row(shop, "Pizza Margherita"));
		// Tapping a pizza with variants opens the variant chooser before anything reaches the
		// cart.
		VariantChooserActivity chooser = next(shop, VariantChooserActivity.class);
		tap(chooser, "36 cm");
		back(shop, chooser);
		MealOptionSelectorActivity options = next(shop, MealOptionSelectorActivity.class); // the size has extras to choose
		assertEquals("Pizza Margherita 9,90 €", shown(options, R.id.mealoptionselector_head_titleTextView));
		done(options);
		back(shop, options);
		// The article count and sum change only after the options screen is done.
		waitForCart("1 Artikel", "9,90 €");

		click(row(shop, "Getränke"));
		View cola = find(shop, "Cola 1,0 l");
		while (!(cola.getParent() instanceof ListView)) cola = (View) cola.getParent();
		click(cola);
		chooser = next(shop, VariantChooserActivity.class);
		tap(chooser, "Cola Zero");
		back(shop, chooser);
		// The sum goes from 9,90 € to 12,80 €, so the Cola Zero adds 2,90 €, and it is the second
		// cart item.
		waitForCart("2 Artikel", "12,80 €");
		assertEquals("Cola Zero 1,0 l", CoreAdapter.getInstance().getCoreCart().getItems().get(1).getName());
	}

	@Test
	public void mealOptionsGoThroughTheCoreAndDoneAddsTheChoice() throws Exception {
		enterShop("10115");
		click(row(shop, "Pasta"));
		click(row(shop, "Penne nach Wahl"));
		MealOptionSelectorActivity options = next(shop, MealOptionSelectorActivity.class);
		View done = options.findViewById(R.id.mealoptionselector_bottom_doneButton);
		find(options, "Bitte wählen Sie Ihre Sauce"); // the required group shows as a warning
		// Done stays disabled while the required sauce group is unanswered.
		assertFalse(done.isEnabled());
		tap(options, "Bitte wählen Sie Ihre Sauce");
		assertEquals("0,80 €", label(option(options, "Pesto"), R.id.mealoptionselector_section_listView_row_price));
		tap(options, "Pesto");
		waitUntil(() -> chosen(options, "Pesto"));
		tap(options, "Sahnesauce"); // one sauce only: it replaces the pesto
		waitUntil(() -> chosen(options, "Sahnesauce"));
		assertFalse(chosen(options, "Pesto"));
		done(options); // back to the overview
		assertEquals("Sauce auf Wunsch\nSahnesauce", find(options, "Sauce auf Wunsch").getText().toString());
		assertTrue(done.isEnabled());
		// With Sahnesauce the penne costs 8,00 €.
		assertEquals("Übernehmen (8,00 €)", ((TextView) done).getText().toString());

		tap(options, "Extras auf Wunsch");
		tap(options, "Extra Sauce");
		waitUntil(() -> chosen(options, "Extra Sauce"));
		option(options, "Extra Sauce").findViewById(R.id.amount_selector_plusButton).performClick();
		waitUntil(() -> label(option(options, "Extra Sauce"), R.id.amount_selector_amountTextView).equals("2"));
		// Two extra sauces raise the total from 8,00 € to 10,00 €, 1,00 € each, and the plus
		// button turns off at the limit of 2.
		assertFalse(option(options, "Extra Sauce").findViewById(R.id.amount_selector_plusButton).isEnabled()); // at most 2
		done(options);
		assertEquals("Übernehmen (10,00 €)", ((TextView) done).getText().toString());
		// The first done leaves the extras group; the second commits the article.
		done(options);
		back(shop, options);
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
		waitForCart("1 Artikel", "10,00 €");

		click(row(shop, "Salate"));
		click(row(shop, "Gemischter Salat"));
		MealOptionSelectorActivity salad = next(shop, MealOptionSelectorActivity.class);
		tap(salad, "Bitte wählen Sie ein Dressing");
		tap(salad, "French");
		waitUntil(() -> chosen(salad, "French"));
		salad.findViewById(R.id.mealoptionselector_bottom_cancelButton).performClick(); // in the group: back to the overview
		// The first cancel leaves the dressing group; the second leaves the screen without adding
		// the salad.
		salad.findViewById(R.id.mealoptionselector_bottom_cancelButton).performClick();
		back(shop, salad);
		click(row(shop, "Desserts & Snacks"));
		click(row(shop, "Tiramisu")); // the cancelled salad is no longer being edited
		// 10,00 € plus the Tiramisu gives 13,90 €, so the Tiramisu costs 3,90 € and the salad
		// added nothing.
		waitForCart("2 Artikel", "13,90 €");
	}

	/** The selections that the option screen was opened with, with the counts given per item (name, count, ...). */
	private Selection selection(int index, Object... counts) throws Exception {
		// index picks a group from the JSON list that the option screen was started with. counts
		// are name and Integer pairs applied to that group's items, and items not named keep their
		// starting count.
		Selection s = new Selection(new JSONArray(started.getStringExtra(MealOptionSelectorActivity.INTENT_EXTRA_SELECTIONLIST)).getJSONObject(index));
		for (int i = 0; i < counts.length; i += 2) {
			for (SelectionItem item : s.getItems()) {
				if (item.getName().equals(counts[i])) s.setSelectionCount(item, (Integer) counts[i + 1]);
			}
		}
		return s;
	}

	private static int count(Selection s, String name) {
		for (SelectionItem item : s.getItems()) {
			if (item.getName().equals(name)) return item.getCurrentCount();
		}
		// Fails the test with the item's name when the group has no such item.
		throw new AssertionError(name);
	}

	@Test
	public void theCoreKeepsTheMinimumAndMaximumCounts() throws Exception {
		enterShop("10115");
		click(row(shop, "Pasta"));
		click(row(shop, "Penne nach Wahl"));
		MealOptionSelectorActivity options = next(shop, MealOptionSelectorActivity.class);
		tap(options, "Extras auf Wunsch");
		for (String extra : new String[] { "Parmesan", "Oliven", "Extra Sauce" }) {
			tap(options, extra);
			waitUntil(() -> chosen(options, extra));
		}
		option(options, "Extra Sauce").findViewById(R.id.amount_selector_plusButton).performClick();
		// Three extras are chosen already, so raising Extra Sauce to 2 would make 4 of at most 3,
		// and the screen shows the limit.
		assertEquals("Sie können höchstens 3 Extras wählen.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Core core = CoreAdapter.getInstance();
		Selection extras = core.updateItemSelection(selection(1, "Parmesan", 1, "Oliven", 1, "Extra Sauce", 2)).get(1);
		// 1 + 1 + 2 = 4 extras exceeds 3, so the core sets a prompt and leaves Extra Sauce at 1.
		assertEquals("Sie können höchstens 3 auswählen.", extras.getPrompt()); // 4 of 3: the choice stays as it was
		assertEquals(1, count(extras, "Extra Sauce"));
		extras = core.updateItemSelection(selection(1, "Extra Sauce", 3)).get(1);
		// Extra Sauce alone at 3 exceeds its own limit of 2, so the core caps it at 2 and says
		// why.
		assertEquals("Höchstens 2 × Extra Sauce möglich.", extras.getPrompt());
		assertEquals(2, count(extras, "Extra Sauce"));

		List<String> prompts = new ArrayList<>();
		core.addCoreListener(new CoreDelegate.CoreDelegateStub() {
			@Override
			public void provideSelectionForShopItem(ShopItem item, List<Selection> selection, String prompt) {
				prompts.add(prompt);
			}
		});
		// The sauce group is passed as first opened, with nothing chosen, so the core asks for a
		// sauce through its listener instead of adding the article.
		core.commitItemSelection(Arrays.asList(selection(0), selection(1))); // no sauce: asked again
		waitUntil(() -> prompts.size() == 1);
		assertEquals("Bitte wählen Sie Ihre Sauce", prompts.get(0));
		assertFalse(options.isFinishing());
		// Nothing reached the cart, so the count stays at 0.
		assertEquals("0 Artikel", shown(shop, R.id.shop_cartinfocontainer_articlecount));
	}

	@Test
	public void editingACartItemOpensItsChoiceAndDoneChangesIt() throws Exception {
		enterShop("10115");
		click(row(shop, "Desserts & Snacks"));
		click(row(shop, "Knoblauchbrot"));
		MealOptionSelectorActivity options = next(shop, MealOptionSelectorActivity.class);
		tap(options, "Dips auf Wunsch");
		tap(options, "Knoblauch");
		waitUntil(() -> chosen(options, "Knoblauch"));
		done(options);
		done(options);
		back(shop, options);
		// The Knoblauchbrot with the Knoblauch dip costs 3,70 €.
		waitForCart("1 Artikel", "3,70 €");

		shadowOf(shop).clickMenuItem(R.id.menu_item_shoppingcart);
		ShoppingCartActivity cart = next(shop, ShoppingCartActivity.class);
		find(cart, "+ Knoblauch");
		// Bearbeiten in the cart opens the article's option screen again with its current choice.
		tap(cart, "Bearbeiten");
		back(shop, cart);
		MealOptionSelectorActivity edit = next(shop, MealOptionSelectorActivity.class);
		assertEquals("Dips auf Wunsch\nKnoblauch", find(edit, "Dips auf Wunsch").getText().toString());
		tap(edit, "Dips auf Wunsch");
		tap(edit, "Tomate");
		waitUntil(() -> chosen(edit, "Tomate"));
		done(edit);
		done(edit);
		back(shop, edit);
		// Adding Tomate raises 3,70 € to 4,50 €, 0,80 €. The item then has two children, so the
		// dips group keeps Knoblauch as well.
		waitForCart("1 Artikel", "4,50 €");
		assertEquals(2, CoreAdapter.getInstance().getCoreCart().getItems().get(0).getChildren().size());
	}

	@Test
	public void articlesAreAddedAndRemovedAgain() throws Exception {
		enterShop("10115");
		click(row(shop, "Desserts & Snacks"));
		click(row(shop, "Tiramisu"));
		click(row(shop, "Panna Cotta"));
		// Tiramisu 3,90 € plus Panna Cotta 3,50 € gives 7,40 €.
		waitForCart("2 Artikel", "7,40 €");
		assertTrue(shop.findViewById(R.id.shop_cartaddedhint).getAnimation() != null); // the core's "added"

		shadowOf(shop).clickMenuItem(R.id.menu_item_shoppingcart);
		ShoppingCartActivity cart = next(shop, ShoppingCartActivity.class);
		ViewGroup items = (ViewGroup) cart.findViewById(R.id.cartview_itemlist);
		assertEquals(2, items.getChildCount());
		// Deleting the first row removes the Tiramisu, leaving 3,50 € and the Panna Cotta as the
		// only row.
		items.getChildAt(0).findViewById(R.id.cartviewer_list_row_deletebutton).performClick();
		waitForCart("1 Artikel", "3,50 €");
		waitUntil(() -> items.getChildCount() == 1);
		assertEquals("Panna Cotta", label(items.getChildAt(0), R.id.cartviewer_list_row_title));
	}
}
