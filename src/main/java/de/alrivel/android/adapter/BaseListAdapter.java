/*
 * Generic ArrayAdapter base that keeps the list given to setData as the unfiltered source and
 * copies it into the adapter for display. Rows are built through view holders that subclasses
 * create per view type. getView reuses the holder stored in a recycled view's tag, or asks
 * getViewHolderForViewType for a new one, then records it by position, fills it, and lets
 * subclasses style it in onViewHolderPrepared. Filtering rebuilds the displayed items from the
 * source list and reapplies the last comparator passed to sort, while resetSort restores source
 * order.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.alrivel.R;
import de.alrivel.android.adapter.holder.ViewHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class BaseListAdapter<T> extends ArrayAdapter<T> {

    /**
     * Source list from the last setDataInternal call, stored as the caller's reference. filter
     * reads its items and resetSort orders by their index in it.
     */
    private List<? extends T> originalData;
    /**
     * Comparator most recently passed to sort, reapplied after filtering; null means source order.
     */
    private Comparator<?  super T> lastSort = null;
    private LayoutInflater inflater;
    /**
     * Holder last bound at each list position. Cleared whenever the item set changes, so a holder
     * for a position that no longer exists is not returned.
     */
    private SparseArray<ViewHolder<? extends T>> holderBuffer = new SparseArray<ViewHolder<? extends T>>();

    public BaseListAdapter(Context context) {
        super(context, 0);
        inflater = LayoutInflater.from(context);
        // Keeps add and clear from notifying per item; data changes notify once at the end.
        setNotifyOnChange(false);
    }


    public void setData(List<? extends T> data){

        setDataInternal(data);
    }


    public List<? extends T> getOriginalData(){

        return originalData;
    }

    private void setDataInternal(List<? extends T> data){

        // Set again because ArrayAdapter.notifyDataSetChanged switches automatic notification back
        // on.
        setNotifyOnChange(false);
        clear();
        if(data != null){
            for(T i : data){
                add(i);
            }
        }
        originalData = data;
        // Positions now refer to different items, so holders recorded for the old list are
        // dropped.
        holderBuffer.clear();
        notifyDataSetChanged();
    }

    public int getItemPosition(T item){

        return getPosition(item);
    }

    public ViewHolder<?extends T> getViewHolderByPosition(int position){

        return holderBuffer.get(position);
    }

    protected void clearHolderBuffer(){

        holderBuffer.clear();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder<T> holder = null;
        int viewType = getItemViewType(position);

        // A recycled view keeps its holder only if its tag is a ViewHolder; otherwise a new holder
        // inflates a new layout and is stored in its tag.
        if(view != null){

            Object o = view.getTag();

            if(o instanceof ViewHolder){

                holder = (ViewHolder<T>) o;
            }
        }

        if(holder == null){

            holder = (ViewHolder<T>) getViewHolderForViewType(viewType);
            view = holder.initLayout(inflater);
            view.setTag(holder);
        }

        // Replaces any earlier holder at this position, so getViewHolderByPosition returns the one
        // bound there last.
        holderBuffer.put(position, holder);

        // A binding error is printed and swallowed, so the row is still styled and returned.
        try {
            holder.setData(this, getItem(position));

        } catch (Exception e) {
            e.printStackTrace();
        }

        onViewHolderPrepared(holder, viewType, position);
        
        // Only for holders whose class name contains DeliveryAreaHolder, and gated on the schain
        // system property: rows alternate backgrounds by position parity.
        if(!System.getProperty("schain").equals("") && holder.getClass().toString().contains("DeliveryAreaHolder")){
            if(position % 2 == 0)
                view.setBackgroundColor(getContext().getResources().getColor(R.color.foreground));
            else
                view.setBackgroundColor(getContext().getResources().getColor(R.color.foreground_alt));
        }

        return view;
    }


    /**
     * Creates the view holder for the given view type.
     */
    public abstract ViewHolder<? extends T> getViewHolderForViewType(int viewType);


    /**
     * Styling hook run after each row is bound; it does nothing here.
     */
    protected void onViewHolderPrepared(ViewHolder<? extends T> viewHolder, int viewType, int position){


    }

    public void resetSort(){

        sort(new Comparator<T>() {

            @Override
            public int compare(T lhs, T rhs) {
                // Orders items by their index in originalData, with nulls last. Example: for
                // source [a,b,c] shown as [c,a], c has index 2 and a has index 0, so a comes
                // first.
                return lhs == null ? 1 : rhs==null ? -1 : originalData.indexOf(lhs) < originalData.indexOf(rhs) ? -1 : 1;
            }
        });

        // Cleared afterwards because the sort override stored the restoring comparator in
        // lastSort.
        lastSort = null;
    }

    @Override
    public void sort(Comparator<? super T> comparator) {

        lastSort = comparator;
        super.sort(comparator);
    }


    /**
     * Returns the number of items shown afterwards. shouldContain gets each item's index in the
     * source list, not its displayed position, and a null filter reloads the whole source.
     */
    public int filter(BaseListAdapterFilter<T> filter){

        if(filter != null)
        {
            List<T> filteredData = new ArrayList<T>();

            for(int i = 0; i < originalData.size(); i++){

                if( filter.shouldContain(i, originalData.get(i)) ){

                    filteredData.add( originalData.get(i) );
                }
            }

            clear();
            for(T i : filteredData ) add(i);
            holderBuffer.clear();

            // The last sort is reapplied so filtering does not lose the user's ordering.
            if(lastSort!=null) sort(lastSort);
            else notifyDataSetChanged();

        }
        else {

            setDataInternal(originalData);

            if(lastSort!=null) sort(lastSort);
        }

        return this.getCount();
    }

    public void resetFilter(){

        filter(null);
    }


    public static interface BaseListAdapterFilter<T>{


        /**
         * @param pos un-filtered position of the item
         * @param item the item
         * @return true if the item should be in the filtered list
         */
        public boolean shouldContain(int pos, T item);
    }
}
