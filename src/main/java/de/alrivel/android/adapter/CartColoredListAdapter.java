/*
 * Colors header-plus-rows cart lists from the shop config. Each row is colored by combining a
 * cart-specific color type with the matching header, even-row or odd-row type. Content rows can be
 * drawn with faded text, either all of them through a global flag or individual positions through
 * a per-position map. onViewHolderPrepared checks both when a row is bound.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;

import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.entity.ShopConfig;

public class CartColoredListAdapter<T> extends ColoredBaseListAdapterWithHead<T> {

    private boolean displayTextAlpha = false;
    private SparseBooleanArray displayTextAlphaPositions = new SparseBooleanArray();


    public CartColoredListAdapter(Context context) {
        super(context);
    }


    @Override
    protected void onViewHolderPrepared(ViewHolder<? extends T> vh, int itemViewType, int pos) {

        ShopConfig config = getShopConfig();

        // Placeholders; every branch below replaces both values.
        Integer bgColor = Integer.valueOf(-1);
        Integer fgColor = Integer.valueOf(Color.BLACK);

        if(itemViewType == SECTION_HEAD)
        {
            // Header colors pass the cart banner types together with the article header types.
            bgColor = config.getColor(ShopConfig.ColorType.CartBanner_Background,
                    ShopConfig.ColorType.ArticleHeader_Background);

            fgColor = config.getColor(ShopConfig.ColorType.CartBanner_Foreground,
                    ShopConfig.ColorType.ArticleHeader_Foreground);
        }
        else if(itemViewType == SECTION_CONTENT_EVEN){
        	
            bgColor = config.getColor(ShopConfig.ColorType.CartItem_Background,
                    ShopConfig.ColorType.TableRowEven_Background);

            fgColor = config.getColor(ShopConfig.ColorType.CartItem_Foreground,
                    ShopConfig.ColorType.TableRowEven_Foreground);
        }
        else{
        	
            bgColor = config.getColor(ShopConfig.ColorType.CartItem_Background,
                    ShopConfig.ColorType.TableRowOdd_Background);

            fgColor = config.getColor(ShopConfig.ColorType.CartItem_Foreground,
                    ShopConfig.ColorType.TableRowOdd_Foreground);
        }


        // Header rows are never faded. Alpha 150 of 255 keeps the RGB; for example, opaque black
        // 0xFF000000 becomes 0x96000000.
        if(itemViewType != SECTION_HEAD && getDisplayTextAlpha(pos) ){

        	fgColor = Color.argb(150, Color.red(fgColor), Color.green(fgColor), Color.blue(fgColor));
        }

        
        vh.setBackgroundColor(bgColor);
        vh.setForegroundColor(fgColor);
    }


    /**
     * Positions count the header at 0 and stay set across setData until resetDisplayTextAlpha
     * clears them.
     */
    public void setDisplayTextAlpha(boolean displayTextAlpha, int i){

    	displayTextAlphaPositions.put(i, displayTextAlpha);
    }
    
    public void setDisplayTextAlpha(boolean displayTextAlpha){
    	
    	this.displayTextAlpha = displayTextAlpha;
    }

    public boolean getDisplayTextAlpha(){
    	
    	return displayTextAlpha;
    }
    
    public boolean getDisplayTextAlpha(int i){
    	
    	// When the global flag is set it wins over the map; positions never set read false.
    	return displayTextAlpha ? displayTextAlpha : displayTextAlphaPositions.get(i, false);
    }

    public void resetDisplayTextAlpha(){
    	
    	displayTextAlpha = false;
    	displayTextAlphaPositions.clear();
    }
}
