/*
 * Checks that the running application object is the app's own application class, that its start
 * set the system property schain, and that the network, device information, favourite and address
 * managers each have an instance once the application has started.
 */
package de.alrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.alrivel.android.FlyingPizzaApplication;
import de.alrivel.android.utils.DeviceInformation;
import de.alrivel.entity.AddressManager;
import de.alrivel.entity.FavoriteManager;
import de.alrivel.networking.NetworkManager;

public class ApplicationTest extends AppTest {

	@Test
	public void applicationStartsWithItsManagers() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof FlyingPizzaApplication);
		assertEquals("flying-pizza", System.getProperty("schain"));
		// getInstance throws where onCreate did not create the instance
		assertNotNull(NetworkManager.getInstance());
		assertNotNull(DeviceInformation.getInstance());
		assertNotNull(FavoriteManager.getInstance());
		assertNotNull(AddressManager.getInstance());
	}
}
