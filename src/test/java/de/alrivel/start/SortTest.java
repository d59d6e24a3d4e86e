/*
 * Tests the sort drawer on test area 00000, whose two shops differ in minimum order, so the order
 * of their rows shows the effect of each sort or filter. tapSort finds an entry by name in the
 * drawer fragment's list and clicks it, and fails if no entry matches. minOrders reads the third
 * text of each shop row.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.fragments.DeliveryAreaFragment.UiSection;
import de.alrivel.entity.SortEntry;

public class SortTest extends StartScreenTest {

	/** Taps the sort drawer's entry of that name. */
	private static void tapSort(StartActivity start, String name) {
		ListView entries = (ListView) start.getFragmentSortStores().getView().findViewById(R.id.list);
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (((SortEntry) entries.getAdapter().getItem(i)).getName().equals(name)) {
				// No row view is passed; both position and id are the index.
				entries.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no sort entry " + name);
	}

	/** Each shop row's minimum order, top down; the two test shops differ in it. */
	private static List<String> minOrders() {
		List<String> out = new ArrayList<>();
		for (View row : shopRows(UiSection.SHOP_LIST)) out.add(texts(row).get(2));
		return out;
	}

	@Test
	public void sortEntriesReorderAndFilterTheShops() {
		StartActivity start = startOn("00000").get();
		// the sort drawer opens on the shop list only
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) start.findViewById(R.id.drawer_layout_new)).getDrawerLockMode(Gravity.END));
		start.findViewById(R.id.actionbar_button_sort).performClick();
		settle();
		assertTrue(((DrawerLayout) start.findViewById(R.id.drawer_layout_new)).isDrawerVisible(Gravity.END));
		assertEquals(List.of("Min. 0,00 €", "Min. 5,00 €"), minOrders()); // Teststore Flying Pizza, Teststore Asia

		tapSort(start, "Alphabetisch");
		assertEquals(List.of("Min. 5,00 €", "Min. 0,00 €"), minOrders());

		tapSort(start, "Alphabetisch");
		tapSort(start, "Asiatisch");
		// The filter matches one shop and lists the other below it as a further delivery service.
		List<String> shown = texts(list(UiSection.SHOP_LIST));
		assertTrue(shown.toString(), shown.containsAll(List.of("1 passendes Ergebnis für Asiatisch in 00000 Test-Stores (Für Testzwecke.):",
				"1 weiterer Lieferdienst:")));
		assertEquals(List.of("Min. 5,00 €", "Min. 0,00 €"), minOrders());

		tapSort(start, start.getString(R.string.filter_off));
		// Turning the filter off brings back the starting order of the two shops.
		assertEquals(List.of("Min. 0,00 €", "Min. 5,00 €"), minOrders());
	}
}
