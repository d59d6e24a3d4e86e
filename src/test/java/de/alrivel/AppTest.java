package de.alrivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import de.alrivel.android.activities.StartActivity;
import de.alrivel.entity.Profile;
import de.alrivel.shop.CoreAdapter;
import de.alrivel.stubs.server.Accounts;
import de.alrivel.stubs.server.Json;
import de.alrivel.stubs.server.StubData;
import de.alrivel.stubs.server.StubServer;

/**
 * Base of the tests: the app under Robolectric against the replacement server, which starts once
 * for all tests. The app's singletons are dropped after each test, so each test starts with a
 * fresh application as the app itself would.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // with Conscrypt first, the JDK's TLS in the server thread fails (ECFieldF2m)
public abstract class AppTest {

	private static final String[][] SINGLETONS = {
			{ "de.alrivel.networking.NetworkManager", "instance" },
			{ "de.alrivel.android.utils.DeviceInformation", "information" },
			{ "de.alrivel.entity.FavoriteManager", "theInstance" },
			{ "de.alrivel.entity.AddressManager", "theInstance" },
			{ "de.alrivel.android.utils.FakeActionBarManager", "instance" },
			{ "de.alrivel.shop.CoreAdapter", "currentInstance" },
			{ "de.alrivel.entity.Profile", "instancePrototype" },
			{ "de.alrivel.locate.GeoLocator", "instance" },
			{ "de.alrivel.locate.InteractiveGeoLocator", "instance" } };

	@BeforeClass
	public static void startServer() {
		StubServer.ensureStarted();
	}

	/**
	 * Ends the shop core as leaving the shop does, then lets the core calls still queued on
	 * AsyncTask's serial executor end (they get null): Robolectric drops the main looper's queue
	 * after a test, so a call left waiting for the UI thread would hold up the next tests' core calls.
	 * Requests still under way end too.
	 * Then the app's singletons are dropped.
	 */
	@After
	public void dropSingletons() throws Exception {
		Method kill = CoreAdapter.class.getDeclaredMethod("killWebView");
		kill.setAccessible(true);
		if (CoreAdapter.getInstance() != null) kill.invoke(CoreAdapter.getInstance());
		AtomicBoolean drained = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
		waitUntil(drained::get);
		// requests still under way on the pool answer now, not in the next test
		waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Profile's state and listeners are statics too: a new start finds nobody logged in
		Field state = Profile.class.getDeclaredField("state");
		state.setAccessible(true);
		state.set(null, Profile.ProfileState.LOGGED_OUT);
		for (String listeners : new String[] { "stateListeners", "refreshListeners" }) {
			Field field = Profile.class.getDeclaredField(listeners);
			field.setAccessible(true);
			((Set<?>) field.get(null)).clear();
		}
	}

	/** A new account on the server with a unique name starting with prefix and the e-mail address name@example.org. */
	protected static Accounts.Account newAccount(String prefix, String password) {
		String name = prefix + System.nanoTime();
		return StubServer.running().accounts.create(name, name + "@example.org", password, false);
	}

	/** Logs the account in with its password hash (Profile.loginWithHash) and waits until it is logged in. */
	protected static void login(Accounts.Account account) {
		Profile.loginWithHash(RuntimeEnvironment.getApplication(), account.username, account.hash, (status, message) -> { }, 0, true);
		waitUntil(Profile::isLoggedIn);
	}

	/** StartActivity on the first delivery area of the server's data, as a deep link opens it, set up. */
	protected static ActivityController<StartActivity> startOnAnArea() {
		StubData data = StubServer.running().data;
		String area = Json.write(data.areaJson(data.areas.values().iterator().next()));
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(area), RuntimeEnvironment.getApplication(), StartActivity.class);
		return Robolectric.buildActivity(StartActivity.class, link).setup();
	}

	/** Runs the main looper until the condition holds; replies arrive through AsyncTask. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The resource id of the drawable that the image view shows. */
	protected static int drawableId(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** The texts of the shown text views below the view (visible views only), depth first; empty texts are left out. */
	protected static List<String> texts(View root) {
		return texts(root, false);
	}

	/** The texts of the shown text views on the activity's screen; empty texts are left out. */
	protected static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** The texts of the shown text views below the view (visible views only), depth first; empty texts too if withEmpty. */
	protected static List<String> texts(View root, boolean withEmpty) {
		List<String> out = new ArrayList<>();
		if (root.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (root instanceof TextView && (withEmpty || ((TextView) root).getText().length() > 0)) {
			out.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) root).getChildAt(i), withEmpty));
			}
		}
		return out;
	}
}
