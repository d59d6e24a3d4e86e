/*
 * Cart list adapter that shows a section header, the cart items and optional order-value rows in
 * one list, or a single placeholder row when the cart is empty. An optional footer view is added
 * as one extra position after the data. The view type picks the holder: item rows get holders
 * wired to the modify listener, order values get a simple holder, and the placeholder gets its own
 * text row. emptyCart records which mode the last setData chose and steers both holder creation
 * and coloring.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.holder.CartItemListSimpleViewHolder;
import de.alrivel.android.adapter.holder.CartItemListViewHolder;
import de.alrivel.android.adapter.holder.SectionHeaderHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.entity.CartItem;
import de.alrivel.entity.OrderValue;

import java.util.ArrayList;
import java.util.List;

public class CartItemListAdapter extends CartColoredListAdapter<CartItem> {

	/**
	 * Chosen outside the base types 0 to 2, so order-value rows get their own holder.
	 */
	private static final int VIEW_TYPE_ORDER_VALUE = 10;
	private CartItemListViewHolder.OnCartItemModifyListener listener;
    private View footerView;
	/**
	 * Non-null only while the placeholder row is displayed.
	 */
	private CartItem emptyCart = null;
			
	public CartItemListAdapter(Context context, CartItemListViewHolder.OnCartItemModifyListener listener) {
		super(context);
		this.listener = listener;
		emptyCart = null;
	}

	/**
	 * for items that aren't in the normal cart e.g. order values for carts
	 * @param data the normal cart data
	 * @param sectionHeader the section header
	 * @param aditionalValues data placed below the cart items
	 */
	public void setData(List<CartItem> data, CartItem sectionHeader, List<OrderValue> aditionalValues) {
		
		List<CartItem> l = new ArrayList<CartItem>();

        // When the cart is empty, order values are ignored and the header is followed by one
        // placeholder item whose name is the message.
        if (data.size() == 0) {
            // Warenkorb leer
            emptyCart = new CartItem(null) { public String getName() { return "Keine Artikel im Warenkorb"; } };
            l.add(emptyCart);
            super.setData(l, sectionHeader);
        }
        else {
            emptyCart = null;
    		l.addAll(data);

        	if(aditionalValues != null){
        		l.addAll(aditionalValues);
        	}

    		super.setData(l, sectionHeader);
        }
	}

    @Override
    public int getCount() {
        // The footer adds one position after the last data row. For example, a header plus three
        // items gives 4 from the base and 5 here.
        return (this.footerView != null ? (super.getCount() + 1) : super.getCount());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled placeholder row cannot show a real item, so it is not reused then.
        if (emptyCart == null && convertView != null && convertView.getTag() instanceof EmptyCartHolder) {
            convertView = null;
        }
        // Positions at or past the data count map to the footer view.
        return (position >= super.getCount() ? this.footerView : super.getView(position, convertView, parent));
    }

	@Override
	public void setData(List<CartItem> data, CartItem sectionHeader) {
		setData(data, sectionHeader, null);
	}
	
	@Override
	public int getItemViewType(int position) {

		// The bounds check keeps the footer position from reaching getItem.
		return position < super.getCount() && getItem(position) instanceof OrderValue ? VIEW_TYPE_ORDER_VALUE : super.getItemViewType(position);
	}
	
	@Override
	public ViewHolder<CartItem> getViewHolderForViewType(int viewType) {

		ViewHolder holder;
		
		if(viewType == SECTION_CONTENT_EVEN || viewType == SECTION_CONTENT_ODD)
		{
			// While emptyCart is set, content rows get the placeholder holder instead of item
			// holders.
			if(emptyCart == null) {
				CartItemListViewHolder v = new CartItemListViewHolder();
				v.setOnCartItemModifyListener(listener);
                holder = v;
			}
			else {
                holder = new EmptyCartHolder();
			}
		}
		else if(viewType == VIEW_TYPE_ORDER_VALUE){

			holder = new CartItemListSimpleViewHolder();
		}
		else {

			holder = new SectionHeaderHolder<CartItem>();
		}
		
		return holder;
	}
	
	@Override
	protected void onViewHolderPrepared(ViewHolder<? extends CartItem> vh, int itemViewType, int pos) {
		
		// Header and placeholder rows use the cart color scheme. Other rows are cast to the simple
		// holder type and colored from the shop config.
		if(itemViewType == SECTION_HEAD || emptyCart != null){
			
			super.onViewHolderPrepared(vh, itemViewType, pos);
		}
		else {
			
			((CartItemListSimpleViewHolder)vh).setColor(getShopConfig());
		}
	}

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    public View getFooterView() {
        return footerView;
    }
    
    /**
     * Single text row that shows the item's name; used for the empty-cart message.
     */
    private static class EmptyCartHolder implements ViewHolder<CartItem>
    {
    	View context;
        TextView textView;

		@Override
		public View initLayout(LayoutInflater inflater) {

            context = inflater.inflate(R.layout.empty_row, null, false);
            textView = (TextView)context.findViewById(R.id.emptyrow_text);

			return context;
		}

		@Override
		public void setBackgroundColor(int bgColor) {

			context.setBackgroundColor(bgColor);
            textView.setBackgroundColor(bgColor);
        }

		@Override
		public void setForegroundColor(int fgColor) {

			// Text is always faded to alpha 150 here, whatever the adapter's fade settings are.
			textView.setTextColor(Color.argb(150, Color.red(fgColor), Color.green(fgColor), Color.blue(fgColor)));
		}

		@Override
		public void setData(BaseListAdapter<CartItem> adapter, CartItem data) {

			textView.setText(data.getName());
		}
    }
}
