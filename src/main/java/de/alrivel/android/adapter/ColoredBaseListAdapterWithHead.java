/*
 * List adapter that puts one header item at position 0, before the data rows, and colors rows from
 * a ShopConfig. The header gets the article header colors and the other rows alternate between
 * even and odd table-row colors. setData prepends the header and records whether any real rows
 * came with it. setShopConfig must be called before rows are bound, because coloring reads the
 * config.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.graphics.Color;

import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.entity.ShopConfig;

import java.util.ArrayList;
import java.util.List;

public class ColoredBaseListAdapterWithHead<T> extends BaseListAdapter<T> {

	protected static final int SECTION_HEAD = 0;
	protected static final int SECTION_CONTENT_EVEN = 1;
	protected static final int SECTION_CONTENT_ODD = 2;
	
	/**
	 * True only when the last setData got a non-empty list; the header alone does not count.
	 */
	private boolean hasData = false;
	
	private ShopConfig shopConfig;
	
	public ColoredBaseListAdapterWithHead(Context context) {
		super(context);
	}

	@Override
	public ViewHolder<T> getViewHolderForViewType(int viewType) {
		
		// Returns no holder; subclasses that display rows override this.
		return null;
	}

	@Override
	public int getViewTypeCount() {

		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		// Example: position 1 is SECTION_CONTENT_EVEN, 2 is SECTION_CONTENT_ODD and 3 is EVEN
		// again, so the first row under the header counts as even.
		return position == 0 ? SECTION_HEAD : position % 2 != 0 ? SECTION_CONTENT_EVEN : SECTION_CONTENT_ODD;
	}
	
	public void setData(List<T> data, T sectionHead){

		List<T> newdata = new ArrayList<T>();
		
		// The header goes first even when it is null.
		newdata.add(sectionHead);

        if(data != null){
            newdata.addAll(data);
        }
		
		hasData = data != null && data.size() > 0;

		super.setData(newdata);
	}
	
	public void setShopConfig(ShopConfig shopConfig){
		
		this.shopConfig = shopConfig;
	}
	
	public ShopConfig getShopConfig(){
		
		return shopConfig;
	}

	@Override
	protected void onViewHolderPrepared(ViewHolder<? extends T> vh, int itemViewType, int position) {

		Integer bgColor = Integer.valueOf(-1);
		Integer fgColor = Integer.valueOf(Color.BLACK);
		
		if(itemViewType == SECTION_HEAD)
		{
			bgColor = shopConfig.getColor(ShopConfig.ColorType.ArticleHeader_Background);
			fgColor = shopConfig.getColor(ShopConfig.ColorType.ArticleHeader_Foreground);
		}
		else if(itemViewType == SECTION_CONTENT_EVEN){
			
			bgColor = shopConfig.getColor(ShopConfig.ColorType.TableRowEven_Background);
			fgColor = shopConfig.getColor(ShopConfig.ColorType.TableRowEven_Foreground);
		}
		else{

			bgColor = shopConfig.getColor(ShopConfig.ColorType.TableRowOdd_Background);
			fgColor = shopConfig.getColor(ShopConfig.ColorType.TableRowOdd_Foreground);
		}

		vh.setBackgroundColor(bgColor);
		vh.setForegroundColor(fgColor);
	}
	
	public boolean getHasData(){
		
		return hasData;
	}

    public boolean isHeaderAtPosition(int position){

        return getItemViewType(position) == SECTION_HEAD;
    }
}
