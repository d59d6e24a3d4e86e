/*
 * Shows a store deal with the discount value, store name, address and a deal title chosen from the
 * discount. Colors are ignored, because both color setters are empty.
 */
package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.entity.Shop;

public class StoreListDealRowHolder implements ViewHolder<Shop> {

	private View context;
	private TextView percentvalueTextView;
	private TextView storenameTextView;
	private TextView dealtitleTextView;
	private TextView storeaddressTextView;

	@Override
	public View initLayout(LayoutInflater inflater) {

		context = inflater.inflate(R.layout.storelist_dealrow, null, false);

		percentvalueTextView = (TextView) context.findViewById(R.id.storelist_dealrow_percentvalue);
		storeaddressTextView = (TextView) context.findViewById(R.id.storelist_dealrow_storeaddress);
		storenameTextView = (TextView) context.findViewById(R.id.storelist_dealrow_storename);
		dealtitleTextView = (TextView) context.findViewById(R.id.storelist_dealrow_title);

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

		// A null shop leaves the views showing whatever they held before.
		if (data != null) {

			percentvalueTextView.setText("" + data.getExclusiveDiscountValue());
			storenameTextView.setText(data.getDisplayName());
			storeaddressTextView.setText(data.getStreetAddress());

			// A discount of 25 or more gets the top title, so 25 shows TOPDEAL and 24 shows DEAL.
			if (data.getExclusiveDiscountValue() >= 25) {
				dealtitleTextView.setText("TOPDEAL");
			}
			else {
				dealtitleTextView.setText("DEAL");
			}
		}
	}

    /**
     * Returns the inflated row. StoreListDealSideRowHolder overrides this to return its own row.
     */
    public View getContext() {
		return context;
	}

}
