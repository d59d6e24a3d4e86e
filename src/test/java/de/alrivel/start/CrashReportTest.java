/*
 * Checks the crash report path. A stacktrace file written into the app's files directory before
 * start is offered in a dialog on the start screen. Once the user confirms, the report is sent and
 * shows up in the stub server's list of received reports.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;

public class CrashReportTest extends StartScreenTest {

	private static String reportsOnServer() throws Exception {
		// Reads everything the stub server has collected as one UTF-8 string; try-with-resources
		// closes the stream.
		try (InputStream in = new URL("http://api.example/__stubs/crashreports").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aStoredCrashReportIsOfferedOnStartAndSent() throws Exception {
		// nanoTime makes the trace unique, so contains cannot match a report left over from
		// another run.
		String trace = "java.lang.IllegalStateException: crash " + System.nanoTime();
		// Written before startOn, so the report is already there when the start screen launches.
		Files.writeString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.stacktrace").toPath(), trace);

		StartActivity start = startOn("10115").get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(start.getString(R.string.error_reporting_message), org.robolectric.Shadows.shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The thanks toast marks the send as done, so the server is queried only after it appears.
		waitUntil(() -> start.getString(R.string.thanks_error_reporting).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(reportsOnServer().contains(trace));
	}
}
