/*
 * Renders a mixed list of store rows and section headers for the customer store list. getView
 * reads each item's row type. Type 1 items are cast to CustomerStoreListShop and bound into the
 * store row layout, and type 0 items are cast to CustomerStoreListHeader and bound into the header
 * layout. The same item list goes to ArrayAdapter and into shops, so the base class's count and
 * the lookups here index the same data.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.CustomerStoreListHeader;
import de.alrivel.entity.CustomerStoreListItem;
import de.alrivel.entity.CustomerStoreListShop;
import de.alrivel.entity.Shop;

import java.util.List;

public class CustomerStoreListAdapter extends ArrayAdapter {
	private LayoutInflater vi;
	private List<CustomerStoreListItem> shops;
	private Context context;
	
	public CustomerStoreListAdapter(Context context, List<CustomerStoreListItem> items)
	{
		// Resource id 0 is passed because getView inflates its own layouts instead of using
		// ArrayAdapter's default.
		super(context, 0, items);
		
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.shops = items;
		this.context = context;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // return a view for the shop at that index
        View v = convertView;
        // An item whose row type is neither 0 nor 1 falls through both branches, and convertView
        // is returned as given.
        final CustomerStoreListItem i = this.shops.get(position);

        // row type 1: shop row
        if (i.getRowType() == 1) {
        	Shop shop = ((CustomerStoreListShop)i).getShop();
        	float dist = ((CustomerStoreListShop)i).getDistance();

			// A fresh row is inflated on each call, so every view starts with its layout's default
			// visibilities and no GONE setting below carries over from another row.
			v = vi.inflate(R.layout.customer_storelist_row, parent, false);

			TextView displayName = (TextView) v.findViewById(R.id.customer_storelist_row_displayname);
			TextView address = (TextView) v.findViewById(R.id.customer_storelist_row_address);

			TextView openingHours = (TextView) v.findViewById(R.id.customer_storelist_row_infoContainer_openingContainer_hours);
			TextView deliveryCost = (TextView) v.findViewById(R.id.customer_storelist_row_infoContainer_deliveryContainer_deliveryCost);
			TextView minOrder = (TextView) v.findViewById(R.id.customer_storelist_row_infoContainer_minorderContainer_minOrderValue);

			TextView openingNote = (TextView) v.findViewById(R.id.customer_storelist_row_noDeliveryContainer_text);

			TextView distance = (TextView) v.findViewById(R.id.customer_storelist_row_distance);

			LinearLayout deliveryContainer = (LinearLayout) v.findViewById(R.id.customer_storelist_row_infoContainer_deliveryContainer);
			LinearLayout minOrderContainer = (LinearLayout) v.findViewById(R.id.customer_storelist_row_infoContainer_minorderContainer);
			LinearLayout infoContainer = (LinearLayout) v.findViewById(R.id.customer_storelist_row_infoContainer);
			LinearLayout noDeliveryContainer = (LinearLayout) v.findViewById(R.id.customer_storelist_row_noDeliveryContainer);

			// Example: zipcode 12345, city Town and display name Center give "12345 Town -
			// Center"; a null or empty display name gives "12345 Town".
			displayName.setText(shop.getZipcode() + " " + shop.getCity() + (shop.getCityDisplay() != null && !shop.getCityDisplay().equals("") ? " - " + shop.getCityDisplay() : ""));
			address.setText(shop.getStreetAddress());

			// A distance of 0 or below hides the label instead of showing a zero distance.
			if (dist > 0) {
				distance.setText(context.getResources().getString(R.string.customer_nearest_distance, Utils.meterToKilometerString(dist)));
			} else {
				distance.setVisibility(View.GONE);
			}

			// Either condition swaps the hours, delivery and minimum order block for the opening
			// note; otherwise the note block is hidden.
			if (!shop.isActive() || shop.getWillOpenIn() == -1) {
				infoContainer.setVisibility(View.GONE);
				openingNote.setText(shop.getOpeningNote());
			} else {
				noDeliveryContainer.setVisibility(View.GONE);
				// Example: "11:00-14:00, 17:00-22:00" becomes "11:00 - 14:00" and "17:00 - 22:00"
				// on separate lines.
				openingHours.setText(shop.getOpeningHoursReadable().replace("-", " - ").replace(", ", "\n"));

				// A cost of 0 hides the whole delivery container, and the same rule applies to the
				// minimum order below.
				if (shop.getDeliveryCost() > 0) {
					deliveryCost.setText(Utils.readablePriceString(shop.getDeliveryCost()));
				} else {
					deliveryContainer.setVisibility(View.GONE);
				}

				if (shop.getMinOrderValue() > 0) {
					minOrder.setText(Utils.readablePriceString(shop.getMinOrderValue()));
				} else {
					minOrderContainer.setVisibility(View.GONE);
				}
			}
        // row type 0: header row
        } else if (i.getRowType() == 0) {
	    	String title = ((CustomerStoreListHeader)i).getTitle();
	    	int count = ((CustomerStoreListHeader)i).getCount();

			v = vi.inflate(R.layout.customer_storelist_header, parent, false);

			TextView titleTv = (TextView) v.findViewById(R.id.customer_storelist_header_title);
			TextView countTv = (TextView) v.findViewById(R.id.customer_storelist_header_count);

			titleTv.setText(title);

			// A count of 0 or below hides the count label and leaves only the title.
			if (count > 0) {
				countTv.setText(this.context.getResources().getString(R.string.customer_overview_count, String.valueOf(count)));
			} else {
				countTv.setVisibility(View.GONE);
			}
        }
        
        return v;
    }

    /**
     * Returns the typed item from the same list that ArrayAdapter was given.
     */
    @Override
    public CustomerStoreListItem getItem(int position) {
    	return this.shops.get(position);
    }
}
