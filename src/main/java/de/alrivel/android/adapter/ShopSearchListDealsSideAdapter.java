/*
 * Adapts the deals shop list for a side panel: the constructor switches off the inherited title
 * and subtitle, and rows of view type 1 get a compact side row holder with fixed heights. Those
 * rows are wired so the adapter itself handles their click and long click, with the row position
 * and TAG_SHOP stored as view tags.
 */
package de.alrivel.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.holder.StoreListDealSideRowHolder;
import de.alrivel.android.adapter.holder.StoreListTitleRowHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.Utils;

public class ShopSearchListDealsSideAdapter extends ShopSearchListDealsAdapter implements DeliveryAreaListAdapter
{
	public ShopSearchListDealsSideAdapter(StartActivity context)
	{
		super(context);
		setShowSubTitle(false);
		setShowTitle(false);
	}

	@Override
	public ViewHolder<? extends ShopListItem> getViewHolderForViewType(final int viewType)
	{
		// Only view type 1 is swapped for the side row; every other type keeps the parent's
		// holder.
		if (viewType == 1)
			return new StoreListDealSideRowHolder();
		
		return super.getViewHolderForViewType(viewType);
	}
		
	@Override
	public int getCellHeight(final int position, int cellWidth)
	{	
		if (getItemViewType(position) == 1)
		{
			// The last row is 4dp shorter than the rest; with getCount() of 5, position 4 gets
			// dp(86) and positions 0 to 3 get dp(90).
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
		// This override does not call the parent's preparation, so only the wiring below is
		// applied to the holders it sees.
		if (viewType == 1)
		{
			StoreListDealSideRowHolder h = (StoreListDealSideRowHolder)viewHolder;
			View view = h.getContext();
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			// The position tag lets the shared click handler look up which shop was tapped, since
			// one listener serves every row.
			view.setTag(R.id.tag_section_position, position);
			view.setTag(R.id.tag_section_onclick, TAG_SHOP);
		}
		
		// Title rows lose the padding of the title text's container so they sit flush in the
		// narrower panel.
		if (viewHolder instanceof StoreListTitleRowHolder)
		{
			StoreListTitleRowHolder<?> h = (StoreListTitleRowHolder<?>)viewHolder;
			((ViewGroup)h.getTitleTextView().getParent()).setPadding(0, 0, 0, 0);
		}
	}
}
