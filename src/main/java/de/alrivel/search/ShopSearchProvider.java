package de.alrivel.search;

import de.alrivel.android.utils.IAsynchronousDataProvider;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Shop;
import de.alrivel.entity.StoreList;

import java.util.List;

/**
 * This interface describes provides interfaces for executing shop searches.
 */
public interface ShopSearchProvider {

	/**
	 * Describes how searching for a store list works from the server's
	 * perspective, using a schain and area identifier.
	 * 
	 * @param schain
	 *            The schain name as found in the schain table.
	 *            Case is ignored. There must be exactly one match or a request
	 *            error must be thrown.
	 * @return A StoreList object containing the matches, or NULL if nothing has
	 *         been found behind the given schain/list id.
	 */
	public IAsynchronousDataProvider<StoreList> getStoreListBySChain(
			String schain);
	
	/**
	 * Describes how searching for a store list works from the server's
	 * perspective, using a list identifier.
	 * 
	 * @param area
	 *            The delivery area whose identifier is used as list identifier.
	 * @return A StoreList object containing the matches, or NULL if nothing has
	 *         been found behind the given schain/list id.
	 */
	public IAsynchronousDataProvider<StoreList> getStoreListByDeliveryArea(final DeliveryArea area);
    
	
	/**
	 * Describes how searching for a store list works from the server's
	 * perspective, using a device id (testing only).
	 * 
	 * @param deviceId
	 *            The device id as found in the android_device table.
	 * @return A StoreList object containing the matches, or NULL if nothing has
	 *         been found behind the given device id.
	 */
	public IAsynchronousDataProvider<StoreList> getStoreListByTestingDevice(final String deviceId);
	

	/**
	 * Describes how to search for a Shop list (not store list) using a list identifier.
	 * @param deliveryArea The delivery area to search
	 * @return A list of Shops matching the delivery area identifier, or an empty list
	 * 		   if nothing can be found.
	 */
	public IAsynchronousDataProvider<List<Shop>> getShopsByDeliveryArea(final DeliveryArea deliveryArea);
	
	
	/**
	 * Describes how searching for shops within a geo location works from the
	 * server's perspective (i.e. at the mobile tier).
	 * 
	 * @param lat_in_e6
	 *            Latitude in microdegrees (!)
	 * @param lon_in_e6
	 *            Longitude in microdegrees (!)
	 * @param radius_in_meters
	 *            The radius of the area, in meters.
	 * @return A List of Shops.
	 */
	public IAsynchronousDataProvider<List<Shop>> getShopsByGeoRadius(
			double lat_in_e6, double lon_in_e6, float radius_in_meters);

}
