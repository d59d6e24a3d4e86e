/*
 * Tests that the start screen restores its state in a new activity instance and steps back through
 * the area history. The first test destroys one instance and builds a plain one with no intent,
 * and expects the last area and the history from the earlier instance. The second test checks that
 * back returns to the previous area, that the next back only shows a toast, and that a further
 * back finishes the activity.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;

public class RestartTest extends StartScreenTest {

	@Test
	public void aRestartShowsTheLastAreaAndKeepsTheHistory() {
		ActivityController<StartActivity> first = startOn("10115");
		NavigationTest.searchInBar(first.get(), "20095", "20095 Hamburg (Altstadt)");
		// The lifecycle runs all the way to destroy before a new instance is built.
		first.pause().stop().destroy();

		// This instance is built without an intent, so its title and history can only come from
		// what the first instance left behind.
		StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertFalse(again.isFinishing());
		assertEquals("20095 Hamburg (Altstadt)", again.getTitle().toString());
		assertEquals(List.of("20095 Hamburg (Altstadt)", "10115 Berlin (Mitte)"), texts(again.findViewById(R.id.history_list)));
	}

	@Test
	public void backStepsThroughTheHistoryAndASecondBackLeaves() {
		StartActivity start = startOn("10115").get();
		NavigationTest.searchInBar(start, "20095", "20095 Hamburg (Altstadt)");
		start.onBackPressed();
		assertEquals("10115 Berlin (Mitte)", start.getTitle().toString());

		start.onBackPressed();
		// With no earlier area left, the first back shows the exit hint instead of leaving.
		assertEquals(start.getString(R.string.exit_app_text), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration()); // shown for the whole exit window
		assertFalse(start.isFinishing());
		start.onBackPressed();
		assertTrue(start.isFinishing());
	}
}
