/*
 * Lists shops for picking one and reports the picked shop to a listener given at construction.
 * getView tags each row view with its position, and onClick reads that tag back to fetch the shop.
 * Null items get view type -1 and real shops type 1.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.alrivel.R;
import de.alrivel.android.adapter.holder.StoreSelectorRowHolder;
import de.alrivel.entity.Shop;

import java.util.ArrayList;
import java.util.List;

public class StoreSelectorListAdapter extends BaseListAdapter<Shop> implements View.OnClickListener
{
	/**
	 * Receives the chosen shop; it must not be null when a click arrives, as onClick calls it
	 * directly.
	 */
	private StoreSelectorListAdapterListener listener;

	public interface StoreSelectorListAdapterListener 
	{
		void onShopSelected(final Shop shop);
	}
	
	public StoreSelectorListAdapter(final Context context, final StoreSelectorListAdapterListener listener)
	{
		super(context);
		this.listener = listener;
	}
	
	@Override
	public StoreSelectorRowHolder getViewHolderForViewType(final int viewType)
	{
		// Every position uses the same holder type.
		return new StoreSelectorRowHolder();
	}
	
	@Override
	public StoreSelectorRowHolder getViewHolderByPosition(final int position)
	{
		return (StoreSelectorRowHolder)super.getViewHolderByPosition(position);
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(final int position)
	{
		// A null entry maps to -1, any shop to 1.
		return getItem(position) == null ? -1 : 1;
	}

	@Override
	public void setData(final List<? extends Shop> data)
	{
		// Null data becomes an empty list, so the parent always receives a list.
		super.setData(data == null ? new ArrayList<Shop>() : data);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		// Every returned row carries its position, which onClick depends on.
		v.setTag(R.id.tag_section_position, position);
		
		return v;
	}
	
	@Override
	public void onClick(final View v)
	{
		Integer position = (Integer)v.getTag(R.id.tag_section_position);
		// The tag is unboxed into getItem, so a view without the position tag cannot be clicked
		// safely here.
		Shop shop = getItem(position);
		
		listener.onShopSelected(shop);
	}
}
