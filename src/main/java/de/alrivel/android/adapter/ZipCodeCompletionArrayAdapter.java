/*
 * Supplies zip code suggestions for an auto-complete field. The filter strips the typed text down
 * to digits, asks SearchProvider for matching DeliveryArea entries and hands them back through a
 * data provider, and publishResults swaps them into the adapter's own list. The adapter keeps that
 * list itself, so getCount, getItem and getPosition read from data rather than from ArrayAdapter's
 * internal storage. getView fills each row with a zip or zip-and-city line and an optional sub
 * name, and a single Filter instance is created lazily and reused for every query.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.utils.DataProvider;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.IAsynchronousDataProvider;
import de.alrivel.android.utils.IDataProvider;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Profile;
import de.alrivel.search.SearchProvider;

import java.util.ArrayList;
import java.util.List;

public class ZipCodeCompletionArrayAdapter extends ArrayAdapter<DeliveryArea> implements Filterable {

    private Filter adapterFilter;
    /**
     * Backing list for every item accessor; it starts empty and is replaced as a whole, not added
     * to, whenever a filter run returns at least one area.
     */
    private List<DeliveryArea> data;

    /**
     * Ids of the two TextViews inside each row layout that getView fills; the main one is also the
     * text field ArrayAdapter writes to.
     */
    private int zipTv;
    private int subTv;

    /**
     * Uses the default search row layout with its zip and sub text views.
     */
    public ZipCodeCompletionArrayAdapter(Context context) {
        super(context, R.layout.start_navigation_search_row, R.id.zip);

        zipTv = R.id.zip;
        subTv = R.id.sub;
        data  = new ArrayList<>();
    }

    public ZipCodeCompletionArrayAdapter(Context context, int displayLayout, int textView, int subText) {
        super(context, displayLayout, textView);

        zipTv = textView;
        subTv = subText;
        data  = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public DeliveryArea getItem(int position) {
        // Positions past the end yield null instead of throwing, and getView then returns no row.
        return position < getCount() ? data.get(position) : null;
    }

    @Override
    public int getPosition(DeliveryArea item) {
        return data.indexOf(item);
    }


    @Override
    public long getItemId(int position) {
        // Ids equal positions, so the same area can get a different id after a new filter run
        // replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        DeliveryArea area = getItem(position);
        if (area != null) {
            // ArrayAdapter inflates or recycles the row and writes the item's text into the main
            // view; both texts are cleared next so a recycled row keeps nothing from its previous
            // area.
            v = super.getView(position, convertView, parent);
            TextView zip = (TextView) v.findViewById(zipTv);
            TextView sub = (TextView) v.findViewById(subTv);
            zip.setText("");
            sub.setText("");

            // When the display string is just the zip code only the zip is shown, otherwise zip
            // and city, e.g. "10115 Berlin".
            if (area.getZipcode().equals(area.getDisplayString())) {
                zip.setText(area.getZipcode());
            } else {
                zip.setText(area.getZipcode() + " " + area.getCity());
            }
            // A null or empty sub name removes the second line with GONE so it takes no space;
            // otherwise it is made visible again, which matters for recycled rows hidden earlier.
            if (area.getSubDisplayname() == null || TextUtils.isEmpty(area.getSubDisplayname())) {
                sub.setVisibility(View.GONE);
            } else {
                sub.setText(area.getSubDisplayname());
                sub.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    @Override
    public Filter getFilter() {
        // Built on first request and then cached, so all queries share one Filter instance.
        if (adapterFilter == null) {
            adapterFilter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on the Filter's worker thread; the provider carries the FilterResults
                    // from the asynchronous callback back to this method.
                    final IDataProvider<FilterResults> data = DataProvider.getInstance().createDataProvider();
                    if (constraint != null) {
                        // Keeps only digits, so input like "D-12 345" becomes "12345"; input
                        // without any digit gives an empty query string.
                        String zip = constraint.toString().replaceAll("[^0-9]", "").trim();
                        final Context context = getContext();
                        final IAsynchronousDataProvider<List<DeliveryArea>> result = SearchProvider.getInstance().getDeliveryAreasByZipCode(zip);
                        // The callback builds the results once the search data arrives; a failing
                        // getData yields an empty list plus the no-network dialog, and count is
                        // always taken from the stored list's size.
                        result.setOnDataBecomeAvailable(new Runnable() {

                            @Override
                            public void run() {
                                final FilterResults filterResults = new FilterResults();
                                try {
                                    List<DeliveryArea> resultList = result.getData();
                                    if (System.getProperty("schain").equals("") && Profile.get().isBetaUser()) {
                                        resultList.add(DeliveryArea.debugArea());
                                    }
                                    filterResults.values = resultList;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    filterResults.values = new ArrayList<>();
                                    DialogBuilderFactory.showNoNetworkDialog(context);
                                }
                                filterResults.count = ((List<DeliveryArea>) filterResults.values).size();
                                data.setData(filterResults);
                            }

                        });
                    } else {
                        // A null constraint stores an empty result straight away without any
                        // search.
                        final FilterResults r = new FilterResults();
                        r.values = new ArrayList<>();
                        r.count = 0;
                        data.setData(r);
                    }
                    // Whatever the provider holds is returned; if getData throws, null is returned
                    // and publishResults ignores it.
                    FilterResults results = null;
                    try {
                        results = data.getData();
                    } catch (Exception e1) {
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // Only non-empty results replace the list, so a query with no match or a
                    // failed search keeps the previous suggestions on screen.
                    if (results != null && results.count > 0) {
                        data = (List<DeliveryArea>) results.values;
                        notifyDataSetChanged();
                    }
                }
            };
        }
        return adapterFilter;
    }

}
