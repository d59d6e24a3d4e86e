/*
 * Tests the zip-code search of delivery areas against the stub data: a known code gives two areas
 * in one city, and an unknown code gives none.
 */
package de.alrivel.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import de.alrivel.AppTest;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.shop.ShopTest;

public class ZipSearchTest extends AppTest {

	private static List<DeliveryArea> search(String zip) throws Exception {
		// ShopTest.await blocks until the provider's result arrives.
		return ShopTest.await(SearchProvider.getInstance().getDeliveryAreasByZipCode(zip));
	}

	@Test
	public void zipCodeGivesItsDeliveryAreas() throws Exception {
		List<DeliveryArea> areas = search("80469");
		assertEquals(2, areas.size());
		for (DeliveryArea area : areas) {
			assertEquals("80469", area.getZipcode());
			assertEquals("München", area.getCity());
		}
	}

	@Test
	public void unknownZipCodeGivesNoArea() throws Exception {
		assertTrue(search("99999").isEmpty());
	}
}
