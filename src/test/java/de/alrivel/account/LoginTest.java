/*
 * Tests the login screen against stub-server accounts. One test logs in from the drawer and checks
 * the stored credentials and the drawer entries, one checks the form's errors, and one logs in
 * from a stored credentials file at startup. The credentials file holds two writeUTF strings,
 * username and then hash, so the reading and writing tests must keep that order.
 */
package de.alrivel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.CustomerStartActivity;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.entity.Profile;
import de.alrivel.stubs.server.Accounts.Account;

public class LoginTest extends AppTest {

	/**
	 * Sets both fields and taps login, returning the activity so the call can wrap buildActivity
	 * and be repeated on the same form.
	 */
	private static LoginRegisterActivity fillLogin(LoginRegisterActivity activity, String username, String password) {
		((EditText) activity.findViewById(R.id.login_username)).setText(username);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		activity.findViewById(R.id.login_button).performClick();
		return activity;
	}

	@Test
	public void loginFromTheDrawerStoresTheCredentialsAndShowsTheAccountEntries() throws Exception {
		Account account = newAccount("anna", "geheim1");
		StartActivity start = startOnAnArea().get();
		start.findViewById(R.id.b_login).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		LoginRegisterActivity activity = fillLogin(Robolectric.buildActivity(LoginRegisterActivity.class, intent).setup().get(),
				" " + account.username + " ", "geheim1 ");
		waitUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(account.email(), Profile.get().getEmail());
		// Reads the two strings in the order they are stored: username first, then the account's
		// hash, not the password.
		try (DataInputStream in = new DataInputStream(activity.openFileInput("profile_credentials"))) {
			assertEquals(account.username, in.readUTF());
			assertEquals(account.hash, in.readUTF());
		}
		assertEquals(View.GONE, start.findViewById(R.id.b_login).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.b_logout).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.b_orders).getVisibility());
	}

	@Test
	public void emptyFieldAndWrongPasswordShowInTheForm() {
		Account account = newAccount("bert", "richtig1");
		// A password of one space counts as empty. The feedback is set at once, without a server
		// call, so no wait is needed.
		LoginRegisterActivity activity = fillLogin(Robolectric.buildActivity(LoginRegisterActivity.class).setup().get(), account.username, " ");
		TextView feedback = (TextView) activity.findViewById(R.id.login_feedback);
		assertEquals(activity.getString(R.string.profile_fb_cred), feedback.getText().toString());
		fillLogin(activity, account.username, "falsch1");
		// The login button is enabled again once the server's answer has been handled, which makes
		// it the signal to wait for.
		waitUntil(() -> activity.findViewById(R.id.login_button).isEnabled());
		assertEquals("Benutzername oder Passwort ist falsch.", feedback.getText().toString());
		assertFalse(activity.isFinishing());
		assertFalse(Profile.isLoggedIn());
	}

	@Test
	public void nextStartLogsInFromTheStoredCredentials() throws Exception {
		Account account = newAccount("carl", "geheim1");
		// Writes the same two-string format that the first test reads back; mode 0 keeps the file
		// private to the app.
		try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("profile_credentials", 0))) {
			out.writeUTF(account.username);
			out.writeUTF(account.hash);
		}
		// Starting the customer start screen alone must pick up the file and log in, with no form
		// involved.
		Robolectric.buildActivity(CustomerStartActivity.class).setup();
		waitUntil(Profile::isLoggedIn);
		assertEquals(account.username, Profile.get().getUsername());
	}
}
