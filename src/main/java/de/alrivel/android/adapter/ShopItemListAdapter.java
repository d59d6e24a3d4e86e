/*
 * Drives a shop item list in which each item is shown either as a section header or as a row. An
 * item is a header when it neither opens a sub page nor can be added to the cart; otherwise it is
 * a row typed even or odd by its position. getItemViewType decides the type,
 * getViewHolderForViewType builds the matching holder, and onViewHolderPrepared colors it from the
 * ShopConfig given to setConfig. isEnabled reuses the same type decision, so header rows cannot be
 * selected.
 */
package de.alrivel.android.adapter;

import android.content.Context;

import de.alrivel.R;
import de.alrivel.android.adapter.holder.SectionHeaderHolder;
import de.alrivel.android.adapter.holder.ShopItemListViewRowHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.entity.ShopConfig;
import de.alrivel.entity.ShopItem;

public class ShopItemListAdapter extends BaseListAdapter<ShopItem> {

	/**
	 * The type ids must stay within 0..getViewTypeCount()-1, because Android's list recycler uses
	 * them as indices.
	 */
	private static final int SHOP_ITEM_LIST_VIEW_TYPE_ROW_EVEN = 0;
	private static final int SHOP_ITEM_LIST_VIEW_TYPE_ROW_ODD = 1;
	private static final int SHOP_ITEM_LIST_VIEW_TYPE_SECTION = 2;
	
	/**
	 * Stays null until setConfig is called; while it is null, onViewHolderPrepared leaves holders
	 * unstyled.
	 */
	private ShopConfig config;
	
	public ShopItemListAdapter(Context activity) {
		super(activity);
	}
	
	@Override
	public int getItemViewType(int position) {
		ShopItem item = getItem(position);
		int type;
		// An item with neither a sub page nor a cart option becomes a header whatever its
		// position; any other item at position 3, for example, gets the odd row type 1.
		if(!item.hasSubPage() && !item.mayAddToCart()) {
			type = SHOP_ITEM_LIST_VIEW_TYPE_SECTION;
		} else {
			// Parity counts every adapter position, headers included, so rows at 0 and 2 around a
			// header at 1 both get the even type.
			type = position % 2 == 0? SHOP_ITEM_LIST_VIEW_TYPE_ROW_EVEN : SHOP_ITEM_LIST_VIEW_TYPE_ROW_ODD;
		}
		return type;           
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public ViewHolder<ShopItem> getViewHolderForViewType(int viewType) {
		ViewHolder<ShopItem> holder;
		// Both even and odd rows get the same holder class and, below, the same colors.
		if(viewType == SHOP_ITEM_LIST_VIEW_TYPE_ROW_EVEN || viewType == SHOP_ITEM_LIST_VIEW_TYPE_ROW_ODD) { 
			holder = new ShopItemListViewRowHolder();
		} else {
			holder = new SectionHeaderHolder<ShopItem>();
		}
		return holder;
	}
	
	@Override
	protected void onViewHolderPrepared(ViewHolder<? extends ShopItem> _holder, int viewType, int position) {
		
		if(config != null) {
			
			if(viewType == SHOP_ITEM_LIST_VIEW_TYPE_SECTION) {
				
				Integer bgColor = config.getColor(ShopConfig.ColorType.ShopTint_Background, ShopConfig.ColorType.ArticleHeader_Background);
				Integer fgColor = config.getColor(ShopConfig.ColorType.ShopTint_Foreground, ShopConfig.ColorType.ArticleHeader_Foreground);
				
				_holder.setBackgroundColor(bgColor);
				_holder.setForegroundColor(fgColor);
				
			} else if(viewType == SHOP_ITEM_LIST_VIEW_TYPE_ROW_EVEN || viewType == SHOP_ITEM_LIST_VIEW_TYPE_ROW_ODD) {
				
				ShopItemListViewRowHolder holder = (ShopItemListViewRowHolder) _holder;
				
				// Rows use the same config background as headers, while their text colors come
				// from fixed app resources and not from the config.
				_holder.setBackgroundColor(config.getColor(ShopConfig.ColorType.ShopTint_Background, ShopConfig.ColorType.ArticleHeader_Background));
				
				holder.getNameTextView().setTextColor(getContext().getResources().getColor(R.color.text_darkgrey));
				holder.getDescriptionTextView().setTextColor(getContext().getResources().getColor(R.color.text_lightgrey));
				holder.getPriceTextView().setTextColor(getContext().getResources().getColor(R.color.text_darkgrey));
				
			}
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Headers are disabled, so the list does not treat them as clickable entries.
		return (getItemViewType(position) != SHOP_ITEM_LIST_VIEW_TYPE_SECTION);
	}

	/**
	 * Calling this does not refresh views already on screen; the new colors apply from the next
	 * onViewHolderPrepared.
	 */
	public void setConfig(ShopConfig shopConfig) {
		config = shopConfig;
	}
}
