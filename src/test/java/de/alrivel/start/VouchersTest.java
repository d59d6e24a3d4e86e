package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.shop.CartScreens;
import de.alrivel.stubs.server.StubData;

public class VouchersTest extends StartScreenTest {

	/** Types the code, taps redeem and returns the message of the dialog that answers. */
	private static String redeem(StartActivity start, String code) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) start.findViewById(R.id.start_vouchers_edit_text)).setText(code);
		start.findViewById(R.id.start_vouchers_button).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loggedInTheVouchersListTheRedeemedCodesWithTheirValues() {
		StartActivity start = startOn("10115").get();
		CartScreens.loggedIn("voucher");
		start.findViewById(R.id.b_coupons).performClick();
		waitUntil(() -> start.findViewById(R.id.start_vouchers_table) != null
				&& texts(start.findViewById(R.id.start_vouchers_table)).contains("Du hast noch keine Gutscheine eingelöst."));

		assertEquals("Der Gutschein wurde eingelöst.", redeem(start, "willkommen5"));
		// the list that follows is read again from the server (voucher/list), not from the memory cache
		waitUntil(() -> texts(start.findViewById(R.id.start_vouchers_table)).contains("Willkommensgutschein"));
		List<String> table = texts(start.findViewById(R.id.start_vouchers_table));
		String validUntil = StubData.now().plusDays(90).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		assertEquals(List.of(validUntil, "5,00 €", "5,00 €", "Restguthaben gesamt", "5,00 €"), table.subList(table.size() - 5, table.size()));

		assertEquals("Der Gutschein-Code FALSCH ist ungültig.", redeem(start, "falsch"));
	}
}
