/*
 * Opens the profile settings for a logged-in account and checks that its switches show the
 * server's settings and that taps are sent back. openProfileSettings is the shared entry point
 * that AvatarTest also uses.
 */
package de.alrivel.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.stubs.server.Accounts.Account;

public class ProfileSettingsTest extends AppTest {

	/** StartActivity on a delivery area, logged in as the login screen does it, with the profile settings opened in the drawer. */
	static StartActivity openProfileSettings(Account account) {
		login(account);
		StartActivity start = startOnAnArea().get();
		start.findViewById(R.id.b_profile).performClick();
		// Running the main looper lets the settings fragment be shown before callers look up its
		// views.
		shadowOf(Looper.getMainLooper()).idle();
		return start;
	}

	@Test
	public void switchesShowTheAccountAndATapIsKeptByTheServer() {
		Account account = newAccount("paula", "geheim1");
		// Only the deals setting is set here; the email switch starts off and the rating switch
		// starts on, as the checks below expect.
		account.settings.put("discount_newsletter", 1);
		StartActivity start = openProfileSettings(account);
		assertEquals(R.drawable.switch_off, drawableId(start.findViewById(R.id.user_profile_settings_email_switch)));
		assertEquals(R.drawable.switch_on, drawableId(start.findViewById(R.id.user_profile_settings_deals_switch)));
		assertEquals(R.drawable.switch_on, drawableId(start.findViewById(R.id.user_profile_settings_rating_switch)));

		start.findViewById(R.id.user_profile_settings_email_switch).performClick();
		start.findViewById(R.id.user_profile_settings_rating_switch).performClick();
		assertEquals(R.drawable.switch_on, drawableId(start.findViewById(R.id.user_profile_settings_email_switch)));
		assertEquals(R.drawable.switch_off, drawableId(start.findViewById(R.id.user_profile_settings_rating_switch)));
		// The switch images flip at once, but the server's values are polled because they arrive
		// later; the deals setting stays 1 because it was not tapped.
		waitUntil(() -> account.settings.integer("newsletter") == 1 && account.settings.integer("reminder_rating") == 0);
		assertEquals(1, account.settings.integer("discount_newsletter"));
	}
}
