/*
 * Tests of the start screen's left drawer: its history of searched areas and the entries shown
 * while logged out. searchInBar enters a zip code in the fake action bar's search field, picks the
 * first suggestion and waits until the title names the area.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.R;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.views.FakeActionBar;

public class NavigationTest extends StartScreenTest {

	/** Searches an area with the fake action bar's search field. */
	static void searchInBar(StartActivity start, String zip, String title) {
		FakeActionBar bar = (FakeActionBar) start.findViewById(R.id.fake_action_bar);
		pickSuggestion(bar.getEdittextSearch(), zip, 0);
		waitUntil(() -> start.getTitle().toString().equals(title));
	}

	@Test
	public void theDrawerKeepsTheLastThreeAreasToSearchAgainOrDelete() {
		StartActivity start = startOn("10115").get();
		// Three searches after the start area push 10115 out: the history keeps the three latest
		// areas, newest first.
		searchInBar(start, "20095", "20095 Hamburg (Altstadt)");
		searchInBar(start, "80331", "80331 München (Altstadt)");
		searchInBar(start, "50667", "50667 Köln (Altstadt-Nord)");
		start.findViewById(R.id.navigation_drawer_indicator).performClick();
		settle();
		ViewGroup history = (ViewGroup) start.findViewById(R.id.history_list);
		assertEquals(List.of("50667 Köln (Altstadt-Nord)", "80331 München (Altstadt)", "20095 Hamburg (Altstadt)"), texts(history));

		// Child 2 is Hamburg, the oldest entry; tapping it searches that area again.
		history.getChildAt(2).performClick();
		waitUntil(() -> start.getTitle().toString().equals("20095 Hamburg (Altstadt)"));

		history.getChildAt(1).performLongClick(); // München
		// Deleting needs the confirmation's positive button; afterwards Hamburg comes first,
		// because the tap made it the latest search.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(List.of("20095 Hamburg (Altstadt)", "50667 Köln (Altstadt-Nord)"), texts(history));
	}

	@Test
	public void loggedOutTheDrawerOffersLoginOnly() {
		StartActivity start = startOn("10115").get();
		// While logged out, these four account entries are hidden.
		for (int id : new int[] { R.id.b_logout, R.id.b_orders, R.id.b_coupons, R.id.b_profile }) {
			assertEquals(View.GONE, start.findViewById(id).getVisibility());
		}
		start.findViewById(R.id.b_login).performClick();
		// Only the started intent is checked; the login screen itself is not built here.
		assertEquals(LoginRegisterActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
