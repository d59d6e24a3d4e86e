/*
 * Shows an overview of deals grouped by city, fetched from deals_overview, with up to three deals
 * per city and a button that opens a deal search for that city. The raw JSON and the server time
 * it carries are kept so a recreated fragment can rebuild from saved state. prepareData turns the
 * JSON into a sorted City list, and createDealViews inflates one card per city, alternating
 * between two containers when the alternate one exists. prepareData must run before
 * createDealViews, since the latter only reads the cities field. Tapping a deal row requests that
 * store's data and opens the shop with it.
 */
package de.alrivel.android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.entity.City;
import de.alrivel.entity.Deal;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Shop;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsFragment extends ArgumentFragment
{
    private View view;
    /**
     * Kept from onCreateView because createDealViews may run later from a network callback.
     */
    private LayoutInflater inflater;
    private List<City> cities;
    private String json;
    /**
     * Server time from the last successful response, compared against the current time in seconds
     * to decide whether saved data is reused.
     */
    private long servertime;
    private TextView noDealsTv;
    private LinearLayout allDeals;
    private LinearLayout allDealsAlt;
    private ViewStub loadingStub;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        FakeActionBarManager fabm = FakeActionBarManager.getInstance();

        this.inflater = inflater;

        view = inflater.inflate(R.layout.start_all_discounts, null);

        loadingStub = (ViewStub) view.findViewById(R.id.all_deals_loading);
        loadingStub.setVisibility(View.GONE);

        noDealsTv = (TextView) view.findViewById(R.id.all_deals_no_deals);
        noDealsTv.setVisibility(View.GONE);

        allDeals = (LinearLayout) view.findViewById(R.id.all_deals_deal_container);
        allDealsAlt = (LinearLayout) view.findViewById(R.id.all_deals_deal_container_alt);

        if(savedInstanceState != null)
        {
            servertime = savedInstanceState.getLong("time");
            json = savedInstanceState.getString("data");

            // Saved data is reused only while servertime plus 600000 is still greater than the
            // current time in seconds; e.g. a servertime of 1000 stays valid while now is below
            // 601000. Otherwise, or when nothing was saved, the deals are requested again with the
            // loading stub visible.
            if(json != null && servertime + 600000 > (System.currentTimeMillis() / 1000))
            {
                prepareData();
                createDealViews();
            }
            else
            {
                loadingStub.setVisibility(View.VISIBLE);
                getAllDiscounts();
            }
        }
        else
        {
            loadingStub.setVisibility(View.VISIBLE);
            getAllDiscounts();
        }

        fabm.animateToMinimizedState();
        fabm.forceDisplay();

        return view;
    }

    @Override
    public void onNewArguments(Bundle args)
    {

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Before any response arrives, servertime is 0 and json is null; a null json makes the
        // restore path fetch again.
        outState.putLong("time", servertime);
        outState.putString("data", json);
    }

    private void getAllDiscounts()
    {
        NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest()
        {
            @Override
            public void requestFailed(Exception reason)
            {
                loadingStub.setVisibility(View.GONE);
                noDealsTv.setVisibility(View.VISIBLE);
            }

            @Override
            public String getRequestDestination()
            {
                return "deals_overview";
            }

            @Override
            public void plainTextRequestCompleted(String data)
            {
                // Stored before parsing so onSaveInstanceState keeps the raw text even if parsing
                // fails.
                json = data;
                loadingStub.setVisibility(View.GONE);
                prepareData();
                createDealViews();
            }
        });
    }

    /**
     * Rebuilds cities from json. A success value of 1 is required; each key under cities is then a
     * city name whose deals array becomes Deal objects. The no-deals text is shown when success is
     * missing or not 1, when cities is absent, or when the resulting list is empty. A
     * JSONException stops parsing but keeps the cities already added, which are still sorted and
     * shown.
     */
    private void prepareData()
    {
        cities = new ArrayList<City>();

        try
        {
            JSONObject jo = new JSONObject(json);

            if(jo != null && jo.has("success") && jo.optInt("success") == 1)
            {
                // getLong throws when time is absent, which ends parsing through the catch below.
                servertime = jo.getLong("time");
                // This local shadows the field; the field is filled through this.cities.
                JSONObject cities = jo.optJSONObject("cities");

                if(cities != null)
                {
                    Iterator<?> keys = cities.keys();

                    while(keys.hasNext() )
                    {
                        String cityName = (String)keys.next();
                        JSONArray discountList = cities.getJSONObject(cityName).getJSONArray("deals");
                        List<Deal> deals = new ArrayList<Deal>();

                        for(int i = 0; i < discountList.length(); i++)
                        {
                            Deal deal = new Deal(discountList.getJSONObject(i));
                            deals.add(deal);
                        }

                        this.cities.add(new City(cityName, deals));
                    }
                }
                else
                {
                    noDealsTv.setVisibility(View.VISIBLE);
                }

            }
            else
            {
                noDealsTv.setVisibility(View.VISIBLE);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Collections.sort uses City's natural ordering, so City must be Comparable.
        Collections.sort(cities);

        if(cities.isEmpty())
        {
            noDealsTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * City cards go to allDeals at even indexes and to allDealsAlt at odd ones when that container
     * exists; otherwise all go to allDeals. For example, with three cities and both containers,
     * cities 0 and 2 land in allDeals and city 1 in allDealsAlt.
     */
    private void  createDealViews()
    {
        int cityCount = 0;

        for(final City city : this.cities)
        {
            final LinearLayout cityRow;

            if(cityCount % 2 != 0 && allDealsAlt != null)
            {
                // The intended parent is passed for its layout parameters, but the card is only
                // attached at the end, once its rows are added.
                cityRow = (LinearLayout) inflater.inflate(R.layout.all_deals_city, allDealsAlt, false);
            }
            else
            {
                cityRow = (LinearLayout) inflater.inflate(R.layout.all_deals_city, allDeals, false);
            }

            TextView title = (TextView) cityRow.findViewById(R.id.all_deals_row_title);
            TextView button = (TextView) cityRow.findViewById(R.id.all_deals_row_button);

            title.setText(city.getName());
            title.setTypeface(title.getTypeface(), Typeface.BOLD);

            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The city's first deal supplies the zip code for the search area, so a city
                    // without deals does nothing.
                    if(city.getDeals().isEmpty())
                    {
                        return;
                    }
                    DeliveryArea area = DeliveryArea.fromZipcodeAndCityName(city.getDeals().get(0).getZipcode(), city.getName());
                    ((StartActivity) getSherlockActivity()).pushNavigationState(NavigationState.createDealsSearch(area));
                }
            });

            // One-based position of the deal row within this card.
            int dealCount = 1;

            for(final Deal deal : city.getDeals())
            {
                final View dealRow = inflater.inflate(R.layout.all_deals_row, cityRow, false);

                TextView percent = (TextView) dealRow.findViewById(R.id.all_deals_row_percent);
                TextView store = (TextView) dealRow.findViewById(R.id.all_deals_row_store);
                TextView dealType = (TextView) dealRow.findViewById(R.id.all_deals_row_type);
                // With 2 deals, row 2 hides its divider because 2 ≥ min(2, 3); with 5 deals only
                // row 3 does, since later rows are never added.
                ImageView divider = (ImageView) dealRow.findViewById(R.id.all_deals_row_divider);

                // The divider is dropped on the row whose position reaches the number of rows shown.
                if(dealCount >= Math.min(city.getDealCount(), 3))
                {
                    divider.setVisibility(View.GONE);
                }

                percent.setText(String.valueOf(deal.getDiscountValue()));
                store.setText(deal.getStore().getStoreName());
                // Values of 25 or more are labelled TOPDEAL, e.g. 30 gives TOPDEAL and 20 gives
                // DEAL.
                dealType.setText(deal.getDiscountValue() >= 25 ? "TOPDEAL" : "DEAL");

                dealRow.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The store's full data is fetched on each tap; a failed request does
                        // nothing.
                        NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest()
                        {
                            @Override
                            public String getRequestDestination()
                            {
                                return "shop/index?store_id=" + deal.getStore().getStoreId();
                            }

                            @Override
                            public void requestFailed(Exception reason)
                            {

                            }

                            @Override
                            public void plainTextRequestCompleted(String data)
                            {
                                try
                                {
                                    JSONObject shopData = new JSONObject(data).getJSONObject("store");
                                    // The deal's store name is added as displayname before the
                                    // Shop is built from the response's store object.
                                    shopData.put("displayname", deal.getStore().getStoreName());
                                    Shop shop = new Shop(shopData);
                                    // The shop is opened with null in place of the delivery area,
                                    // the icon and the last argument.
                                    ShopActivity.enterShop(
                                                        getSherlockActivity(),
                                                        null,
                                                        shop,
                                                        null,
                                                        null);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });

                cityRow.addView(dealRow);

                // Stops after the third row, so each card lists at most three deals.
                if(dealCount >= 3)
                {
                    break;
                }

                dealCount++;
            }

            if(cityCount % 2 != 0 && allDealsAlt != null)
            {
                allDealsAlt.addView(cityRow);
            }
            else
            {
                allDeals.addView(cityRow);
            }

            cityCount++;
        }
    }
}
