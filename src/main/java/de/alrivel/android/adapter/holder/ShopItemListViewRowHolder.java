/*
 * Shows a shop item with its name, description and price, passing the name and description through
 * Utils.superScriptedHtmlString. A 20 by 20 white chevron bitmap is drawn once for the whole class
 * in a static block. The background color is applied only as a pressed-state tint, and the
 * foreground color goes to all three text views.
 */
package de.alrivel.android.adapter.holder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.ShopItem;

public class ShopItemListViewRowHolder implements ViewHolder<ShopItem> 
{
	private static final int LAYOUT = R.layout.shopitem_listview_row;
	
	/**
	 * An ARGB_8888 bitmap starts fully transparent, so only the stroked path drawn below is
	 * visible.
	 */
	private static final Bitmap DISCLOSURE_BITMAP = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);

	private View context;
	private TextView nameTextView;
	private TextView descriptionTextView;
	private TextView priceTextView;
	
	
	static 
	{
		// An open path from (5,3) to the right edge at (20,10) and back to (5,17) forms a
		// right-pointing chevron inside the bitmap.
		Path path = new Path();
		path.moveTo(5,3);
		path.lineTo(20,10);
		path.lineTo(5,17);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		
		Canvas c = new Canvas(DISCLOSURE_BITMAP);
		c.drawPath(path, paint);
	}
	

	@Override
	public View initLayout(LayoutInflater inflater)
	{
		context = inflater.inflate(LAYOUT, null);		
		
		nameTextView = (TextView) context.findViewById(R.id.shopitem_listView_row_name);
		descriptionTextView = (TextView) context.findViewById(R.id.shopitem_listView_row_description);
		priceTextView = (TextView) context.findViewById(R.id.shopitem_listView_row_price);
		
		return context;
	}
	

	@Override
	public void setBackgroundColor(int color) {
		
		// Only the pressed state gets a drawable, so the row shows no background in any other
		// state. The alpha is replaced with 0x27, so 0xFF00AA00 becomes 0x2700AA00.
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x27000000 | (color & 0x00FFFFFF)));
		
		// setBackground exists from API 16 (Jelly Bean) on. Older devices use the deprecated
		// setBackgroundDrawable instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
		    context.setBackground(d);
		}
		else {
			
			context.setBackgroundDrawable(d);
		}
	}
	
	@Override
	public void setForegroundColor(int color) {

		nameTextView.setTextColor(color);
		descriptionTextView.setTextColor(color);
		priceTextView.setTextColor(color);
	}


	@Override
	public void setData(BaseListAdapter<ShopItem> adapter, ShopItem data)
	{
		Spanned description = Utils.superScriptedHtmlString(data.getDescription());
		
    	nameTextView.setText(Utils.superScriptedHtmlString(data.getName()));
		
		if (description != null && description.length() > 0) {
			
			descriptionTextView.setVisibility(View.VISIBLE);
			descriptionTextView.setText(description);
		}
		else {
			
			descriptionTextView.setVisibility(View.GONE);
		}
		
		// The price appears only for items that may be added to the cart.
		if(data.mayAddToCart()) {
			
			priceTextView.setVisibility(View.VISIBLE);
			priceTextView.setText(data.getPriceReadable());
		}
		else {
			
			priceTextView.setVisibility(View.GONE);
		}
	}


	/** Returns DescriptionTextView used to show item description.
	 * 
	 * @return description TextView
	 */
	public TextView getDescriptionTextView() {
		return descriptionTextView;
	}

	/** Returns NameTextView used to show item name.
	 * 
	 * @return name TextView
	 */
	public TextView getNameTextView() {
		return nameTextView;
	}

	/** Returns PriceTextView used to show item price.
	 * 
	 * @return price TextView
	 */
	public TextView getPriceTextView() {
		return priceTextView;
	}
}
