/*
 * Builds a main or sub title row for the store list, chosen by the constructor flag. setTitle
 * later writes the text, colour and optional button, while setData and the colour hooks do
 * nothing. A click listener given before inflation is held and attached when initLayout finds the
 * button; one given afterwards is attached directly.
 */
package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;

public class StoreListTitleRowHolder<T> implements ViewHolder<T> {

	private View context;
	private TextView titleTextView;
	private Button button;

	private View.OnClickListener listenerForInitLayout;
	private boolean mainTitle;

	public StoreListTitleRowHolder(boolean mainTitle) {
		this.mainTitle = mainTitle;
	}

	@Override
	public View initLayout(LayoutInflater inflater) {

		if (mainTitle) {
			this.context = inflater.inflate(R.layout.storelist_titlerow_main,
					null, false);
		} else {
			this.context = inflater.inflate(R.layout.storelist_titlerow_sub,
					null, false);
		}

		titleTextView = (TextView) context.findViewById(R.id.search_storeList_titlerow_title);

		// Selected state lets the title scroll when the layout gives it a marquee ellipsis.
		titleTextView.setSelected(true);

		button = (Button) context.findViewById(R.id.button);

		if (button != null) {
			// The button starts hidden; only setTitle with non-empty button text shows it.
			button.setVisibility(View.GONE);
			button.setOnClickListener(listenerForInitLayout);
		}

		return context;

	}

	@Override
	public void setData(BaseListAdapter<T> adapter, T data) {

	}

	@Override
	public void setBackgroundColor(int color) {

	}

	@Override
	public void setForegroundColor(int color) {

	}

	public void setTitle(String title, int colorResourceNumber, String buttonText) {
		titleTextView.setText(title);
		// The one resource id serves as text colour and as the button's background, so it must be
		// valid for both uses; initLayout must have run first.
		titleTextView.setTextColor(context.getResources().getColor(colorResourceNumber));

		if (button != null) {
			if (buttonText == null || buttonText.length() == 0) button.setVisibility(View.GONE);
			else {
				button.setText(buttonText);
				button.setBackgroundResource(colorResourceNumber);

				button.setVisibility(View.VISIBLE);
			}
		}
	}

	public TextView getTitleTextView() {
		return titleTextView;
	}

	public View getContext() {
		return context;
	}

	public void setButtonOnClickListener(View.OnClickListener listener) {
		if (button != null) button.setOnClickListener(listener);
		else listenerForInitLayout = listener;
	}

}
