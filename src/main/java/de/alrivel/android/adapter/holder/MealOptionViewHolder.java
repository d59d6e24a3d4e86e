/*
 * Renders one meal option row: initLayout inflates the row layout and keeps its title,
 * description, price and radio image views, and setData, which must come after it, fills them from
 * a ShopItem and gives the row a press highlight in the current shop color. The radio image is
 * left untouched here; MealOptionAmountableViewHolder reads it through getRadioButtonImageView to
 * draw the selection state.
 */
package de.alrivel.android.adapter.holder;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.activities.MealOptionSelectorActivity;
import de.alrivel.android.activities.VariantChooserActivity;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.ShopItem;

/**
 * Common implementation of MealOptionViewHolders. Parses UI components
 * and provide helper methods for their initialization.
 *
 * @param <T> A ShopItem implementation
 */
public class MealOptionViewHolder<T extends ShopItem> implements ViewHolder<T>
{
	private View view;
	private TextView titleTextView;
	private TextView descriptionTextView;
	private TextView priceTextView;
	private ImageView radioButtonImageView;

	@Override
	public View initLayout(LayoutInflater inflater) {
		// Inflated without a parent, so the row root's layout params are not resolved against any
		// container at this point.
		view = inflater.inflate(R.layout.mealoptionselector_list_row, null);

		titleTextView = (TextView) view.findViewById(R.id.mealoptionselector_section_listView_row_title);
		descriptionTextView = (TextView) view.findViewById(R.id.mealoptionselector_section_listView_row_description);
		priceTextView = (TextView) view.findViewById(R.id.mealoptionselector_section_listView_row_price);
		radioButtonImageView = (ImageView) view.findViewById(R.id.mealoptionselector_section_listView_row_radiobutton);

		return view;
	}

	public ImageView getRadioButtonImageView() {
		return radioButtonImageView;
	}

	public View getRowView() {
		return view;
	}

	@Override
	public void setBackgroundColor(int color) {
		view.setBackgroundColor(color);
	}

	/**
	 * Does nothing, so the text colors stay as the layout defines them.
	 */
	@Override
	public void setForegroundColor(int color) {
		
	}

	@Override
	public void setData(BaseListAdapter<T> adapter, T item) {

		StateListDrawable viewSelector = new StateListDrawable();
		int bgColor;
		
		// A value of 0 from MealOptionSelectorActivity is taken to mean no color is set, and the
		// color from VariantChooserActivity is used instead.
		if (MealOptionSelectorActivity.getCurrentShopColor() == 0) {
			
			bgColor = VariantChooserActivity.getCurrentShopColor();
		} else {
			
			bgColor = MealOptionSelectorActivity.getCurrentShopColor();
		}
		
		// Keeps the shop color's RGB and replaces its alpha with 0x27 for a faint tint, so
		// 0xFF3366CC becomes 0x273366CC. The pressed state goes in before the wildcard because a
		// StateListDrawable uses the first state that matches, and the wildcard matches every
		// state.
		viewSelector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x27000000 | (bgColor & 0x00FFFFFF)));
		viewSelector.addState(StateSet.WILD_CARD, new ColorDrawable(0xFFFFFFFF));
		
		view.setBackgroundDrawable(viewSelector);
		
		// check if item contains a variant name
		if (item.getVariantName() != null && item.getVariantName().length() > 0) {
			
			// A non-empty variant name takes precedence over the item name as the title.
			titleTextView.setText(Utils.superScriptedHtmlString(item.getVariantName()));
		}
		else {
			
			titleTextView.setText(Utils.superScriptedHtmlString(item.getName()));
		}
						
		// description text
		if (item.getDescription() != null && item.getDescription().length() > 0) {
			
			descriptionTextView.setVisibility(View.VISIBLE);
			descriptionTextView.setText(Utils.superScriptedHtmlString(item.getDescription()));
		}
		else {
			
			descriptionTextView.setVisibility(View.GONE);
		}
		
		// price text
		if (item.getBasePrice() != null && item.getBasePrice().intValue() != 0) {
			
			// The base price is shown when it is set and non-zero. The regular price is the
			// fallback, and with neither of them the price view is hidden with GONE.
			priceTextView.setVisibility(View.VISIBLE);
			priceTextView.setText(item.getBasePriceReadable());
		}
		else if (item.getPrice() != null && item.getPrice().intValue() != 0) {
			
			priceTextView.setVisibility(View.VISIBLE);
			priceTextView.setText(item.getPriceReadable());
		}
		else {
			
			priceTextView.setVisibility(View.GONE);
		}
	}
}
