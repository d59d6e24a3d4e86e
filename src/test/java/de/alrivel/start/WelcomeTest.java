/*
 * Follows a first start. StartActivity opened without an area finishes itself and starts
 * WelcomeActivity. There, typing a zip prefix shows suggestions from the server, and picking one
 * finishes the welcome screen. Its next intent then opens StartActivity on the picked area.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.activities.WelcomeActivity;
import de.alrivel.android.views.AddressAutoCompleteTextView;

public class WelcomeTest extends StartScreenTest {

	@Test
	public void firstStartGoesToWelcomeWhereAZipPickOpensTheStoreList() {
		// No intent, so no area is given.
		StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertTrue(first.isFinishing());
		Intent welcome = shadowOf(first).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		// Without a visible, focused window the completion field shows no suggestions.
		showWindow(w);
		AddressAutoCompleteTextView zip = (AddressAutoCompleteTextView) w.findViewById(R.id.welcome_actionbarcontainer_searchbox);
		// Each suggestion gives two texts, zip with city and then district, so index 1 picks the
		// second entry, "10117 Berlin".
		assertEquals(List.of("10115 Berlin", "Mitte", "10117 Berlin", "Mitte"), pickSuggestion(zip, "1011", 1));
		assertTrue(w.isFinishing());

		StartActivity start = Robolectric.buildActivity(StartActivity.class, shadowOf(w).getNextStartedActivity()).setup().get();
		showWindow(start);
		waitUntil(() -> texts(start).contains("Berlin - Mitte"));
		// The title carries the picked entry, 10117, and its district.
		assertEquals("10117 Berlin (Mitte)", start.getTitle().toString());
	}
}
