/*
 * Fills a store-selector row with a shop's city label, street address and today's hours;
 * initLayout must run before setData.
 */
package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.entity.Shop;

public class StoreSelectorRowHolder implements ViewHolder<Shop> {
	private View context;

	private TextView displayName;
	private TextView address;
	private TextView openings;

	private Shop data;

	@Override
	public View initLayout(LayoutInflater inflater) {
		context = inflater.inflate(R.layout.storeselector_row, null);

		displayName = (TextView) context.findViewById(R.id.search_storeSelector_row_displayName);
		address = (TextView) context.findViewById(R.id.search_storeSelector_row_address);
		openings = (TextView) context.findViewById(R.id.search_storeSelector_row_openings);

		return context;
	}

	@Override
	public void setBackgroundColor(int color) {

	}

	@Override
	public void setForegroundColor(int color) {

	}

	@Override
	public void setData(BaseListAdapter<Shop> adapter, Shop data) {

		// Rebinding the same instance is skipped, compared by reference, so changes made to that
		// object since the last bind are not redrawn.
		if (this.data != data) {
			this.data = data;

			// City X with part Y shows "X - Y"; a null or empty part shows just "X".
			displayName.setText(data.getCity() + ((data.getCityDisplay() != null && data.getCityDisplay().length() > 0) ? " - " + data.getCityDisplay() : ""));
			address.setText(data.getStreetAddress());
			String hours = data.getOpeningHoursReadable();

			// Missing or empty hours clear the text, so no label is left from a previous shop.
			if(hours != null && hours.length() > 0)
				openings.setText("Öffnungszeiten heute: " + hours);
			else
				openings.setText("");
		}

	}

}
