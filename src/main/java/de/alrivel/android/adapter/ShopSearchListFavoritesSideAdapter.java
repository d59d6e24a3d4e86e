/*
 * Side-panel form of the favourites list: it inherits the favourites filter in setData, turns off
 * the title and subtitle, and gives view type 1 rows a compact side holder with fixed heights.
 * Those rows send click and long click to the adapter itself, tagged with their position and
 * TAG_SHOP.
 */
package de.alrivel.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.holder.StoreListFavoritesSideRowHolder;
import de.alrivel.android.adapter.holder.StoreListTitleRowHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.Utils;

public class ShopSearchListFavoritesSideAdapter extends ShopSearchListFavoritesAdapter implements DeliveryAreaListAdapter
{
	public ShopSearchListFavoritesSideAdapter(StartActivity context)
	{
		super(context);
		setShowSubTitle(false);
		setShowTitle(false);
	}

	@Override
	public ViewHolder<? extends ShopListItem> getViewHolderForViewType(final int viewType)
	{
		// Only view type 1 is replaced; other types come from the favourites adapter.
		if (viewType == 1)
			return new StoreListFavoritesSideRowHolder();
		
		return super.getViewHolderForViewType(viewType);
	}
		
	@Override
	public int getCellHeight(final int position, int cellWidth)
	{	
		if (getItemViewType(position) == 1)
		{
			// The final row is dp(86) and all earlier type 1 rows dp(90); with 3 items, position 2
			// is the short one.
			if (position == getCount() - 1)
				return Utils.dp(86);
			else
				return Utils.dp(90);
		}
		else
			return super.getCellHeight(position, cellWidth);
	}
	
	@Override
	protected void onViewHolderPrepared(final ViewHolder<? extends ShopListItem> viewHolder, int viewType, int position)
	{
		// The parent's preparation is not called here, so the favourites colour and title set
		// there are not applied to these holders.
		if (viewType == 1)
		{
			StoreListFavoritesSideRowHolder h = (StoreListFavoritesSideRowHolder)viewHolder;
			View view = h.getContext();
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			// Position and TAG_SHOP tags let the single shared click handler find the tapped shop.
			view.setTag(R.id.tag_section_position, position);
			view.setTag(R.id.tag_section_onclick, TAG_SHOP);
		}
		
		// Title rows lose their container padding to fit flush in the side panel.
		if (viewHolder instanceof StoreListTitleRowHolder)
		{
			StoreListTitleRowHolder<?> h = (StoreListTitleRowHolder<?>)viewHolder;
			((ViewGroup)h.getTitleTextView().getParent()).setPadding(0, 0, 0, 0);
		}
	}
}
