/*
 * Shows the variants of a shop item as option rows and can either act as a normal adapter or lay
 * all rows straight into a LinearLayout with drawRowsInLayout. When built with a
 * SparseBooleanArray, it remembers tapped positions there and colours each row by that record:
 * tapped rows get the shop colour at low opacity, others the non-selected colour. Each row click
 * also calls onMealOptionRowClicked, which subclasses override to react. drawRowsInLayout wraps
 * each row in a padded FrameLayout whose pressed state shows the translucent shop colour.
 */
package de.alrivel.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.alrivel.R;
import de.alrivel.android.activities.VariantChooserActivity;
import de.alrivel.android.adapter.holder.MealOptionViewHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.entity.ShopItem;

@SuppressLint("ResourceAsColor")
public class VariantSelectionListAdapter extends BaseListAdapter<ShopItem>
{
	/**
	 * Padding styles for restartFrameLayout; they share values with the FIRST, MIDDLE and LAST row
	 * places but are a separate set.
	 */
	private static final int COMPLETE_BORDERED = 0;
	private static final int WITHOUT_BOTTOM_BORDER = 1;
	private static final int FIRST = 0;
	private static final int MIDDLE = 1;
	private static final int LAST = 2;
	private static final int BOTH_SIDES_BORDER = 3;
	private int selectedRowColor;
	/**
	 * Background for tapped rows when memento tracking is on.
	 */
	private int colorS;
	/**
	 * Background for rows not yet tapped when memento tracking is on.
	 */
	private int colorNS;
	
	/**
	 * Colour resource ids, resolved to colours through the resources when used.
	 */
	private int nonSelectedRowColor = R.color.background_non_selected_meal_option;
	private int borderColor = R.color.border_color;
	
	/**
	 * Positions that have been tapped; only ever set to true here, never cleared.
	 */
	private SparseBooleanArray memento;
	/**
	 * True only for the constructor that takes a SparseBooleanArray, and only then are row colours
	 * and tap records used.
	 */
	private Boolean flag;

	public VariantSelectionListAdapter(final Context context)
	{
		super(context);
		memento = new SparseBooleanArray();
		flag = false;
		colorNS = getContext().getResources().getColor(this.nonSelectedRowColor);
		int bgColor = VariantChooserActivity.getCurrentShopColor();
		// Keeps the shop colour's RGB and forces alpha to 0x27; a shop colour of 0xFF3366CC
		// becomes 0x273366CC, about 15% opacity.
		colorS = (bgColor & 0x00FFFFFF)| 0x27000000;
	}

	public VariantSelectionListAdapter(final Context context, SparseBooleanArray sba)
	{
		super(context);
		memento = sba;
		flag = true;
		// Same colours as the first constructor, but the caller's array is used to record taps.
		colorNS = getContext().getResources().getColor(this.nonSelectedRowColor);
		int bgColor = VariantChooserActivity.getCurrentShopColor();
		colorS = (bgColor & 0x00FFFFFF)| 0x27000000;
	}
	
	public void setSelectedRowColor(int color)
	{
		// Takes a colour resource id, not a colour value, and replaces the computed shop tint.
		this.colorS = getContext().getResources().getColor(color);
	}
	public void setNonSelectedRowColor(int color)
	{
		this.colorNS = getContext().getResources().getColor(color);
	}
	
	public int getSelectedRowColor()
	{
		return this.colorS;
	}
	public int getNonSelectedRowColor()
	{
		return this.colorNS;
	}
	
	@Override
	public ViewHolder<ShopItem> getViewHolderForViewType(final int viewType)
	{
		return new MealOptionViewHolder<ShopItem>();
	}

	@Override
	protected void onViewHolderPrepared(final ViewHolder<? extends ShopItem> viewHolder, int viewType, int position)
	{
		// Every bound holder starts white; getView may repaint the row afterwards.
		viewHolder.setBackgroundColor(Color.WHITE);
	}
	
	@Override
	@SuppressLint("ResourceAsColor")
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		int mySideMarginPx = getContext().getResources().getDimensionPixelSize(R.dimen.frame_inner_sidemargin);
		int myUpDownMarginPx = getContext().getResources().getDimensionPixelSize(R.dimen.frame_inner_updownmargin);
		
		// Top and bottom each get half the vertical margin, so stacked rows share one full margin
		// between them.
		v.setPadding(mySideMarginPx, myUpDownMarginPx/2, mySideMarginPx, myUpDownMarginPx/2);
		// The colour is set after the parent's getView returns, so it takes precedence over the
		// white set while binding.
		if(flag)
			{
			if(!memento.get(position))
				v.setBackgroundColor(colorNS);
			else
				v.setBackgroundColor(colorS);
			}
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(flag)
				{
		        // The row is marked as tapped but is recoloured only on its next getView.
		        memento.append(position, true);
				}
				onMealOptionRowClicked(getItem(position));
			}
		});

		return v;
	}
	
	/**
	 * Hook called with the tapped item after any tap record; empty here.
	 */
	protected void onMealOptionRowClicked(final ShopItem shopItem)
	{
		//do nothing
	}
	
	public void drawRowsInLayout(LinearLayout container)
	{
		if(getCount() == 0)
		{
			Log.w("DrawRowInLayout","The adapter contains 0 elements");
		}
		else
		{
			// The last index is tested first, so a single-item adapter draws its only row as LAST;
			// with 3 items the places are FIRST, MIDDLE, LAST.
			for(int i = 0;i<getCount();i++){
				if(i==(getCount()-1))
				{
					drawRow(container,i, LAST);
				}
				else if(i == 0)
				{
					drawRow( container, i, FIRST );
				}
				else
				{
					drawRow(container, i, MIDDLE);
				}
			}
		}
	}
	
	private FrameLayout restartFrameLayout(int type)
	{
		getContext().getResources().getColor(this.borderColor);
		FrameLayout frag =  new FrameLayout(this.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		StateListDrawable dFrag = new StateListDrawable();
		// When pressed, the frame shows the shop colour at alpha 0x27; otherwise it is white.
		dFrag.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(VariantChooserActivity.getCurrentShopColor()& 0x00FFFFFF | 0x27000000));
		dFrag.addState(StateSet.WILD_CARD, new ColorDrawable(Color.WHITE));
		frag.setBackgroundDrawable(dFrag);
		
		int myMarginPx = getContext().getResources().getDimensionPixelSize(R.dimen.border_frame_mealselector);
		if(type == COMPLETE_BORDERED)
		{
			// Padding leaves a strip of the frame around the row, on all four sides here or on
			// three for WITHOUT_BOTTOM_BORDER.
			frag.setPadding(myMarginPx,myMarginPx,myMarginPx,myMarginPx);
		}
		else if(type == WITHOUT_BOTTOM_BORDER)
		{
			frag.setPadding(myMarginPx,myMarginPx,myMarginPx,0);
		}
		else if(type == BOTH_SIDES_BORDER)
		{
			frag.setPadding(myMarginPx,0,myMarginPx,0);
		}
		
		frag.setLayoutParams(params);
		return frag;
	}
	
	private LinearLayout restartLinearLayout()
	{
		LinearLayout relParent = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams rlparent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		relParent.setLayoutParams(rlparent);
		return relParent;
	}
	
	private void drawRow(LinearLayout container,int index,int position)
	{
		// No recycled view is passed, as each row is a separate child of the container.
		View v = getView(index, null, container);
		
		// Every row has top and side padding, but only the LAST row gets bottom padding, so
		// adjacent rows share one strip between them.
		FrameLayout frag =  restartFrameLayout(WITHOUT_BOTTOM_BORDER);
		if(position == 2)
		{
			frag = restartFrameLayout(COMPLETE_BORDERED);
		}
		
		LinearLayout linLayout = restartLinearLayout();
		linLayout.addView(v);
		frag.addView(linLayout);
		container.addView(frag);
	}
}
