package de.alrivel.search;

import de.alrivel.android.utils.IAsynchronousDataProvider;
import de.alrivel.entity.DeliveryArea;

import java.util.List;

/**
 * Describes searching for delivery areas. Delivery areas define an area where
 * the user can be delivered to. They are used to further narrow down shops, to
 * find the most convenient shop for the user.
 */
public interface DeliveryAreaSearchProvider {

	/**
	 * Get the list of delivery areas based on a store id.
	 * @param storeId
	 *            A Store Id
	 * @return A list of delivery areas, each contains a set of shops.
	 */
	public abstract IAsynchronousDataProvider<List<DeliveryArea>> getDeliveryAreasByStoreId(
			int storeId);

	/**
	 * Get a list of delivery areas based on the ZIP Code. The ZIP Code is
	 * matched against the area identifier. Entries that match are regarded as
	 * delivery areas. In certain projects, there can be situations where one
	 * ZIP code belongs to multiple areas (e.g. district / borough).
	 * 
	 * @param zip_code
	 * @return A list of delivery areas.
	 */
	public abstract IAsynchronousDataProvider<List<DeliveryArea>> getDeliveryAreasByZipCode(
			String zip_code);

	/**
	 * Get a list of delivery areas based on the geo coordinates.
	 * 
	 * @param lat_in_e6
	 *            Latitude in microdegrees (!)
	 * @param lon_in_e6
	 *            Longitude in microdegrees (!)
	 * @param radius_in_meters
	 *            The radius of the area, in meters.
	 * @return A list of delivery areas.
	 */
	public IAsynchronousDataProvider<List<DeliveryArea>> getDeliveryAreasByGeoRadius(
			double lat_in_e6, double lon_in_e6, float radius_in_meters);

}
