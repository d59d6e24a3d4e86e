package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;

import de.alrivel.android.adapter.BaseListAdapter;

/**
 * Simplifies a list view by decoupling initialization of the list item from the UI logic
 *
 * @param <T> type of the list item data
 */
public interface ViewHolder<T> {
    /**
     * Initializes the behavior of the list item
     *
     * @param inflater The view inflater can be used to load the list item layout
     */
    View initLayout(LayoutInflater inflater);

    /**
     * Assigns data to the list item
     *
     * @param adapter The list adapter the item belongs to
     * @param data    The list item data
     */
    void setData(BaseListAdapter<T> adapter, T data);

    /**
     * Assigns the foreground color to the list item
     *
     * @param color The color to set
     */
    void setForegroundColor(int color);

    /**
     * Assigns the background color to the list item
     *
     * @param color The color to set
     */
    void setBackgroundColor(int color);
}
