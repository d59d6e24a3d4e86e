/*
 * Joins four cart section adapters (cart, address, notes, payment) into one list by placing their
 * rows one after another. setData caches the total row count. Position lookups walk the section
 * counts in order to find the section and the offset inside it, and getItem and getView forward to
 * that section's adapter. The payment section is counted only when it is present and reports data;
 * refresh recomputes the count after section adapters change.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class CartListAdapter extends BaseAdapter {

	public static final int SECTION_CART = 0;
    public static final int SECTION_ADDRESS = 1;
    public static final int SECTION_NOTES = 2;
    public static final int SECTION_PAYMENT = 3;

    /**
     * getCount returns this cached total, so it only changes when setData or refresh runs.
     */
    private int rowCount = 0;
    private SparseArray<CartColoredListAdapter<?>> adapters = new SparseArray<CartColoredListAdapter<?>>();


    public CartListAdapter(Context context){


    }


    public void setData(SparseArray<CartColoredListAdapter<?>> adapters){

        this.adapters = adapters;
        rowCount = 0;

        // Cart, address and notes adapters are read without checks; payment may be absent.
        rowCount += this.adapters.get(SECTION_CART).getCount();
        rowCount += this.adapters.get(SECTION_ADDRESS).getCount();
        rowCount += this.adapters.get(SECTION_NOTES).getCount();

        if(this.adapters.get(SECTION_PAYMENT) != null && this.adapters.get(SECTION_PAYMENT).getHasData()){
        	rowCount += this.adapters.get(SECTION_PAYMENT).getCount();
		}
        
        notifyDataSetChanged();
    }


    /**
     * The offset is derived from position alone; the section argument is not read. Example: with
     * counts 4, 2 and 3, position 7 is in notes at 7-(4+2)=1.
     */
    public int getPositionInSection(int section, int position){

        int newPos = position;

        if(position < adapters.get(SECTION_CART).getCount()){

            // cart section, position unchanged
        }
        else if(position < (adapters.get(SECTION_CART).getCount() + adapters.get(SECTION_ADDRESS).getCount()))
        {   // address section
            newPos = position - adapters.get(SECTION_CART).getCount();
        }
        else if(position < (adapters.get(SECTION_CART).getCount() + adapters.get(SECTION_ADDRESS).getCount() + adapters.get(SECTION_NOTES).getCount()))
        {   // notes section
            newPos = position - (adapters.get(SECTION_CART).getCount() + adapters.get(SECTION_ADDRESS).getCount());
        }
        else{

            newPos = position - (adapters.get(SECTION_CART).getCount() + adapters.get(SECTION_ADDRESS).getCount() + adapters.get(SECTION_NOTES).getCount());
        }

        return newPos;
    }

    public int getSectionByPosition(int position){

        int sec;

        if(position < adapters.get(SECTION_CART).getCount()){

            sec = SECTION_CART;
        }
        else if(position < (adapters.get(SECTION_CART).getCount() + adapters.get(SECTION_ADDRESS).getCount()))
        {   // address section
            sec = SECTION_ADDRESS;
        }
        else if(position < (adapters.get(SECTION_CART).getCount() + adapters.get(SECTION_ADDRESS).getCount() +adapters.get(SECTION_NOTES).getCount()))
        {   // notes section
            sec = SECTION_NOTES;
        }
        else{

            // Every position beyond cart, address and notes falls to payment.
            sec = SECTION_PAYMENT;
        }

        return sec;
    }


	@Override
	public int getCount() {

		return rowCount;
	}

	@Override
	public Object getItem(int position) {

		int sec = getSectionByPosition(position);
		int newPos = getPositionInSection(sec, position);
		
		return adapters.get(sec).getItem(newPos);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int sec = getSectionByPosition(position);
		int newPos = getPositionInSection(sec, position);
		
		// No convertView is passed, so the section adapter builds a new row each time instead of
		// reusing a view from another section.
		return adapters.get(sec).getView(newPos, null, parent);
	}

    public int getRowCount(){

        return rowCount;
    }
    
    public void refresh(){
    	
    	// Skips when fewer than three sections are registered, since setData reads the first three
    	// unconditionally.
    	if(this.adapters == null || adapters.size() < 3) return;
    	
    	this.setData(adapters);
    }
}
