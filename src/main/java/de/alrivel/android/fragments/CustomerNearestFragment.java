/*
 * Finds shops of the configured store chain within 50 km of the device's location and lists them
 * nearest first. Each time the page becomes visible, locateAndDisplayStores decides whether to
 * reuse a recent location held by CustomerStartActivity, start a fresh lookup with this fragment
 * as the delegate, or show the empty-list notice. Both a usable stored location and a new one from
 * onLocationChange lead to getStoresNearest, whose response string createStoreList parses into the
 * list adapter. The raw response is kept in stores so it survives recreation through the saved
 * instance state and is parsed again.
 */
package de.alrivel.android.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.alrivel.R;
import de.alrivel.android.activities.CustomerStartActivity;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.adapter.CustomerStoreListAdapter;
import de.alrivel.entity.CustomerStoreListItem;
import de.alrivel.entity.CustomerStoreListShop;
import de.alrivel.entity.Shop;
import de.alrivel.locate.LocationResultDelegate;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerNearestFragment extends SherlockFragment implements LocationResultDelegate {
	private static final String SAVED_GPS_STORES = "de.alrivel.android.fragments.CustomerNearestFragment.Stores";
	/**
	 * Ten minutes in milliseconds (60 * 10 * 1000 = 600000); a location older than this is treated
	 * as stale and looked up again.
	 */
	private static final int LOCATION_LIFETIME = 60 * 10 * 1000;
	/**
	 * 50 000 metres, compared against Location.distanceTo, which returns metres.
	 */
	private static final int MAX_DISTANCE = 1000 * 50;

	/**
	 * Raw JSON response from the store list request, saved and restored unchanged.
	 */
	private String stores;
	private List<CustomerStoreListItem> shops;
	private ListView storelist;
	private ProgressBar progressBar;
	private TextView info;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.customer_nearest, container, false);

		storelist = (ListView) rootView.findViewById(R.id.customer_nearest_storelist);
		progressBar = (ProgressBar) rootView.findViewById(R.id.customer_nearest_progressbar);
		info = (TextView) rootView.findViewById(R.id.customer_nearest_info);

		// Restoring re-parses the saved JSON instead of fetching again.
		if (savedInstanceState != null) {
			stores = savedInstanceState.getString(SAVED_GPS_STORES);
			createStoreList(stores);
		}

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SAVED_GPS_STORES, stores);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		CustomerStartActivity custom = (CustomerStartActivity) getSherlockActivity();

		// The hint can arrive before the fragment is attached, when the activity is still null, so
		// the title and lookup run only once it is attached.
		if (isVisibleToUser && custom != null) {
			custom.getSupportActionBar().setTitle(custom.getResources().getString(R.string.customer_nearest_title, custom.getResources().getString(R.string.app_name)));
			locateAndDisplayStores();
		}
	}

	private void locateAndDisplayStores() {
		final CustomerStartActivity custom = (CustomerStartActivity) getSherlockActivity();

		info.setVisibility(View.GONE);

		// There are three cases. A location newer than ten minutes with no list yet fetches stores
		// directly. A missing or stale location starts a new lookup whose result arrives in
		// onLocationChange. Otherwise an already loaded empty list shows the no-shop notice. For
		// example, a location taken 4 minutes ago gives time + 600000 ms still ahead of now, so
		// the first case applies if shops is null.
		if (custom.getLocation() != null && shops == null && custom.getLocation().getTime() + LOCATION_LIFETIME > new Date().getTime()) {
			progressBar.setVisibility(View.VISIBLE);
			getStoresNearest();
		}
		else if (custom.getLocation() == null || custom.getLocation().getTime() + LOCATION_LIFETIME < new Date().getTime()) {
				progressBar.setVisibility(View.VISIBLE);
				custom.getGeoLocator().setLocationResultDelegate(this);
				// When the locator is not ready yet, only the delegate is registered here.
				if (custom.isLocatorReady())
					custom.getGeoLocator().startFindCurrentLocation(custom);
		}
		else if (shops != null && shops.size() == 0) {
			info.setVisibility(View.VISIBLE);
			info.setText(custom.getResources().getString(R.string.customer_nearest_no_shop));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.customer_nearest_menu, menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		CustomerStartActivity custom = (CustomerStartActivity) getSherlockActivity();

		switch (item.getItemId()) {
			case R.id.customer_nearest_locate:
				// Clearing the stored location forces the stale-location case, so a new position
				// is looked up.
				custom.setLocation(null);
				locateAndDisplayStores();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void createStoreList(String data) {
		if (data != null && getSherlockActivity() != null) {
			stores = data;
			final Location location = ((CustomerStartActivity) getSherlockActivity()).getLocation();

			try {
				JSONObject jsonObject = new JSONObject(data);
				// Only a response with success equal to 1 is turned into a list.
				if (jsonObject.optInt("success") == 1) {
					JSONArray jsonStores = jsonObject.optJSONArray("stores");
					List<Shop> shopsAll = new ArrayList<Shop>();

					for (int i = 0; i < jsonStores.length(); i++) {
						JSONObject json = (JSONObject) jsonStores.get(i);
						final Shop shop = new Shop(json);
						// Shops without coordinates, or 50 km or farther away, are dropped; a shop
						// at 12 000 m is kept, one at 50 000 m is not.
						if (shop.getLocation() != null && shop.getLocation().distanceTo(location) < MAX_DISTANCE)
							shopsAll.add(shop);
					}

					// Sorts ascending by distance, so shops at 1200 m and 300 m end up ordered 300
					// m, then 1200 m.
					Collections.sort(shopsAll, new Comparator<Shop>() {
						@Override
						public int compare(Shop a, Shop b) {
							return a.getLocation().distanceTo(location) == b.getLocation().distanceTo(location) ? 0 : a.getLocation().distanceTo(location) < b.getLocation().distanceTo(location) ? -1 : 1;
						}
					});

					shops = new ArrayList<CustomerStoreListItem>();

					for (Shop shop : shopsAll) {
						// Each item carries its computed distance for the adapter to display.
						shops.add(new CustomerStoreListShop(shop, shop.getLocation().distanceTo(location)));
					}

					if(shops.size() == 0) {
						info.setVisibility(View.VISIBLE);
						info.setText(getSherlockActivity().getResources().getString(R.string.customer_nearest_no_shop));
					}
				}
			} catch (JSONException e) {
				// A malformed response leaves the list view as it was.
				e.printStackTrace();
				return;
			}

			// The activity is checked again because the fragment may have been detached meanwhile.
			// Taps on shop rows open that shop, and other item types are ignored.
			if (getSherlockActivity() != null) {
				final CustomerStoreListAdapter adapter = new CustomerStoreListAdapter(getSherlockActivity(), shops);
				storelist.setAdapter(adapter);

				storelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> l, View v, int position, long id) {
						CustomerStoreListItem item = adapter.getItem(position);

						if (item instanceof CustomerStoreListShop) {
							final Shop shop = ((CustomerStoreListShop) item).getShop();

							ShopActivity.enterShop(getSherlockActivity(), null, shop, CustomerNearestFragment.this.getResources().getDrawable(R.drawable.actionbar_icon), null);
						}
					}
				});
			}
		}
	}

	private void getStoresNearest() {
		NetworkRequest loginRequest = new NetworkRequest() {
			@Override
			public String getRequestDestination() {
				// The chain identifier comes from the JVM system property "schain" and is appended
				// as a query parameter.
				return "/storelist/schain?schain="+System.getProperty("schain");
			}
			@Override
			public void requestFailed(Exception exception) {
				CustomerNearestFragment.this.progressBar.setVisibility(View.GONE);
				CustomerNearestFragment.this.info.setVisibility(View.VISIBLE);
				CustomerNearestFragment.this.info.setText(R.string.no_connection_try_again);
				return;
			}

			@Override
			public void plainTextRequestCompleted(String content) {
				CustomerNearestFragment.this.progressBar.setVisibility(View.GONE);
				CustomerNearestFragment.this.createStoreList(content);
			}
		};

		NetworkManager.getInstance().startAsyncNetworkRequest(loginRequest);
	}

	@Override
	public void onLocationChange(final Location loc) {
		final CustomerStartActivity custom = (CustomerStartActivity) getSherlockActivity();

		// The location is stored on the activity first, so createStoreList measures distances from
		// it.
		custom.setLocation(loc);
		if (loc != null)
			getStoresNearest();
		else {
			// The view changes are posted with runOnUiThread; with no location, the spinner is
			// replaced by the no-GPS notice.
			custom.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					info.setVisibility(View.VISIBLE);
					info.setText(custom.getResources().getString(R.string.location_no_gps));
				}
			});
		}
	}
}
