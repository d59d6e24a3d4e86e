/*
 * Shows only the shops the user has marked as favourites, tinting every row with the favourites
 * colour. setData filters the incoming StoreList through FavoriteManager before handing it to the
 * parent adapter, and view type 2 rows are relabelled with a fixed title and no button text.
 */
package de.alrivel.android.adapter;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.holder.StoreListTitleRowHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.FavoriteManager;
import de.alrivel.entity.Shop;
import de.alrivel.entity.StoreList;

import java.util.ArrayList;
import java.util.List;

public class ShopSearchListFavoritesAdapter extends ShopSearchListAdapter
{
	public ShopSearchListFavoritesAdapter(StartActivity startActivity)
	{
		super(startActivity);
		setShowShopSuggestRow(false);
	}

	@Override
	protected void onViewHolderPrepared(final ViewHolder<? extends ShopListItem> viewHolder, int viewType, int position)
	{
		// The favourites colour is applied to every holder before the type-specific work, so title
		// and shop rows share it.
		viewHolder.setForegroundColor(getContext().getResources().getColor(R.color.listcolor_favorites));
		
		// View type 2 gets its own title and a null button text; the parent's preparation is
		// skipped for that type only.
		if (viewType == 2)
			((StoreListTitleRowHolder)viewHolder).setTitle("Favoriten", R.color.listcolor_favorites, null);
		else
			super.onViewHolderPrepared(viewHolder, viewType, position);
	}
	
	@Override
	protected void titleButtonClicked()
	{
		//nothing...
	}
		
	@Override
	public void setData(final StoreList data, final DeliveryArea area)
	{
		// Keeps the shops, in their original order, whose store id FavoriteManager reports as a
		// favourite; if none match, the parent receives an empty StoreList.
		List<Shop> favorites = new ArrayList<Shop>();
		
		FavoriteManager favoriteManager = FavoriteManager.getInstance();
		for (Shop s : data)
		{
			if (favoriteManager.isFavorite(s.getStoreId()))
				favorites.add(s);
		}
		
		super.setData(new StoreList(favorites), area);
	}
}
