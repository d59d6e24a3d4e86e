/*
 * Narrows the shop search list to shops that offer an exclusive discount, sorted from the largest
 * discount down, and leaves out the suggestion row. setData filters and orders the shops before
 * handing them to the parent's rebuild. Shop rows use a deal holder and a fixed height. The main
 * header gets a fixed title and a button that opens the deals screen, and all other view types
 * fall through to the parent.
 */
package de.alrivel.android.adapter;

import android.view.View;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.holder.StoreListDealRowHolder;
import de.alrivel.android.adapter.holder.StoreListTitleRowHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Shop;
import de.alrivel.entity.StoreList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShopSearchListDealsAdapter extends ShopSearchListAdapter implements DeliveryAreaListAdapter {

	public ShopSearchListDealsAdapter(StartActivity context) {
		super(context);
		// The suggestion row is turned off before any data arrives, so no rebuild ever adds it.
		setShowShopSuggestRow(false);
	}
	
	@Override
	public int getCellWidth(int tableViewWidth) {
		return Math.max(tableViewWidth, Utils.dp(100));
	}
	
	@Override
	public int getCellHeight(int position, int cellWidth) {
		// Deal rows keep a fixed 110 dp height whatever the cell width, and headers use the
		// parent's rules.
		return getItemViewType(position) == VIEW_TYPE_ROW ? Utils.dp(110) : super.getCellHeight(position, cellWidth); 
	}
	
	@Override
	public void setData(StoreList data, DeliveryArea area) {
		//Filtere nur Geschäfte mit Deals raus!
		List<Shop> shopsWithDeals = new ArrayList<Shop>();
		
		for(Shop s : data) {
			// Shops whose discount is zero or negative are dropped.
			if(s.getExclusiveDiscountValue() > 0) {
				shopsWithDeals.add(s);
			}
		}
		
		//Sortiere geschäfte nach ihren Deals absteigend
		Collections.sort(shopsWithDeals, new Comparator<Shop>() {
			@Override
			public int compare(Shop lhs, Shop rhs) {
				int comp = Double.compare(lhs.getExclusiveDiscountValue(), rhs.getExclusiveDiscountValue());
				// Negating the result sorts in descending order, so a discount of 10 comes before
				// one of 5.
				return comp * -1;
			}
		});
		
		// The parent's rebuild sorts again with the selected entries; with no comparators it
		// returns 0 everywhere, and because Collections.sort is stable the discount order is kept.
		super.setData(new StoreList(shopsWithDeals), area);
	}
	
	@Override
	public ViewHolder<? extends ShopListItem> getViewHolderForViewType(int viewType) {
		return viewType == VIEW_TYPE_ROW ? new StoreListDealRowHolder() : super.getViewHolderForViewType(viewType);
	}
	
	@Override
	protected void onViewHolderPrepared(ViewHolder<? extends ShopListItem> _holder, int viewType, int position) {
		
		if(viewType == VIEW_TYPE_ROW) {
			
			StoreListDealRowHolder holder = (StoreListDealRowHolder) _holder;
			
			// The whole deal row is tagged as a shop, so the parent's onClick selects it. No long
			// press listener is set, and the parent's logo loading is skipped for these rows.
			View context = holder.getContext();
			context.setOnClickListener(this);
			context.setTag(R.id.tag_section_position, position);
			context.setTag(R.id.tag_section_onclick, TAG_SHOP);
		
		} else if(viewType == VIEW_TYPE_MAIN_HEADER) {
			StoreListTitleRowHolder titleHolder = (StoreListTitleRowHolder) _holder;
			// The main header shows a fixed title in the deals color with an upper-case see-more
			// label, whose button leads to titleButtonClicked.
			titleHolder.setTitle("pizza.de Deals", R.color.listcolor_deals, Utils.getUpperCaseResourceString(R.string.see_more));
		} else {
			super.onViewHolderPrepared(_holder, viewType, position);
		}
	}
	
	@Override
	protected void titleButtonClicked() {
		StartActivity.getInstance().pushNavigationState(NavigationState.createFromType(NavigationState.UiType.DEALS));
	}

}
