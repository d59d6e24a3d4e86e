package de.alrivel.android.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a SpinnerAdapter and puts a "nothing selected" row in front of its items. Row 0 shows the
 * given layout in the spinner, is empty and disabled in the drop-down list, and its item is null,
 * so a spinner at position 0 has no choice. Position p of the wrapped adapter is p + 1 here.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

	protected static final int EXTRA = 1;

	protected SpinnerAdapter adapter;
	protected Context context;
	protected int nothingSelectedLayout;
	protected LayoutInflater layoutInflater;

	/**
	 * @param spinnerAdapter        the adapter with the real choices
	 * @param nothingSelectedLayout layout shown in the spinner while nothing is chosen
	 * @param context               used to inflate that layout
	 */
	public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context) {
		this.adapter = spinnerAdapter;
		this.context = context;
		this.nothingSelectedLayout = nothingSelectedLayout;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return layoutInflater.inflate(nothingSelectedLayout, parent, false);
		}
		// Views are not reused: a recycled view may be the nothing-selected row.
		return adapter.getView(position - EXTRA, null, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// Empty, so the list shows no "nothing selected" entry.
			return new View(context);
		}
		// A recycled view may be the empty row, so the wrapped adapter always makes a new one.
		return adapter.getDropDownView(position - EXTRA, null, parent);
	}

	/**
	 * The wrapped count plus the extra row, or 0 when the wrapped adapter is empty.
	 */
	@Override
	public int getCount() {
		int count = adapter.getCount();
		return count == 0 ? 0 : count + EXTRA;
	}

	/**
	 * Null for row 0, which callers read as "nothing selected".
	 */
	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - EXTRA);
	}

	@Override
	public long getItemId(int position) {
		return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * The nothing-selected row cannot be picked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}

}
