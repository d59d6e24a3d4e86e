/*
 * Tests the forgot-password form on the login screen: an address with no account gets a message in
 * the form, and an account's address opens a dialog that names the address. Confirming that dialog
 * returns to the login form.
 */
package de.alrivel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.stubs.server.Accounts.Account;

public class ForgotPasswordTest extends AppTest {

	@Test
	public void resetSendsTheMailForAnAccountsAddressOnly() {
		Account account = newAccount("frida", "geheim1");
		LoginRegisterActivity activity = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		activity.findViewById(R.id.password_forgot).performClick();
		// Running the main looper lets the form's fragment be shown before its fields are looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		EditText email = (EditText) activity.findViewById(R.id.forgotpw_email);
		TextView feedback = (TextView) activity.findViewById(R.id.forgotpw_feedback);
		// The nanoTime suffix gives an address that no account holds.
		email.setText("niemand" + System.nanoTime() + "@example.org");
		activity.findViewById(R.id.forgotpw_submit).performClick();
		waitUntil(() -> feedback.length() > 0);
		assertEquals("Zu dieser E-Mail-Adresse gibt es kein Konto.", feedback.getText().toString());
		email.setText(account.email());
		activity.findViewById(R.id.forgotpw_submit).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(account.email()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After OK the form's email field is gone and the login button is back, which shows that
		// the login form replaced the form.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.findViewById(R.id.forgotpw_email));
		assertNotNull(activity.findViewById(R.id.login_button));
	}
}
