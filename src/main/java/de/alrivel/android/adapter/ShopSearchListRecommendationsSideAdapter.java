/*
 * Side-panel form of the recommendations list: the constructor turns off both headers, and after
 * the parent prepares a holder, main header rows have the padding of their title container
 * removed.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.view.ViewGroup;

import de.alrivel.android.adapter.holder.StoreListTitleRowHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.entity.Recommendation;

public class ShopSearchListRecommendationsSideAdapter extends ShopSearchListRecommendationsAdapter
{
	public ShopSearchListRecommendationsSideAdapter(final Context context)
	{
		super(context);
		setShowSubTitle(false);
		setShowTitle(false);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onViewHolderPrepared(final ViewHolder<? extends Recommendation> viewHolder, int viewType, int position)
	{
		// The parent runs first so the header title is set before the padding is changed.
		super.onViewHolderPrepared(viewHolder, viewType, position);
		
		if (viewType == ShopSearchListRecommendationsAdapter.VIEW_TYPE_MAIN_HEADER)
		{
			StoreListTitleRowHolder<Recommendation> h = (StoreListTitleRowHolder<Recommendation>)viewHolder;
			((ViewGroup)h.getTitleTextView().getParent()).setPadding(0, 0, 0, 0);
		}
	}
}
