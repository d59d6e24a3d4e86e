/*
 * Tests logout from the drawer: it must delete the stored credentials file and clear the account's
 * discount list, show the login entry again, and leave the current screen in place because the
 * store list needs no account.
 */
package de.alrivel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.entity.Profile;
import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json;

public class LogoutTest extends AppTest {

	@Test
	public void logoutFromTheDrawerDropsTheCredentialsAndTheAccountsLists() {
		Account account = newAccount("gabi", "geheim1");
		// One discount gives the account a non-empty list, so clearing it on logout can be seen.
		account.discounts.add(Json.obj("discount", 10, "store_displayname", "Pizza Roma", "delivery_area_id", 101));
		StartActivity start = startOnAnArea().get();
		// Logs in directly with the stored hash, ignoring the callback, and then waits for the
		// drawer to show the logout entry.
		Profile.loginWithHash(start, account.username, account.hash, (status, message) -> { }, 0, true);
		waitUntil(() -> start.findViewById(R.id.b_logout).getVisibility() == View.VISIBLE);
		assertEquals(1, Profile.get().getDiscountList().size());
		assertTrue(start.getFileStreamPath("profile_credentials").exists());
		// Keeps the current fragment so it can be compared by identity after logout.
		Object screen = start.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		start.findViewById(R.id.b_logout).performClick();
		// Running the main looper lets the logout's updates finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Profile.isLoggedIn());
		assertFalse(start.getFileStreamPath("profile_credentials").exists());
		assertEquals(0, Profile.get().getDiscountList().size());
		assertEquals(View.VISIBLE, start.findViewById(R.id.b_login).getVisibility());
		// the store list needs no account: it stays
		assertSame(screen, start.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
	}
}
