/*
 * A variant of the deal row that uses a side layout and shows the shop logo instead of a deal
 * title. Its private fields share names with the parent's and hide them, and it overrides
 * initLayout, setData and getContext, so the parent's views are never set for this class. Colors
 * are ignored through the inherited empty setters.
 */
package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.entity.Shop;
import de.alrivel.networking.BitmapCache;
import de.alrivel.networking.BitmapRequestCompleted;

public class StoreListDealSideRowHolder extends StoreListDealRowHolder implements ViewHolder<Shop>
{

	private View context;
	private TextView percentvalueTextView;
	private TextView storenameTextView;

	private TextView storeaddressTextView;

	private ImageView shopImageView;

	@Override
	public View initLayout(LayoutInflater inflater) {

		context = inflater.inflate(R.layout.storelist_dealrow_side, null, false);

		percentvalueTextView = (TextView) context.findViewById(R.id.storelist_dealrow_percentvalue);
		storeaddressTextView = (TextView) context.findViewById(R.id.storelist_dealrow_storeaddress);
		storenameTextView = (TextView) context.findViewById(R.id.storelist_dealrow_storename);
		shopImageView = (ImageView) context.findViewById(R.id.storelist_dealrow_shopimage);

		return context;
	}

	@Override
	public void setData(BaseListAdapter<Shop> adapter, Shop data) {

		if (data != null) {

			percentvalueTextView.setText("" + data.getExclusiveDiscountValue());
			storenameTextView.setText(data.getDisplayName());
			storeaddressTextView.setText(data.getStreetAddress());

			// Requests the logo by its hash, and BitmapRequestCompleted delivers the result to
			// shopImageView.
			BitmapCache.getInstance().loadBitmapFromHash(data.getShopLogoHash(), new BitmapRequestCompleted(shopImageView));
		}
	}

	/**
	 * Needed because the parent's getContext reads the parent's own field, which this class never
	 * assigns.
	 */
	@Override
	public View getContext() {
		return context;
	}
}
