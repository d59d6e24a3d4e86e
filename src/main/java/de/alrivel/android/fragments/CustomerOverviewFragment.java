/*
 * Loads all shops of the configured store chain and lists them alphabetically by city, with a
 * header before each new initial letter. The first time the page becomes visible without a list,
 * getCustomerStores requests the store list and passes the response string to createStoreList,
 * which builds the grouped items and the adapter. The raw response is kept in stores and saved in
 * the instance state, so a recreated fragment re-parses it instead of fetching again.
 */
package de.alrivel.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

import de.alrivel.R;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.adapter.CustomerStoreListAdapter;
import de.alrivel.entity.CustomerStoreListHeader;
import de.alrivel.entity.CustomerStoreListItem;
import de.alrivel.entity.CustomerStoreListShop;
import de.alrivel.entity.Shop;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerOverviewFragment extends SherlockFragment {

	private static final String SAVED_STORES = "de.alrivel.android.fragments.CustomerOverviewFragment.Stores";

	private String stores;
	private List<CustomerStoreListItem> shops;
	private ListView storelist;
	private ProgressBar progressBar;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.customer_overview, container, false);

		storelist = (ListView) rootView.findViewById(R.id.customer_overview_storelist);
		progressBar = (ProgressBar) rootView.findViewById(R.id.customer_overview_progressbar);

		if (savedInstanceState != null) {
			stores = savedInstanceState.getString(SAVED_STORES);
			createStoreList(stores);
		}

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SAVED_STORES, stores);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser && getSherlockActivity() != null) {
			getSherlockActivity().getSupportActionBar().setTitle(getSherlockActivity().getResources().getString(R.string.customer_overview_title, getSherlockActivity().getResources().getString(R.string.app_name)));

			// shops stays null until a response has been parsed, and is null again after a parse
			// error, so the request repeats only in those cases.
			if (shops == null) {
				progressBar.setVisibility(View.VISIBLE);
				getCustomerStores();
			}
		}
	}

	private void createStoreList(String data) {
		if (data != null) {
			stores = data;

			shops = new ArrayList<CustomerStoreListItem>();

			try {
				JSONObject jsonObject = new JSONObject(data);
				if (jsonObject.optInt("success") == 1) {
					JSONArray jsonStores = jsonObject.optJSONArray("stores");
					List<Shop> shopsAll = new ArrayList<Shop>();

					for (int i = 0; i < jsonStores.length(); i++) {
						JSONObject json = (JSONObject) jsonStores.get(i);
						final Shop shop = new Shop(json);
						shopsAll.add(shop);
					}

					Collections.sort(shopsAll, new Comparator<Shop>() {
						@Override
						public int compare(Shop a, Shop b) {
							// Orders by city with String.compareTo, which compares character
							// codes, so the ordering is case-sensitive.
							return a.getCity().compareTo(b.getCity());
						}
					});

					// A header is added whenever a city's first letter differs from that of the
					// previous shop, and only the first header receives the total shop count. For
					// cities Aachen, Augsburg and Berlin the items become header A (3), Aachen,
					// Augsburg, header B, Berlin.
					for (Shop shop : shopsAll) {
						String letter = shop.getCity().charAt(0) + "";
						// The last item can be cast to a shop because every header is immediately
						// followed by a shop.
						if (shops.size() == 0 || !((CustomerStoreListShop) shops.get(shops.size() - 1)).getShop().getCity().substring(0, 1).equals(letter)) {
							if (shops.size() == 0)
								shops.add(new CustomerStoreListHeader(letter, shopsAll.size()));
							else
								shops.add(new CustomerStoreListHeader(letter));
						}
						shops.add(new CustomerStoreListShop(shop));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Resetting to null lets the next visible hint request the list again.
				shops = null;
				return;
			}

			if (getSherlockActivity() != null) {
				final CustomerStoreListAdapter adapter = new CustomerStoreListAdapter(getSherlockActivity(), shops);
				storelist.setAdapter(adapter);

				// Taps on headers are ignored; only shop rows open a shop.
				storelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> l, View v, int position, long id) {
						CustomerStoreListItem item = adapter.getItem(position);

						if (item instanceof CustomerStoreListShop) {
							final Shop shop = ((CustomerStoreListShop) item).getShop();

							ShopActivity.enterShop(getSherlockActivity(), null, shop, CustomerOverviewFragment.this.getResources().getDrawable(R.drawable.actionbar_icon), null);
						}
					}
				});
			}
		}
	}

	private void getCustomerStores() {
		NetworkRequest loginRequest = new NetworkRequest() {
			@Override
			public String getRequestDestination() {
				return "/storelist/schain?schain="+System.getProperty("schain");
			}
			@Override
			public void requestFailed(Exception exception) {
				// Only the spinner is hidden on failure; shops stays null, so the list is fetched
				// again the next time the page becomes visible.
				CustomerOverviewFragment.this.progressBar.setVisibility(View.GONE);
				return;
			}

			@Override
			public void plainTextRequestCompleted(String content) {
				CustomerOverviewFragment.this.progressBar.setVisibility(View.GONE);
				CustomerOverviewFragment.this.createStoreList(content);
			}
		};

		NetworkManager.getInstance().startAsyncNetworkRequest(loginRequest);
	}
}
