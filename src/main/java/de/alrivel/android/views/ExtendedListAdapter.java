package de.alrivel.android.views;

import android.widget.ListAdapter;

/**
 * Adds pixel sizes per cell: heights may vary per row and column, widths only per column.
 */
public interface ExtendedListAdapter extends ListAdapter {
	/**
	 * Asks for the height of the View for a given row and column, in px.
	 * 
	 * @param row
	 *            - row position
	 * @param col
	 *            - column position
	 * 
	 * @return - the height of the View for a given row and column, in px.
	 */
	public int getCellHeight(int row, int col);
	
	/**
	 * Asks for the width the View for a given column, in px.
	 * 
	 * @param col
	 *            - column position
	 * 
	 * @return - the width the View for a given column, in px.
	 */
	public int getCellWidth(int col);
}
