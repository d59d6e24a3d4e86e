package de.alrivel.android.adapter.holder;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.activities.MealOptionSelectorActivity;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.entity.SelectionItem;

/**
 * Extends MealOptionViewHolder by amount selector capabilities, which includes
 * two buttons (minus / plus) and a current amount TextView.
 * 
 * @param <T> A SelectionItem implementation
 */
public class MealOptionAmountableViewHolder<T extends SelectionItem> extends MealOptionViewHolder<T> implements View.OnClickListener
{
	private View			amountSelector;
	private Button			minusButton;
	private Button			plusButton;
	private View			view;

	@Override
	public View initLayout(LayoutInflater inflater) {
		
		view = super.initLayout(inflater);
		// Cleared on every new layout because the amount selector stub belongs to the freshly
		// inflated row; setData inflates it again only when a row first needs it.
		amountSelector = null;

		return view;
	}

	@Override
	public void setData(BaseListAdapter<T> adapter, T item) {

		super.setData(adapter, item);

		// The current count drives the checked icon, the amount text and whether the amount
		// selector is shown.
		int amount = item.getCurrentCount();
		
		if (item.useRadioButtons()) {
			
			if (amount > 0) {
				// The shop colour is applied only to a selected radio button; unselected rows skip
				// this call.
				getRadioButtonImageView().setColorFilter(MealOptionSelectorActivity.getCurrentShopColor(), PorterDuff.Mode.SRC_ATOP);
			}
			getRadioButtonImageView().setImageResource((amount > 0) ? R.drawable.radio_button_on : R.drawable.radio_button_off);

		} else {
			
			getRadioButtonImageView().setImageResource((amount > 0) ? R.drawable.checkbox_ticked : R.drawable.checkbox);
		}
		
		// add amount selector for items with maxCount > 1
		if ((amount > 0 && item.getMaxCount() > 1) || (item.getMaxCount() == 0)) {

			// A ViewStub can be inflated only once and leaves the hierarchy afterwards, so the
			// inflated selector and its buttons are kept in fields for later binds.
			if (amountSelector == null) {

				ViewStub amountSelectorStub = (ViewStub) view.findViewById(R.id.mealoptionselector_section_listView_row_stub_amount_selector);
				amountSelector = amountSelectorStub.inflate();
				
				minusButton = (Button) amountSelector.findViewById(R.id.amount_selector_minusButton);
				minusButton.setOnClickListener(this);
				plusButton = (Button) amountSelector.findViewById(R.id.amount_selector_plusButton);
				plusButton.setOnClickListener(this);
			}

			if (plusButton != null) {
				
				// A max count of 0 means no upper limit; otherwise plus stays enabled while one
				// more fits, e.g. count 2 of max 3 enables it, count 3 disables it.
				plusButton.setEnabled((item.getMaxCount() == 0) || (item.getCurrentCount() + 1 <= item.getMaxCount()));
				// The item is stored on the button on every bind because recycled rows show
				// different items; onClick reads it back from this tag.
				plusButton.setTag(R.id.tag_section_position, item);
			}

			if (minusButton != null) {
				
				// Minus is disabled at count 0, so the count never goes below zero from this
				// button.
				minusButton.setEnabled(item.getCurrentCount() - 1 >= 0);
				minusButton.setTag(R.id.tag_section_position, item);
			}

			TextView amountView = (TextView) amountSelector.findViewById(R.id.amount_selector_amountTextView);
			amountView.setText(String.valueOf(amount));
		}

		if (amountSelector != null) {
			// Runs on every bind, even when the block above was skipped, so a recycled row hides a
			// selector left over from an item with a count. Hidden for count 0 or max count 1.
			amountSelector.setVisibility((amount <= 0) || (item.getMaxCount() == 1) ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Forward onClick events to onPlusButtonClicked() or onMinusButtonClicked()
	 * to let inheriting classes define these event handlers.
	 * Uses tag_section_position as additional tag to retrieve item of the row.
	 */
	@Override
	public void onClick(View v) {

		// Dispatch is by view id; clicks from any other view are ignored.
		if (v.getId() == R.id.amount_selector_minusButton) {

			@SuppressWarnings("unchecked")
			T item = (T) v.getTag(R.id.tag_section_position);
			onMinusButtonClicked(item);
		}
		else if (v.getId() == R.id.amount_selector_plusButton) {
			
			@SuppressWarnings("unchecked")
			T item = (T) v.getTag(R.id.tag_section_position);
			onPlusButtonClicked(item);
		}
	}
	
	/**
	 * Default (EMPTY) plus button click event handler which gets called when
	 * the plus button has been clicked. 
	 * @param object item to which the amount selector belongs 
	 */
	protected void onPlusButtonClicked(T object) {
		
		// override me on demand
	}
	
	/**
	 * Default (EMPTY) minus button click event handler which gets called 
	 * when the minus button has been clicked.
	 * @param object item to which the amount selector belongs
	 */
	protected void onMinusButtonClicked(T object) {
		
		// override me on demand
	}
}
