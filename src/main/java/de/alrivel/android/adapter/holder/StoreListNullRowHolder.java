/*
 * Provides a placeholder row that carries only a suggestion button; setData and the colour and
 * loading hooks do nothing, so the row looks the same for every item.
 */
package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.adapter.ShopSearchListAdapter;

public class StoreListNullRowHolder implements ViewHolder<ShopSearchListAdapter.ShopListItem> {

    private Button button;

    @Override
    public View initLayout(LayoutInflater inflater) {

        View nullRow = inflater.inflate(R.layout.storelist_nullrow, null);
        button = (Button) nullRow.findViewById(R.id.search_storeList_nullrow_suggestButton);

        return nullRow;
    }

    @Override
    public void setData(final BaseListAdapter<ShopSearchListAdapter.ShopListItem> adapter, ShopSearchListAdapter.ShopListItem data) {
    }

    @Override
    public void setForegroundColor(int color) {

    }

    @Override
    public void setBackgroundColor(int color) {

    }

    public void loadHeavyObjects() {

    }

    /**
     * Returns null until initLayout has run, so a click listener can be attached only after
     * inflation.
     */
    public Button getButton() {
        return button;
    }
}
