/*
 * Tests redeeming voucher codes on the start screen while logged in. The coupons button opens the
 * vouchers table, and redeem types a code, taps the button and returns the message of the next
 * alert dialog. The first test redeems a good code and a bad one and reads the table again. The
 * second test destroys the activity while the request runs and checks that its answer opens no
 * dialog.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.shop.CartScreens;
import de.alrivel.stubs.server.StubData;

public class VouchersTest extends StartScreenTest {

	/** Types the code, taps redeem and returns the message of the dialog that answers. */
	private static String redeem(StartActivity start, String code) {
		// The dialog known before the tap; waiting for a different one keeps a dialog left from an
		// earlier redeem from ending the wait at once.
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
		// Waits for the empty table's text, so the first list has loaded before anything is
		// redeemed.
		waitUntil(() -> start.findViewById(R.id.start_vouchers_table) != null
				&& texts(start.findViewById(R.id.start_vouchers_table)).contains("Du hast noch keine Gutscheine eingelöst."));

		assertEquals("Der Gutschein wurde eingelöst.", redeem(start, "willkommen5"));
		// the list that follows is read again from the server (voucher/list), not from the memory cache
		waitUntil(() -> texts(start.findViewById(R.id.start_vouchers_table)).contains("Willkommensgutschein"));
		List<String> table = texts(start.findViewById(R.id.start_vouchers_table));
		// The expected validity date is ninety days after StubData.now(), with a two-digit day and
		// month and a four-digit year.
		String validUntil = StubData.now().plusDays(90).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		// Compares only the table's last five texts, from the new voucher's validity date to the
		// total remaining credit, so rows above them don't matter.
		assertEquals(List.of(validUntil, "5,00 €", "5,00 €", "Restguthaben gesamt", "5,00 €"), table.subList(table.size() - 5, table.size()));

		// The answer names the typed code in capitals.
		assertEquals("Der Gutschein-Code FALSCH ist ungültig.", redeem(start, "falsch"));
	}

	@Test
	public void aRedeemAnsweredAfterTheScreenIsGoneShowsNothing() {
		ActivityController<StartActivity> controller = startOn("10115");
		StartActivity start = controller.get();
		CartScreens.loggedIn("voucher");
		start.findViewById(R.id.b_coupons).performClick();
		waitUntil(() -> start.findViewById(R.id.start_vouchers_button) != null);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The pool's completed count before the tap; a higher count later means the redeem request
		// has run.
		long done = requests.getCompletedTaskCount();
		((EditText) start.findViewById(R.id.start_vouchers_edit_text)).setText("falsch");
		start.findViewById(R.id.start_vouchers_button).performClick();
		// The screen is torn down while the redeem request may still be running, before its answer
		// reaches the main thread.
		controller.pause().stop().destroy();
		// Waits until the request has finished and nothing else is running or queued in the pool,
		// so its result has been posted.
		waitUntil(() -> requests.getCompletedTaskCount() > done && requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle(); // the answer
		// The same latest dialog as before the tap means the late answer showed nothing.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}
