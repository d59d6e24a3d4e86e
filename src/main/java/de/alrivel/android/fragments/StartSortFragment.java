/*
 * Presents a checkable list of sort and filter entries and reports the user's choice to a
 * listener. updateFromStorelist rebuilds the entries from a store list, choosing which feature
 * filters to offer and adding sorted category entries, then fills the adapter. Clicks toggle
 * entries in selectedData, and each change goes through notifiySortChanged to the listener.
 * onCreateView must run before updateFromStorelist or the enable methods, since it creates the
 * adapter and the selection list they use. The built entries and the selection are saved in the
 * instance state and restored on recreation.
 */
package de.alrivel.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.PaymentMethod;
import de.alrivel.entity.Shop;
import de.alrivel.entity.SortEntry;
import de.alrivel.entity.StoreList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class StartSortFragment extends ArgumentFragment {

    /**
     * Receives a fresh copy of the selection on each change, always ending with the "Shop liefert"
     * entry.
     */
    public interface SortChangedListener {
        void onUpdateSelectedSorts(List<SortEntry> newSorts);
    }

    private static final String KEY_DATA = "KEY_DATA";

    private static final String KEY_SELECTED = "KEY_SELECTED";

    private View rootView;

    private ListView list;

    /**
     * Entries last built by updateFromStorelist in build order, not in the adapter's display
     * order; this list is what gets saved and what the selection is trimmed against.
     */
    private ArrayList<SortEntry> data;

    /**
     * Currently chosen entries; an empty list means nothing is filtered, which is when the "off"
     * entry shows as ticked.
     */
    private ArrayList<SortEntry> selectedData;

    private ArrayAdapter<SortEntry> filterAdapter;

    private SortChangedListener sortChangedListener;

    private SortEntry sortEntryOff;

    private SortEntry sortEntryValid;

    private SortEntry sortEntryTheBest;

    private SortEntry sortEntryDeals;

    private SortEntry sortEntryOffHead;

    private SortEntry sortEntryCategories;

    private SortEntry sortEntrySort;

    private SortEntry sortEntryFilter;

    @SuppressLint("DefaultLocale")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.start_sort, container, false);

        list = (ListView) rootView.findViewById(R.id.list);
        initFilterList(rootView.getContext());

        sortEntryOff = SortEntry.create("0", getString(R.string.filter_off));
        sortEntryValid = SortEntry.create("_x_valid", "Shop liefert");
        sortEntryTheBest = SortEntry.create("_c_b", "Die Besten");
        sortEntryDeals = SortEntry.create("_b_d", "bestellung.example Deals");

        sortEntryOffHead = SortEntry.createHeader(Utils.getUpperCaseResourceString(R.string.sort_reset));
        sortEntryCategories = SortEntry.createHeader(Utils.getUpperCaseResourceString(R.string.sort_categories));
        sortEntrySort = SortEntry.createHeader(Utils.getUpperCaseResourceString(R.string.sort_sort));
        sortEntryFilter = SortEntry.createHeader(Utils.getUpperCaseResourceString(R.string.sort_filter));

        // On recreation both lists come back from the bundle; on a fresh start only the "off" and
        // "valid" entries are known and nothing is selected.
        if (savedInstanceState != null) {
            data = savedInstanceState.getParcelableArrayList(KEY_DATA);
            selectedData = savedInstanceState.getParcelableArrayList(KEY_SELECTED);
        } else {
            data = new ArrayList<SortEntry>();
            data.add(sortEntryOff);
            data.add(sortEntryValid);
        }

        // getParcelableArrayList returns null for a missing key, so this keeps the selection
        // non-null for the click handler and getView.
        if (selectedData == null) {
            selectedData = new ArrayList<SortEntry>();
        }

        return rootView;
    }

    @Override
    public void onNewArguments(Bundle args) {
    }

    private void initFilterList(final Context context) {
        filterAdapter = new ArrayAdapter<SortEntry>(context, R.layout.start_sort_row) {
            // Two view types let the ListView recycle header rows only into header rows and normal
            // rows only into normal rows, so a convertView reused in getView already has the
            // layout that matches its item.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                SortEntry item = getItem(position);
                return item.isHeader() ? 1 : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                SortEntry item = getItem(position);
                if (convertView == null) {
                    if (item.isHeader()) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.start_sort_title_row, parent, false);
                    } else {
                        convertView = LayoutInflater.from(context).inflate(R.layout.start_sort_row, parent, false);
                    }
                }

                TextView textView = (TextView) convertView.findViewById(R.id.title);
                ImageView checkbox = (ImageView) convertView.findViewById(R.id.checkbox);

                textView.setText(item == null ? "null" : item.getName());
                if (!item.isHeader()) {
                    // The "off" entry is never stored in selectedData; it is drawn ticked exactly
                    // when the selection is empty.
                    if (item == sortEntryOff && selectedData.size() == 0) {
                        checkbox.setImageResource(R.drawable.checkbox_ticked);
                    } else {
                        checkbox.setImageResource(selectedData.contains(item) ? R.drawable.checkbox_ticked : R.drawable.checkbox);
                    }
                }

                return convertView;
            }
        };
        list.setAdapter(filterAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SortEntry item = (SortEntry) parent.getAdapter().getItem(position);
                // Header rows are labels only and never change the selection.
                if (item.isHeader()) {
                    return;
                }

                // Choosing "off" empties the selection instead of being stored; any other entry
                // toggles, e.g. clicking "Die Besten" twice adds it and then removes it.
                if (item == sortEntryOff) {
                    selectedData.clear();
                } else if (selectedData.contains(item)) {
                    selectedData.remove(item);
                } else {
                    selectedData.add(item);
                }
                // Redraw first so the ticks match the new selection, then report it.
                filterAdapter.notifyDataSetChanged();
                notifiySortChanged();
            }
        });
    }

    private void notifiySortChanged() {
        if (sortChangedListener != null) {
            // The listener gets its own list, so changing it leaves selectedData alone;
            // sortEntryValid is always appended, e.g. a selection of [Die Besten] is sent as [Die
            // Besten, Shop liefert] and an empty one as [Shop liefert].
            ArrayList<SortEntry> ret = new ArrayList<SortEntry>(selectedData);
            ret.add(sortEntryValid);
            sortChangedListener.onUpdateSelectedSorts(ret);
        }
    }

    public void setSortChangedListener(SortChangedListener onSortChanged) {
        // Only a different listener is stored and immediately sent the current selection; passing
        // the same listener again does nothing, and passing null clears it without a call.
        if (sortChangedListener != onSortChanged) {
            sortChangedListener = onSortChanged;
            notifiySortChanged();
        }
    }

    public void updateFromStorelist(StoreList stores) {
        data = new ArrayList<SortEntry>();
        // With a null or empty store list, data stays empty, the adapter ends up holding just the
        // "off" entry and retainAll below empties the selection.
        if (stores != null && stores.size() > 0) {
            boolean isLiveTracking = false;
            boolean isDeals = false;
            boolean isOnlinePayment = false;

            for (Shop s : stores) {

                // Each flag latches to true once one shop qualifies. A deal counts only for a shop
                // that is open and has an exclusive discount above zero.
                if (isLiveTracking || s.hasLivetracking()) {
                    isLiveTracking = true;
                }

                if (isDeals || (s.getExclusiveDiscountValue() > 0 && s.isOpen())) {
                    isDeals = true;
                }

                if (isOnlinePayment || s.hasPaymentMethod(PaymentMethod.PaymentMethodType.PAYPAL)) {
                    isOnlinePayment = true;
                }
            }

            if (isLiveTracking) {
                data.add(SortEntry.create("_a_lt", "LiveTracking"));
            }

            if (isDeals) {
                data.add(SortEntry.create("_b_d", "bestellung.example Deals"));
            }

            data.add(sortEntryTheBest);

            if (isOnlinePayment) {
                data.add(SortEntry.create("_d_op", "Online-Zahlung"));
            }

            data.add(SortEntry.create("_e_fav", "Meine Favoriten"));
            data.add(SortEntry.create("_e_rec", "Empfehlungen"));
            data.add(SortEntry.create("_f_moc", "Mindestbestellwert"));
            data.add(SortEntry.create("_g_dc", "Anfahrtskosten"));
            data.add(SortEntry.create("_h_abc", "Alphabetisch"));

            // One category entry per key of the categories object, named by that key's "name"
            // field; the JSON key order does not matter because the list is sorted next.
            ArrayList<SortEntry> categoryFilters = new ArrayList<SortEntry>();
            JSONObject cats = stores.getCategories();
            if (cats != null && cats.length() > 0) {
                Iterator<String> keys = cats.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    SortEntry entry = SortEntry.createCategory(key, cats.optJSONObject(key).optString("name"));
                    categoryFilters.add(entry);
                }
            }
            // Case-insensitive by name, so "pizza" and "Asian" end up as "Asian", "pizza".
            Collections.sort(categoryFilters, new Comparator<SortEntry>() {
                @Override
                public int compare(SortEntry lhs, SortEntry rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
            data.addAll(categoryFilters);
        }

        // The adapter is refilled in three passes over data: non-filter entries first, then
        // filters that are not categories, then category filters, each group keeping its order
        // from data.
        filterAdapter.clear();

        for (SortEntry entry : data) {
            if (!entry.isFilter()) {
                filterAdapter.add(entry);
            }
        }

        for (SortEntry entry : data) {
            if (entry.isFilter() && !entry.isCategory()) {
                filterAdapter.add(entry);
            }
        }

        for (SortEntry entry : data) {
            if (entry.isFilter() && entry.isCategory()) {
                filterAdapter.add(entry);
            }
        }

        // The "off" entry always goes last, even when data is empty.
        filterAdapter.add(sortEntryOff);

        // Remove filters not currently selectable
        selectedData.retainAll(data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList(KEY_DATA, data);
        outState.putParcelableArrayList(KEY_SELECTED, selectedData);
    }

    /**
     * Replaces the whole selection with one entry, then redraws and reports it along the same path
     * a click takes.
     */
    public void enableTheBestFilter() {
        selectedData.clear();
        selectedData.add(sortEntryTheBest);
        filterAdapter.notifyDataSetChanged();
        notifiySortChanged();
    }

    public void enableDealsFilter() {
        selectedData.clear();
        selectedData.add(sortEntryDeals);
        filterAdapter.notifyDataSetChanged();
        notifiySortChanged();
    }
}
