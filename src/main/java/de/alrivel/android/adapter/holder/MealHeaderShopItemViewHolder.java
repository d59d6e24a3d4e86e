/*
 * Shows a fixed header asking the user to pick a variant, in the info blue colour and without the
 * left image, whatever shop item is passed in. It inflates the same mealsectionheader layout as
 * the selection header but uses only its title and image.
 */
package de.alrivel.android.adapter.holder;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.entity.ShopItem;

public class MealHeaderShopItemViewHolder implements ViewHolder<ShopItem> {

    private TextView    titleTextView;
    private ImageView   leftImage;
    private View        context;

    @Override
    public View initLayout(LayoutInflater inflater) {
        context             = inflater.inflate(R.layout.mealsectionheader, null);
        titleTextView       = (TextView) context.findViewById(R.id.mealsectionheader_title);
        leftImage       	= (ImageView) context.findViewById(R.id.mealsectionheader_leftimage);
        Log.i("WARNING", "YOU ARE RIGHT");
        return context;
    }

    @Override
    public void setBackgroundColor(int color) {
        context.setBackgroundColor(color);
    }

    @Override
    public void setForegroundColor(int color) {

    }

    @Override
    public void setData(BaseListAdapter<ShopItem> adapter, ShopItem data) {

        // Neither the adapter nor the item is read, so every row gets the same text.
        titleTextView.setText(R.string.select_a_variant);
        titleTextView.setTextColor(context.getResources().getColor(R.color.info_blue));
        leftImage.setVisibility(View.GONE);

    }
}
