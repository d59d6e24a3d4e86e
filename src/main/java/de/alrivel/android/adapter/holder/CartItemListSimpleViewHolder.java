/*
 * Renders a cart item as a compact row of title, optional description and base price. initLayout
 * must run first, since it inflates the cartitem_simple_row layout and caches the three text views
 * that setData and the colour methods write to; setColor then paints the row root and all three
 * cells from the shop's colour configuration.
 */
package de.alrivel.android.adapter.holder;

import static de.alrivel.entity.ShopConfig.ColorType.CartItem_Background;
import static de.alrivel.entity.ShopConfig.ColorType.CartItem_Foreground;
import static de.alrivel.entity.ShopConfig.ColorType.CartTop_Background;
import static de.alrivel.entity.ShopConfig.ColorType.TableRowEven_Background;
import static de.alrivel.entity.ShopConfig.ColorType.TableRowEven_Foreground;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.entity.CartItem;
import de.alrivel.entity.ShopConfig;

public class CartItemListSimpleViewHolder implements ViewHolder<CartItem> {

    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextView priceTextView;

    /**
     * Root of the inflated row; null until initLayout has run.
     */
    private View     context;

    public static final int LAYOUT = R.layout.cartitem_simple_row;

    @Override
    public View initLayout(LayoutInflater inflater) {
        // Inflated without a parent, so the list decides the row's layout parameters.
        context = inflater.inflate(LAYOUT, null);
        titleTextView        = (TextView) context.findViewById(R.id.cartviewer_list_simplerow_title); 
        descriptionTextView  = (TextView) context.findViewById(R.id.cartviewer_list_simplerow_description); 
        priceTextView 		 = (TextView) context.findViewById(R.id.cartviewer_list_simplerow_price);
        return context;

    }


    @Override
    public void setBackgroundColor(int color) {
        priceTextView.setBackgroundColor(color);
    }

    @Override
    public void setForegroundColor(int color) {
        priceTextView.setTextColor(color);
    }


    public void setColor(ShopConfig config) {

        // The row root gets the cart top colour while the three cells share one cart item
        // background and foreground pair, each looked up together with a TableRowEven colour type.
        context.setBackgroundColor(config.getColor(CartTop_Background, TableRowEven_Background));

        //top row
        int bgColor = config.getColor(CartItem_Background, TableRowEven_Background);
        int fgColor = config.getColor(CartItem_Foreground, TableRowEven_Foreground);
        titleTextView.setBackgroundColor(bgColor);
        titleTextView.setTextColor(fgColor);
        descriptionTextView.setBackgroundColor(bgColor);
        descriptionTextView.setTextColor(fgColor);
        priceTextView.setBackgroundColor(bgColor);
        priceTextView.setTextColor(fgColor);


    }

    @Override
    public void setData(BaseListAdapter<CartItem> adapter, CartItem data) {

        titleTextView.setText(data.getName());

        // A null or empty description hides its view with GONE and a non-empty one shows it again,
        // so recycled rows reset correctly.
        if (data.getDescription() != null && data.getDescription().length() > 0) {
            descriptionTextView.setText(data.getDescription());
            descriptionTextView.setVisibility(View.VISIBLE);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }
        priceTextView.setText(data.getBasePriceReadable());
    }

}
