package de.alrivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.alrivel.android.activities.CustomerStartActivity;
import de.alrivel.android.activities.StartActivity;

/**
 * The README's start command: runs each launcher under Robolectric against the replacement server
 * and prints what its first screen shows. Not part of the test run (its name is no test's name).
 */
public class StartApp extends AppTest {

	@Test
	public void chainStartScreen() {
		show(Robolectric.buildActivity(CustomerStartActivity.class).setup().get());
	}

	@Test
	public void deliveryAreaStartScreen() throws Exception {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// the first start goes on to the welcome screen
		Intent next = shadowOf(start).getNextStartedActivity();
		show(next == null ? start : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
	}

	private static void show(Activity activity) {
		long end = System.currentTimeMillis() + 3000;
		waitUntil(() -> System.currentTimeMillis() > end);
		StringBuilder out = new StringBuilder("\n== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
		for (String text : texts(activity)) {
			out.append("  ").append(text.replace('\n', ' ')).append('\n');
		}
		System.out.println(out);
	}
}
