/*
 * Turns each search query into a JSON network request and returns that request's data provider at
 * once, so callers never block while the server is asked. Each method builds an anonymous request
 * subclass whose getRequestDestination assembles the relative path from the captured arguments. It
 * then hands the request to the shared NetworkManager, which starts it asynchronously. Store lists
 * are parsed by JsonStoreListNetworkRequest, while shops and delivery areas use
 * JsonListNetworkRequest with the entity class to parse into. The one instance is created lazily
 * and has no instance fields.
 */
package de.alrivel.search;

import android.util.Log;

import de.alrivel.android.utils.IAsynchronousDataProvider;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Shop;
import de.alrivel.entity.StoreList;
import de.alrivel.networking.JsonListNetworkRequest;
import de.alrivel.networking.JsonStoreListNetworkRequest;
import de.alrivel.networking.NetworkManager;

import java.util.List;

/**
 * This class is a wrapper for the actual search services. All data to provide
 * are given as parameters and results are returned as future interface pointers
 * (i.e. no blocking operation in UI scope).
 * 
 */
public class SearchProvider implements DeliveryAreaSearchProvider,
		ShopSearchProvider {
	/**
	 * Set on the first getInstance call; because the constructor is private, this is the only
	 * instance there can be.
	 */
	private static SearchProvider instance = null;

	private SearchProvider() {
		// Hide constructor - Singleton pattern
	}

	public static SearchProvider getInstance() {
		if (instance == null) {
			instance = new SearchProvider();
		}
		return instance;
	}

	@Override
	public IAsynchronousDataProvider<StoreList> getStoreListBySChain(
			final String schain) {
		// The schain argument is concatenated into the path as given, e.g. "abc" gives
		// "storelist/schain?schain=abc".
		JsonStoreListNetworkRequest request = new JsonStoreListNetworkRequest() {

			@Override
			public String getRequestDestination() {
				return "storelist/schain?schain=" + schain;
			}

		};
		// The request is started before the provider is returned, so the caller receives a handle
		// to a request that is already running.
		NetworkManager.getInstance().startAsyncNetworkRequest(request);
		return request.getDataProvider();
	}
	
	@Override
	public IAsynchronousDataProvider<StoreList> getStoreListByDeliveryArea(final DeliveryArea area) {
		JsonStoreListNetworkRequest request = new JsonStoreListNetworkRequest() {

			@Override
			public String getRequestDestination() {
				
				// Reading with a default of "" treats an unset property and an empty one alike.
				// The property is read each time getRequestDestination runs, not when the request
				// is created.
				if (System.getProperty("schain", "").equals("")) {
					return "storelist/" + area.getAreaIdentifier();
				} else {
					// For example, area identifier "10115" with the schain property "x" gives
					// "storelist/10115?schain=x".
					return "storelist/" + area.getAreaIdentifier() + "?schain=" + System.getProperty("schain");
				}
			}

		};
		NetworkManager.getInstance().startAsyncNetworkRequest(request);
		return request.getDataProvider();
	}
	
	@Override
	public IAsynchronousDataProvider<StoreList> getStoreListByTestingDevice(final String deviceId) {
		JsonStoreListNetworkRequest request = new JsonStoreListNetworkRequest() {

			@Override
			public String getRequestDestination() {
				return "storelist/00000?device=" + deviceId;
			}
			
			@Override
			public void plainTextRequestCompleted(String text) {
				Log.d("SearchProvider", "Device " + deviceId + " has requested test shop list.");
				super.plainTextRequestCompleted(text);
			}

		};
		NetworkManager.getInstance().startAsyncNetworkRequest(request);
		return request.getDataProvider();
	}	
	
	@Override
	public IAsynchronousDataProvider<List<Shop>> getShopsByDeliveryArea(final DeliveryArea area) {
		// Uses the same destination as getStoreListByDeliveryArea, but the response is parsed as a
		// list of Shop objects through Shop.class instead of as a StoreList.
		JsonListNetworkRequest<Shop> request = new JsonListNetworkRequest<Shop>(Shop.class) {

			@Override
			public String getRequestDestination() {
				
				if (System.getProperty("schain", "").equals("")) {
					return "storelist/" + area.getAreaIdentifier();
				} else {
					return "storelist/" + area.getAreaIdentifier() + "?schain=" + System.getProperty("schain");
				}
			}

		};
		NetworkManager.getInstance().startAsyncNetworkRequest(request);
		return request.getDataProvider();
	}

	@Override
	public IAsynchronousDataProvider<List<Shop>> getShopsByGeoRadius(
			double lat_in_e6, double lon_in_e6, float radius_in_meters) {
		return null;
	}

	@Override
	public IAsynchronousDataProvider<List<DeliveryArea>> getDeliveryAreasByStoreId(
			final int storeId) {
		// DeliveryArea.class tells the request which element type to parse the JSON list into.
		JsonListNetworkRequest<DeliveryArea> request = new JsonListNetworkRequest<DeliveryArea>(
				DeliveryArea.class) {

			@Override
			public String getRequestDestination() {
				// For example, storeId 42 gives "zipsearch?store_id=42".
				return "zipsearch?store_id=" + storeId;
			}

		};
		NetworkManager.getInstance().startAsyncNetworkRequest(request);
		return request.getDataProvider();
	}

	@Override
	public IAsynchronousDataProvider<List<DeliveryArea>> getDeliveryAreasByZipCode(
			final String zip) {
		JsonListNetworkRequest<DeliveryArea> request = new JsonListNetworkRequest<DeliveryArea>(
				DeliveryArea.class) {

			@Override
			public String getRequestDestination() {
				return "zipsearch?zip=" + zip;
			}

		};
		NetworkManager.getInstance().startAsyncNetworkRequest(request);
		return request.getDataProvider();
	}
	
	@Override
	public IAsynchronousDataProvider<List<DeliveryArea>> getDeliveryAreasByGeoRadius(
			final double lat_in_e6, final double lon_in_e6,
			final float radius_in_meters) {
		JsonListNetworkRequest<DeliveryArea> request = new JsonListNetworkRequest<DeliveryArea>(
				DeliveryArea.class) {

			@Override
			public String getRequestDestination() {
				// Uses Java's default number-to-string conversion and sends the values as given,
				// in microdegrees. For example, 52520000.0, 13405000.0 and 500f give
				// "zipsearch?geo=52520000.0,13405000.0,500.0".
				return "zipsearch?geo=" + lat_in_e6 + "," + lon_in_e6 + "," + radius_in_meters;
			}

		};
		NetworkManager.getInstance().startAsyncNetworkRequest(request);
		return request.getDataProvider();
	}
}
