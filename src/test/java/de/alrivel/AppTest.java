package de.alrivel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.alrivel.stubs.server.StubServer;

/**
 * Base of the tests: the app under Robolectric against the replacement server, which starts once
 * for all tests. The app's singletons are dropped after each test, so each test starts with a
 * fresh application as the app itself would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static final String[][] SINGLETONS = {
			{ "de.alrivel.networking.NetworkManager", "instance" },
			{ "de.alrivel.android.utils.DeviceInformation", "information" },
			{ "de.alrivel.entity.FavoriteManager", "theInstance" },
			{ "de.alrivel.entity.AddressManager", "theInstance" },
			{ "de.alrivel.android.utils.FakeActionBarManager", "instance" },
			{ "de.alrivel.shop.CoreAdapter", "currentInstance" } };

	@BeforeClass
	public static void startServer() {
		StubServer.ensureStarted();
	}

	@After
	public void dropSingletons() throws Exception {
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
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
}
