/*
 * Contract for a list adapter of delivery areas: callers feed it a StoreList and the current area
 * through setData, and shop taps come back through the registered OnShopSelectedListener.
 */
package de.alrivel.android.adapter;

import android.graphics.drawable.Drawable;

import de.alrivel.android.views.ExtendedListAdapter;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Recommendation;
import de.alrivel.entity.Shop;
import de.alrivel.entity.StoreList;

public interface DeliveryAreaListAdapter extends ExtendedListAdapter {
	interface OnShopSelectedListener {
		public void onShopSelected(DeliveryArea area, Shop shop, Drawable header, Recommendation recommendation);
	}

	int getRealDataCount();
	void setData(StoreList storeList, DeliveryArea currentDeliveryArea);
	void setOnShopSelectedListener(OnShopSelectedListener onShopSelectedListener);
}
