/*
 * Robolectric tests of marking a shop as a favourite through the long-press menu of the first shop
 * row on the 10115 start screen. The helper opens that menu, checks its labels and taps the
 * toggle, whose label flips between adding and removing. Each test then waits for the Favoriten
 * tab to appear or disappear. When logged out, the test reads the favourite back from a JSON file
 * in the app's files directory. When logged in, it reads the stub server's account record and
 * first waits until the profile holds a different favourite list object.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.R;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.fragments.DeliveryAreaFragment.UiSection;
import de.alrivel.entity.Favorite;
import de.alrivel.entity.Profile;
import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.Json.Obj;

public class FavoritesTest extends StartScreenTest {

	/** Long-presses the first shop row and taps the favourite entry of its menu, which must read as given. */
	private static void toggleFavorite(String entry) {
		// Both labels are checked before item 1 is clicked, so a menu with a changed order or
		// wording fails the test instead of tapping some other entry.
		shopRows(UiSection.SHOP_LIST).get(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(List.of("Shop-Informationen", entry), List.of(shadowOf(menu).getItems()));
		shadowOf(menu).clickOnItem(1);
	}

	@Test
	public void loggedOutAFavouriteIsKeptInTheLocalFileAndGetsItsSection() throws Exception {
		// Before any favourite exists there is no Favoriten tab, so its later appearance shows the
		// toggle took effect.
		StartActivity start = startOn("10115").get();
		assertFalse(tabs(start).contains("FAVORITEN"));

		toggleFavorite("Favorit hinzufügen");
		waitUntil(() -> tabs(start).contains("FAVORITEN"));
		// The new tab sits second, right after the delivery services tab.
		assertEquals(List.of("LIEFERDIENSTE", "FAVORITEN", "LIVETRACKING", "DEALS", "EMPFEHLUNGEN"), tabs(start));
		// The file holds a JSON object whose favorites array has one entry per shop; 1001 is the
		// store id of the first shop row here.
		File file = new File(start.getFilesDir(), "local_favorites");
		assertEquals(1001, new JSONObject(Files.readString(file.toPath())).getJSONArray("favorites").getJSONObject(0).getInt("store_id"));

		toggleFavorite("Favorit entfernen");
		waitUntil(() -> !tabs(start).contains("FAVORITEN"));
		// After removal the file is still readable and holds an empty array.
		assertEquals(0, new JSONObject(Files.readString(file.toPath())).getJSONArray("favorites").length());
	}

	@Test
	public void loggedInFavouritesAreKeptOnTheServer() {
		Account account = newAccount("fav", "geheim1");
		StartActivity start = startOn("10115").get();
		start.findViewById(R.id.b_login).performClick();
		// Robolectric only records the intent the login button starts, so the login screen is
		// built from that intent here.
		LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(account.username);
		((EditText) login.findViewById(R.id.login_password)).setText("geheim1");
		login.findViewById(R.id.login_button).performClick();
		waitUntil(Profile::isLoggedIn);

		toggleFavorite("Favorit hinzufügen");
		// The list is captured before waiting, so the reference comparison detects the new list
		// object the app installs, not just changed contents.
		List<Favorite> added = Profile.get().getFavoriteList();
		waitUntil(() -> Profile.get().getFavoriteList() != added); // the list the app fetches after the change
		// The stub account's stored favourites show that the add reached the server.
		assertEquals(1001, ((Obj) account.favorites.get(0)).integer("store_id"));
		assertTrue(tabs(start).contains("FAVORITEN"));

		toggleFavorite("Favorit entfernen");
		List<Favorite> removed = Profile.get().getFavoriteList();
		waitUntil(() -> Profile.get().getFavoriteList() != removed);
		assertFalse(tabs(start).contains("FAVORITEN"));
		assertTrue(account.favorites.isEmpty());

		// adding it again reaches the server again
		toggleFavorite("Favorit hinzufügen");
		List<Favorite> readded = Profile.get().getFavoriteList();
		waitUntil(() -> Profile.get().getFavoriteList() != readded);
		assertEquals(1001, ((Obj) account.favorites.get(0)).integer("store_id"));
	}
}
