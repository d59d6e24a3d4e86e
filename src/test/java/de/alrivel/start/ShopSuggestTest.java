/*
 * Tests the form for suggesting a missing shop, opened from the button in the shop list's
 * empty-result row. Sending with an empty field names the first empty one in a toast. The loop
 * therefore sends, checks the named field and fills it, four times in form order. The fifth send
 * reaches the stub server, which stores the values under its own keys, and then the form closes.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.fragments.DeliveryAreaFragment.UiSection;
import de.alrivel.stubs.server.Json.Obj;
import de.alrivel.stubs.server.StubServer;

public class ShopSuggestTest extends StartScreenTest {

	@Test
	public void theMissingShopRowOpensTheSuggestionWhichChecksItsFieldsAndIsKeptOnTheServer() {
		StartActivity start = startOn("10115").get();
		list(UiSection.SHOP_LIST).findViewById(R.id.search_storeList_nullrow_suggestButton).performClick();
		waitUntil(() -> start.findViewById(R.id.shop_suggest_send) != null);
		int[] fields = { R.id.shop_suggest_edit_name, R.id.shop_suggest_edit_phone, R.id.shop_suggest_edit_town, R.id.shop_suggest_edit_areacode };
		String[] values = { "Pizzeria Roma", "123456", "Berlin", "030" };
		for (int i = 0; i < fields.length; i++) {
			start.findViewById(R.id.shop_suggest_send).performClick(); // the first empty field is named
			// The field name is the fifth word of the toast, which is index 4 after splitting on
			// spaces.
			assertEquals(List.of("Lieferdienstnamen", "Telefonnummer", "Ort", "Vorwahl").get(i), ShadowToast.getTextOfLatestToast().split(" ")[4]);
			((EditText) start.findViewById(fields[i])).setText(values[i]);
		}
		// The size before sending gives the index of this test's suggestion on the shared stub
		// server.
		int before = StubServer.running().forms.suggestions.size();
		start.findViewById(R.id.shop_suggest_send).performClick();
		waitUntil(() -> "Ihre Empfehlung wurde übermittelt.".equals(ShadowToast.getTextOfLatestToast()));
		Obj kept = StubServer.running().forms.suggestions.get(before);
		assertEquals(List.of(values), List.of(kept.str("storename"), kept.str("phone_local_number"), kept.str("city"), kept.str("phone_area_code")));
		waitUntil(() -> start.findViewById(R.id.shop_suggest_send) == null); // back on the store list
	}
}
