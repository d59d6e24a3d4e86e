/*
 * Shows a shop's delivery areas grouped under one header per city, and returns the area the user
 * taps to the calling activity. onCreate reads the Shop parcelable from the intent, flattens its
 * areas into a header and row list through prepareListData, and hands that list to the adapter.
 * The two view-type constants and the two item classes let the adapter tell headers from rows.
 * onItemClick answers RESULT_OK with the chosen area under INTENT_DELIVERY_AREA, while the back
 * button answers RESULT_CANCELED.
 */
package de.alrivel.android.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.alrivel.R;
import de.alrivel.android.adapter.ChooseDeliveryAreaAdapter;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Shop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShopSelectedActivity extends PizzaBaseActivity implements AdapterView.OnItemClickListener
{
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ROW = 1;

    public static final String INTENT_SHOP = "de.alrivel.android.ShopSelection.Shop";
    public static final String INTENT_DELIVERY_AREA = "de.alrivel.android.ShopSelection.DeliveryArea";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_PizzaDe);
        setContentView(R.layout.delivery_area_selector);

        // The caller must put a Shop under INTENT_SHOP. Its area list is then sorted in place by
        // prepareListData.
        Shop shop =  (Shop) getIntent().getParcelableExtra(INTENT_SHOP);

        //the sorted list containing the header and areas
        ChooseDeliveryAreaAdapter listAdapter = new ChooseDeliveryAreaAdapter(this, prepareListData(shop.getAreas()));

        ListView listView = (ListView)findViewById(R.id.deliverySelector_list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        getSupportActionBar().setTitle("Bitte wählen Sie Ihr Liefergebiet");
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.customer_header)));
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Common type for list entries; getRowType returns VIEW_TYPE_HEADER or VIEW_TYPE_ROW so the
     * adapter can pick a layout.
     */
    public interface CustomerListItem
    {
        public int getRowType();
    }
    public class CustomerListHeader implements CustomerListItem
    {
        private String title;

        public CustomerListHeader(String title)
        {
            this.title = title;
        }

        public String getTitle()
        {
            return title;
        }

        public int getRowType()
        {
            return VIEW_TYPE_HEADER;
        }
    }
    public class CustomerListDeliveryArea implements CustomerListItem
    {
        private DeliveryArea area;

        public CustomerListDeliveryArea(DeliveryArea area)
        {
            this.area = area;
        }

        public DeliveryArea getArea()
        {
            return area;
        }

        public int getRowType()
        {
            return VIEW_TYPE_ROW;
        }
    }

    /**
     * Sorts the given list in place by city, then walks it and inserts a header whenever the city
     * differs from the previous row's city. For areas in cities B, A, A the result is header A,
     * row A, row A, header B, row B. An empty list yields an empty list.
     */
    public List<CustomerListItem> prepareListData(List<DeliveryArea> deliveryAreaList)
    {
        List<CustomerListItem> items = new ArrayList<CustomerListItem>();

        // String.compareTo is case-sensitive, so "berlin" sorts after "Zwickau" and gets its own
        // header.
        Collections.sort(deliveryAreaList, new Comparator<DeliveryArea>()
        {
            @Override
            public int compare(DeliveryArea area1, DeliveryArea area2)
            {
                return area1.getCity().compareTo(area2.getCity());
            }
        });

        // When the last item is checked it is always a row, because each header is followed by its
        // row in the same iteration, so the cast holds.
        for (DeliveryArea area : deliveryAreaList)
        {
            // a header row starts each new city
            if (items.size() == 0 || !((CustomerListDeliveryArea)items.get(items.size() - 1)).getArea().getCity().equals(area.getCity()))
                items.add(new CustomerListHeader(area.getCity()));

            items.add(new CustomerListDeliveryArea(area));
        }
        return items;
    }

    @Override
    public void onBackPressed()
    {
        // An empty intent is still attached to the cancel result.
        final Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, final View view, final int position, final long id)
    {
        // Header rows are ignored, so tapping a city title leaves the screen open.
        if (adapter.getItemAtPosition(position) instanceof ShopSelectedActivity.CustomerListDeliveryArea)
        {
            DeliveryArea area = ((ShopSelectedActivity.CustomerListDeliveryArea) adapter.getItemAtPosition(position)).getArea();
            final Intent returnIntent = new Intent();
            returnIntent.putExtra(INTENT_DELIVERY_AREA, area);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }
}
