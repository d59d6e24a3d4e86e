/*
 * Renders the delivery-area chooser with two kinds of row: header rows with a city title, and
 * delivery-area rows with zip code, place name and optional detail blocks. getView reads the item
 * from the list given to the constructor, checks its row type and inflates a fresh layout, so
 * convertView is never reused for these rows. The detail blocks (partial-service note, minimum
 * order, delivery cost) are shown only when they apply and removed from the layout otherwise.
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
import de.alrivel.android.activities.ShopSelectedActivity;
import de.alrivel.android.utils.Utils;

import java.util.List;

public class ChooseDeliveryAreaAdapter extends ArrayAdapter {

    /**
     * Same list instance that is handed to ArrayAdapter; getItem reads from it directly.
     */
    private List<ShopSelectedActivity.CustomerListItem> items;

    public ChooseDeliveryAreaAdapter(Context context, List<ShopSelectedActivity.CustomerListItem> objects) {
        super(context, 0, objects);
        // The inflater field vi is declared at the end of the class.
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = objects;
    }

    //called when rendering the list
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ShopSelectedActivity.CustomerListItem o = getItem(position);
        View v = convertView;

        // Row type 1 is a delivery area and 0 a header; any other type returns convertView as
        // given.
        if(o.getRowType() == 1) {
            ShopSelectedActivity.CustomerListDeliveryArea i = (ShopSelectedActivity.CustomerListDeliveryArea)o;

            // delivery area row, always inflated anew
            v = vi.inflate(R.layout.delivery_area_selector_row, null);
            
            LinearLayout specialContainer = (LinearLayout)v.findViewById(R.id.deliverySelector_row_specialContainer);
            LinearLayout minOrderContainer = (LinearLayout)v.findViewById(R.id.deliverySelector_row_minOrderContainer);
            LinearLayout deliveryContainer = (LinearLayout)v.findViewById(R.id.deliverySelector_row_deliveryContainer);

            // init parent view
            TextView zip =  (TextView)v.findViewById(R.id.deliverySelector_row_zip);
            TextView city =  (TextView)v.findViewById(R.id.deliverySelector_row_city);

            // special container info
            TextView specialNote =  (TextView)v.findViewById(R.id.deliverySelector_row_specialContainer_note);
            
            // min order value container info
            TextView minOrderValue =  (TextView)v.findViewById(R.id.deliverySelector_row_minOrderContainer_minOrder);

            // delivery costs container info
            TextView deliveryCost =  (TextView)v.findViewById(R.id.deliverySelector_row_deliveryContainer_deliveryCost);
            
            // set text
            zip.setText(i.getArea().getZipcode());
            
            // An empty sub display name falls back to the area's display string.
            if(i.getArea().getSubDisplayname().equals(""))
            	city.setText(i.getArea().getDisplayString());
            else
            	city.setText(i.getArea().getSubDisplayname());

            // set data on special container
            if(i.getArea().isPartialServed()){
            	specialNote.setText(i.getArea().getAdditionalInfo());
            }
            else{
            	specialContainer.setVisibility(View.GONE);
            }
            
            // set visibility on min order value container
            if(i.getArea().getMinOrderValue() > 0){
            	minOrderValue.setText(Utils.readablePriceString(i.getArea().getMinOrderValue()));
            }
            else{
            	minOrderContainer.setVisibility(View.GONE);
            }
            
            // set visibility on delivery cost container
            if(i.getArea().getDeliveryCost() > 0){
            	deliveryCost.setText(Utils.readablePriceString(i.getArea().getDeliveryCost()));
            }
            else{
            	deliveryContainer.setVisibility(View.GONE);
            }

        } else if(o.getRowType() == 0) {
            ShopSelectedActivity.CustomerListHeader i = (ShopSelectedActivity.CustomerListHeader)o;

            //for separator view
            v = vi.inflate(R.layout.delivery_area_selector_header_row, null);

            TextView title = (TextView)v.findViewById(R.id.deliverySelector_header_city);

            title.setText(i.getTitle());
        }

        return v;
    }
    
    /**
     * Returns the typed item from items rather than the raw ArrayAdapter element.
     */
    @Override
    public ShopSelectedActivity.CustomerListItem getItem(int pos) {

    	return items.get(pos);
    }

    private LayoutInflater vi;
}
