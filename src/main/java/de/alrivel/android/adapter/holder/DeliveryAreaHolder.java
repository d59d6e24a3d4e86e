/*
 * Shows a delivery area as a list row with its zip code and, when the display string says more
 * than the zip, that string as the town name. The colour setters do nothing, so the row keeps its
 * layout colours.
 */
package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.entity.DeliveryArea;

public class DeliveryAreaHolder implements ViewHolder<DeliveryArea> {

    private TextView zipcode;
    private TextView town;

    @Override
    public View initLayout(LayoutInflater inflater) {
         View row =  inflater.inflate(R.layout.deliveryarealist_row, null);
         zipcode = (TextView) row.findViewById(R.id.search_deliveryAreaList_row_zipcode);
         town = (TextView) row.findViewById(R.id.search_deliveryAreaList_row_townname);
         return row;
    }

    @Override
    public void setBackgroundColor(int color) {

    }

    @Override
    public void setForegroundColor(int color) {
    }

    @Override
    public void setData(BaseListAdapter<DeliveryArea> adapter, DeliveryArea data) {

        // A display string equal to the zip, ignoring case, hides the town line, e.g. "10115" for
        // zip 10115; any other string shows it again.
        if (data.getDisplayString().equalsIgnoreCase(data.getZipcode())) {
            town.setVisibility(View.GONE);
        } else {
            town.setVisibility(View.VISIBLE);
            town.setText(data.getDisplayString());
        }
        zipcode.setText(data.getZipcode());

    }

}
