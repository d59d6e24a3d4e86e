/*
 * Tests of the help section opened from the drawer button: its seven-row menu, the pages its rows
 * show in a web view, and the Kontakt row's chooser. The helpers build on each other. helpMenu
 * opens the menu and waits for its list, tap clicks a row using the adapter's own row view, and
 * contact taps Kontakt and picks an entry from the dialog that follows. sendContactForm goes
 * through contact to the in-app form, fills it and sends it. The two form tests then check what
 * the stub server kept and the toast shown for a message that is too short.
 */
package de.alrivel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.stubs.server.Json.Obj;
import de.alrivel.stubs.server.StubServer;
import de.alrivel.stubs.webview.ShadowRhinoWebView;

public class HelpTest extends StartScreenTest {

	/** The help menu from the drawer. */
	static ListView helpMenu(StartActivity start) {
		start.findViewById(R.id.b_helpinfo).performClick();
		// The list view exists only after the drawer click has been handled; waiting for it keeps
		// the cast and the caller's row lookups from getting null.
		waitUntil(() -> start.findViewById(R.id.infosection_listview) != null);
		settle();
		return (ListView) start.findViewById(R.id.infosection_listview);
	}

	/** Taps the menu's row at index (the menu reads the row's item from its view). */
	static void tap(ListView menu, int index) {
		// A fresh row view is built from the adapter because the menu reads the item from the view
		// it receives; both position and id are the index.
		menu.performItemClick(menu.getAdapter().getView(index, null, menu), index, index);
	}

	/** Taps the Kontakt entry and picks the chooser's entry at index. */
	static List<String> contact(StartActivity start, int index) {
		// Row 5 is Kontakt in the menu order asserted in the first test.
		tap(helpMenu(start), 5);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The labels are captured before the click so the caller can assert them afterwards.
		List<String> entries = List.of(shadowOf(chooser).getItems()).stream().map(Object::toString).toList();
		shadowOf(chooser).clickOnItem(index);
		return entries;
	}

	@Test
	public void theHelpSectionsOpenTheirPagesAndTheContactEntryOffersItsChooser() {
		StartActivity start = startOn("10115").get();
		ListView menu = helpMenu(start);
		// The first text of each row is its label; this list fixes the index of every section used
		// below.
		assertEquals(List.of("Einführung", "Livetracking", "Häufige Fragen", "Nutzungsbedingungen", "Online-Zahlung", "Kontakt", "Lizenzen"),
				IntStream.range(0, menu.getCount()).mapToObj(i -> texts(menu.getAdapter().getView(i, null, menu)).get(0)).toList());
		// The expected page fragment for each row index. Null skips Kontakt, which opens a dialog
		// rather than a page; Lizenzen is recognised by a placeholder text rather than a heading.
		String[] shown = { "<h2>So funktioniert's</h2>", "<h2>Livetracking</h2>", "<h2>Häufige Fragen</h2>", "<h2>Nutzungsbedingungen</h2>",
				"<h2>Online-Zahlung</h2>", null, "Karten-Platzhalter" };
		for (int i = 0; i < shown.length; i++) {
			if (shown[i] == null) continue;
			// The list is looked up again on every round, after back has returned to it.
			tap((ListView) start.findViewById(R.id.infosection_listview), i);
			String expected = shown[i];
			// The web view must exist, be visible and have loaded a page containing the expected
			// fragment, read through the web view's shadow.
			waitUntil(() -> start.findViewById(R.id.infosection_webView) != null
					&& start.findViewById(R.id.infosection_webView).getVisibility() == View.VISIBLE
					&& ((ShadowRhinoWebView) Shadow.extract(start.findViewById(R.id.infosection_webView))).getPageHtml().contains(expected));
			start.onBackPressed();
			waitUntil(() -> start.findViewById(R.id.infosection_listview) != null);
			settle();
		}

		// Registering an activity that resolves plain-text sends makes a mail app available, so
		// the first chooser entry goes out as an intent instead of opening the form.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "de.example.mail";
		mail.activityInfo.name = "Compose";
		shadowOf(start.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		assertEquals(List.of("E-Mail senden", "Facebook", "Twitter", "Google+"), contact(start, 0));
		// The app wraps its send intent in a system chooser; the actual message intent is the
		// chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("service@order.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** The contact form, which the chooser's mail entry opens when no mail app is installed, filled and sent. */
	static StartActivity sendContactForm(String email, String text) {
		StartActivity start = startOn("10115").get();
		contact(start, 0);
		waitUntil(() -> start.findViewById(R.id.contact_form_send) != null);
		((EditText) start.findViewById(R.id.contact_form_mail)).setText(email);
		((EditText) start.findViewById(R.id.contact_form_text)).setText(text);
		// the form's progress bar stays on after sending: in a shown window its endless animation would keep idling the looper
		start.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(false);
		start.findViewById(R.id.contact_form_send).performClick();
		return start;
	}

	@Test
	public void theContactFormSendsTheMessageWhichTheServerKeeps() {
		// Counting the stored feedback first lets the test pick its own entry by index on the
		// shared stub server.
		int before = StubServer.running().forms.feedback.size();
		sendContactForm("kunde@example.org", "Die Pizza kam heiß an, danke!");
		// Concatenating with an empty string turns the dialog's message into a String so equals
		// can compare it.
		waitUntil(() -> "Vielen Dank! Ihre Nachricht wurde gesendet.".equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		Obj kept = StubServer.running().forms.feedback.get(before);
		assertEquals(List.of("kunde@example.org", "Die Pizza kam heiß an, danke!"), List.of(kept.str("email"), kept.str("comment")));
	}

	@Test
	public void aTooShortMessageIsNotSent() {
		// A message as short as this is refused by the form with a toast instead of being sent.
		StartActivity start = sendContactForm("kunde@example.org", "Danke!");
		assertEquals("Bitte geben Sie Ihre Nachricht ein.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, start.findViewById(R.id.contact_form_progress).getVisibility()); // nothing sent
	}
}
