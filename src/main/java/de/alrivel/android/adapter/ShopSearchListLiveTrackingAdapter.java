/*
 * Lists only the shops that offer live tracking. setData drops every shop without it before
 * passing a new StoreList to the parent, rows are tinted with the live-tracking colour, and the
 * title row (view type 2) gets a "learn more" button that opens the tracking help page.
 */
package de.alrivel.android.adapter;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.holder.StoreListTitleRowHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.fragments.StartHelpInfoMenuFragment;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Shop;
import de.alrivel.entity.StoreList;

import java.util.ArrayList;
import java.util.List;

public class ShopSearchListLiveTrackingAdapter extends ShopSearchListAdapter
{
	public ShopSearchListLiveTrackingAdapter(StartActivity startActivity)
	{
		super(startActivity);
		setShowShopSuggestRow(false);
	}

	@Override
	public void setData(final StoreList data, final DeliveryArea area)
	{
		// Shop order is kept; if no shop has live tracking the parent gets an empty list.
		List<Shop> tracking = new ArrayList<Shop>();
		
		for (Shop s : data)
		{
			if (s.hasLivetracking())
				tracking.add(s);
		}
		
		super.setData(new StoreList(tracking), area);
	}
	
	@Override
	protected void onViewHolderPrepared(final ViewHolder<? extends ShopListItem> viewHolder, int viewType, int position)
	{
		// The tint is set on every holder first, so both title and shop rows carry it.
		viewHolder.setForegroundColor(getContext().getResources().getColor(R.color.listcolor_livetracking));

		// The button label is the learn_more string in upper case; other view types fall through
		// to the parent's preparation.
		if (viewType == 2)
			((StoreListTitleRowHolder)viewHolder).setTitle("LiveTracking", R.color.listcolor_livetracking, Utils.getUpperCaseResourceString(R.string.learn_more));

		else
			super.onViewHolderPrepared(viewHolder, viewType, position);
	}

	@Override
	protected void titleButtonClicked()
	{
		// Opens the help info web view at its tracking section by pushing a new navigation state
		// on the start activity.
		StartActivity.getInstance().pushNavigationState(NavigationState.createHelpInfoWebview(StartHelpInfoMenuFragment.InfoSectionItem.TRACKING));
	}
}
