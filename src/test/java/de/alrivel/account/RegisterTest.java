/*
 * Tests the registration form: its local checks in order, a successful registration that ends in a
 * prefilled login, server refusals of a taken name or email, and the terms page. open keeps the
 * activity in a field, so it must run before field, register or answerDialog. register reads the
 * feedback line right after the tap, which shows only the form's own checks; server answers come
 * as dialogs that answerDialog confirms.
 */
package de.alrivel.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.alrivel.AppTest;
import de.alrivel.R;
import de.alrivel.android.activities.LoginRegisterActivity;
import de.alrivel.android.fragments.LoginFragment;
import de.alrivel.android.fragments.StartHelpInfoMenuFragment.InfoSectionItem;
import de.alrivel.entity.Profile;
import de.alrivel.stubs.server.Accounts.Account;
import de.alrivel.stubs.server.StubServer;

public class RegisterTest extends AppTest {

	/**
	 * Set by open and read by every helper; each test calls open first.
	 */
	private LoginRegisterActivity activity;

	private LoginRegisterActivity open(String state) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginRegisterActivity.class)
				.putExtra(LoginRegisterActivity.KEY_STATE, state);
		return activity = Robolectric.buildActivity(LoginRegisterActivity.class, intent).setup().get();
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	/** Fills the form, taps register and returns the feedback line. */
	private String register(String username, String email, String password, String confirm) {
		field(R.id.register_username).setText(username);
		field(R.id.register_email).setText(email);
		field(R.id.register_password).setText(password);
		field(R.id.register_password_confirm).setText(confirm);
		activity.findViewById(R.id.register_button).performClick();
		return ((TextView) activity.findViewById(R.id.register_feedback)).getText().toString();
	}

	/** Waits for the dialog that the server's answer opens and taps its OK button. */
	private AlertDialog answerDialog() {
		// Clearing the dialog record first keeps an earlier dialog from being taken as this
		// answer.
		ShadowAlertDialog.reset();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void formChecksThenRegisterAndTheLoginFormWithTheNewName() {
		open("REGISTER");
		// The nanoTime suffix makes the name and email new for each run.
		String name = "dora" + System.nanoTime();
		// The checks fire in this order: a blank confirmation gives the fill-all message,
		// differing passwords give the mismatch message, and matching ones with the terms unticked
		// give the terms message.
		assertEquals(activity.getString(R.string.profile_fb_fillall), register(name, name + "@example.org", "geheim1", " "));
		assertEquals(activity.getString(R.string.profile_fb_passmatch), register(name, name + "@example.org", "geheim1", "geheim2"));
		assertEquals(activity.getString(R.string.profile_fb_agb), register(name, name + "@example.org", "geheim1", "geheim1"));
		// Ticking the terms wrapper lets the next register call reach the server.
		activity.findViewById(R.id.register_check_wrapper_agb).performClick();
		register(name, name + "@example.org", "geheim1", "geheim1");
		answerDialog();
		LoginFragment login = (LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("LOGIN");
		assertNotNull(login);
		assertEquals(name, ((EditText) login.getView().findViewById(R.id.login_username)).getText().toString());
		// The login form opened after registration hides its no-account link and carries the new
		// name.
		assertEquals(View.INVISIBLE, login.getView().findViewById(R.id.no_account).getVisibility());
		assertNotNull(StubServer.running().accounts.byName(name));
		// the prefilled form logs in
		login.getView().findViewById(R.id.login_button).performClick();
		waitUntil(activity::isFinishing);
		assertTrue(Profile.isLoggedIn());
	}

	@Test
	public void takenNameOrEmailMarksItsField() {
		Account taken = newAccount("emil", "geheim1");
		open("REGISTER");
		activity.findViewById(R.id.register_check_wrapper_agb).performClick();
		// A taken username with a fresh email marks only the username field, as the null email
		// error shows.
		register(taken.username, "neu" + System.nanoTime() + "@example.org", "geheim1", "geheim1");
		answerDialog();
		assertEquals("Der Benutzername " + taken.username + " ist bereits vergeben.", field(R.id.register_username).getError().toString());
		assertNull(field(R.id.register_email).getError());
		// A fresh name with the taken email marks the email field instead.
		register("neu" + System.nanoTime(), taken.email(), "geheim1", "geheim1");
		answerDialog();
		assertEquals("Zu dieser E-Mail-Adresse gibt es schon ein Konto.", field(R.id.register_email).getError().toString());
	}

	@Test
	public void termsLinkShowsTheTermsPage() throws Exception {
		open("REGISTER");
		activity.findViewById(R.id.register_agb).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment terms = activity.getSupportFragmentManager().findFragmentByTag("SHOW_AGB");
		String url = shadowOf((WebView) terms.getView().findViewById(R.id.infosection_webView)).getLastLoadedUrl();
		assertEquals(InfoSectionItem.TERMS.url, url);
		// Loads the terms URL over the network and checks the heading, so this test needs the page
		// to be reachable.
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>Nutzungsbedingungen</h2>"));
		}
		// Back returns to the registration form, whose fragment still has its view.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("REGISTER").getView());
	}
}
