package de.alrivel.android.adapter.holder;

import android.view.View;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.entity.Selection;

/**
 * This class is based on MealHeaderAggregatedSelectionViewHolder.
 * It reuses the usual logic of MealHeaderAggregatedSelectionViewHolder
 * but hides the left image and shows the title in the warning text appearance.
 * 
 */
public class MealWarningAggregatedSelectionViewHolder extends MealHeaderAggregatedSelectionViewHolder
{
	@Override
	public void setData(BaseListAdapter<Selection> adapter, Selection warning) {

		// The superclass binds first so that the image visibility and text appearance set below
		// replace its settings.
		super.setData(adapter, warning);
		
		getLeftImageView().setVisibility(View.GONE);
		getTitleTextView().setTextAppearance(getContextView().getContext(), R.style.PizzaText_WarningMessage);
	}
}
