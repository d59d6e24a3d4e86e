/*
 * Lets the user pick a delivery area from a zip-code autocomplete in the action bar, fetches the
 * stores for that area and lists them, opening a shop when one is tapped. Choosing a suggestion
 * sets area and calls loadData, which resets the views, shows the progress bar and starts
 * getStores. The response goes to createStoreList, which parses it, reveals either the list or the
 * info text, and wires the item click handler. The raw response string and the area are saved with
 * the instance state, so a recreated view can rebuild the list without a new request. Views are
 * bound in onCreateView, and every later path relies on them.
 */
package de.alrivel.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.alrivel.R;
import de.alrivel.android.activities.ShopActivity;
import de.alrivel.android.adapter.CustomerStoreListAdapter;
import de.alrivel.android.adapter.ZipCodeCompletionArrayAdapter;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.AddressAutoCompleteTextView;
import de.alrivel.entity.CustomerStoreListItem;
import de.alrivel.entity.CustomerStoreListShop;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Shop;
import de.alrivel.networking.NetworkManager;
import de.alrivel.networking.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSearchFragment extends SherlockFragment {


    //state saving related
    private static final String SAVED_DELIVERY_AREA = "de.alrivel.android.fragments.CustomerSearchFragment.DeliveryArea";
    private static final String SAVED_SHOP_LIST = "de.alrivel.android.fragments.CustomerSearchFragment.ShopList";

    //layout
    private ListView storelist;
    private TextView info;
    private LinearLayout dataContainer;
    private RelativeLayout layoutContainer;
    private ProgressBar progressBar;
    /**
     * Currently selected area; null until a suggestion is chosen or state is restored. The title,
     * the store request and enterShop all read it.
     */
    private DeliveryArea area;
    private List<CustomerStoreListItem> shops;
    private MenuItem searchItem;
    /**
     * Last raw JSON response handed to createStoreList. It is saved and restored as text so the
     * list can be parsed again instead of fetched again.
     */
    private String shopList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.customer_search, container, false);
        storelist = (ListView) rootView.findViewById(R.id.customer_search_storelist);
        info = (TextView) rootView.findViewById(R.id.customer_search_info);
        dataContainer = (LinearLayout) rootView.findViewById(R.id.customer_search_data_container);
        layoutContainer = (RelativeLayout) rootView.findViewById((R.id.customer_search_layout_container));
        progressBar = (ProgressBar) rootView.findViewById(R.id.customer_search_progressbar);

        if(savedInstanceState != null)
        {
            area = savedInstanceState.getParcelable(SAVED_DELIVERY_AREA);
            shopList = savedInstanceState.getString(SAVED_SHOP_LIST);
            // Both the area and the response must have been saved; with only one of them the
            // fragment stays in its initial layout.
            if(area != null && shopList != null)
            {
                // updateVisibility hides both the list and the info text first, so createStoreList
                // can reveal just the one that fits the parsed result.
                updateVisibility();
                createStoreList(shopList);
            }
        }

        // Without this the fragment gets no onCreateOptionsMenu call and the search item is never
        // added.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // area may still be null here; the restore path in onCreateView checks for that before
        // using it.
        outState.putParcelable(SAVED_DELIVERY_AREA, area);
        outState.putString(SAVED_SHOP_LIST, shopList);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        SherlockFragmentActivity activity = this.getSherlockActivity();
        // The activity can be null while the fragment is detached, and the title is only changed
        // when this page becomes visible.
        if(isVisibleToUser && activity != null)
        {
            // With no area the app name is shown; otherwise zip and city are joined by a space,
            // e.g. zip 10115 and city Berlin give "10115 Berlin", the same format loadData sets.
            if(area == null)
            {
                activity.getSupportActionBar().setTitle(activity.getResources().getString(R.string.app_name));
            }
            else
            {
                activity.getSupportActionBar().setTitle(area.getZipcode() + " " + area.getCity());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.customer_search_menu, menu);
        // Kept in a field so loadData can collapse the search view once an area is chosen.
        searchItem = menu.findItem(R.id.customer_search_item);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem)
            {
                // A new adapter is attached and the text cleared on every expand, so each search
                // starts empty.
                final AddressAutoCompleteTextView tv = (AddressAutoCompleteTextView) menuItem.getActionView().findViewById(R.id.customer_ab_search);
                ZipCodeCompletionArrayAdapter adapter = new ZipCodeCompletionArrayAdapter(
                        getSherlockActivity(),
                        R.layout.customer_search_row,
                        R.id.customer_search_row_zip,
                        R.id.customer_search_row_sub);
                tv.setAdapter(adapter);
                tv.setText("");
                tv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The adapter's item is cast to DeliveryArea and becomes the current area
                        // before loadData reads it.
                        area = (DeliveryArea) adapterView.getAdapter().getItem(i);

                        tv.clearListSelection();
                        tv.dismissDropDown();
                        tv.clearFocus();
                        Utils.hideSoftKeyboard(getSherlockActivity());
                        // loadData collapses searchItem, which in turn runs
                        // onMenuItemActionCollapse and hides the keyboard again.
                        loadData();
                    }
                });

                // Suggestions start appearing after the first typed character.
                tv.setThreshold(1);
                tv.requestFocus();
                Utils.showSoftKeyboard(tv);

                // Returning true lets the action view expand; the collapse handler likewise
                // returns true so it can close.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem)
            {
                Utils.hideSoftKeyboard(getSherlockActivity());
                return true;
            }
        });
    }

    /**
     * Parses a store-list response and fills the list. Entries of stores become Shop objects
     * wrapped as list items only when success equals 1; any other value yields an empty list and
     * the info text. On a JSON error it returns before any adapter is set, leaving both the list
     * and the info text hidden.
     */
    private void createStoreList(String data)
    {
        if(data == null)
            return;

        // Stored before parsing, so even a response that fails to parse is what gets saved with
        // the state.
        shopList = data;
        try
        {
            final JSONObject jo = new JSONObject(data);

            //create shop list
            shops = new ArrayList<CustomerStoreListItem>();
            if(jo.optInt("success") == 1)
            {
                JSONArray stores = jo.optJSONArray("stores");
                for (int i = 0; i < stores.length(); i++)
                {
                    JSONObject shopJson = (JSONObject) stores.get(i);
                    Shop shop = new Shop(shopJson);
                    shops.add(new CustomerStoreListShop(shop));
                }
            }

            if(shops.size() == 0)
            {
               info.setVisibility(View.VISIBLE);
            }
            else
            {
                storelist.setVisibility(View.VISIBLE);
            }

        }
        catch(JSONException e)
        {
            e.printStackTrace();
            return;
        }

        // Without an attached activity no adapter can be built; the visibility chosen above still
        // stands.
        if(getSherlockActivity() == null)
        {
            return;
        }

        final CustomerStoreListAdapter adapter = new CustomerStoreListAdapter(getSherlockActivity(), shops);
        storelist.setAdapter(adapter);
        storelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                CustomerStoreListItem item = adapter.getItem(i);
                // Only CustomerStoreListShop items open a shop; other item kinds are ignored.
                if(item instanceof CustomerStoreListShop) {
                    final Shop shop = ((CustomerStoreListShop) item).getShop();
                    // The current area is passed along with the shop and the action bar icon.
                    ShopActivity.enterShop(getSherlockActivity(),
                                        area,
                                        shop,
                                        getResources().getDrawable(R.drawable.actionbar_icon),
                                        null);
                }

            }
        });
    }

    /**
     * Order matters: the title reads area, so area must already be set. The views are reset before
     * the progress bar is shown so no old list or info text remains. The request starts last.
     */
    private void loadData()
    {
        this.getSherlockActivity().getSupportActionBar().setTitle(area.getZipcode() + " " + area.getCity());
        updateVisibility();
        progressBar.setVisibility(View.VISIBLE);
        searchItem.collapseActionView();
        getStores();
    }

    private void updateVisibility()
    {
        layoutContainer.setVisibility(View.GONE);
        dataContainer.setVisibility(View.VISIBLE);
        storelist.setVisibility(View.GONE);
        info.setVisibility(View.GONE);
    }

    private void getStores()
    {
        NetworkManager.getInstance().startAsyncNetworkRequest(new NetworkRequest() {
            @Override
            public String getRequestDestination() {
                // The area identifier forms the path, and the system property named schain is
                // appended as the query value.
                return "/storelist/" + area.getAreaIdentifier() + "?schain=" + System.getProperty("schain");
            }
            @Override
            public void requestFailed(Exception reason) {
                // On failure the info text is shown, the same view used for an empty result.
                progressBar.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
            }
            @Override
            public void plainTextRequestCompleted(final String data) {
                progressBar.setVisibility(View.GONE);
                createStoreList(data);
            }
        });
    }


}
