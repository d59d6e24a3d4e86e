/*
 * Turns the recommendations inside a StoreList into list rows: setData sorts them and inserts null
 * placeholders for an optional main header and sub-header, which getItemViewType maps back to
 * three view types. Row heights depend on the length of each quoted comment, so getCellHeight
 * measures an off-screen TextView and caches the result per position until the cell width changes
 * or new data arrives. Tapping a row looks up the matching shop in the stored StoreList and
 * reports it, with the area and recommendation, to the OnShopSelectedListener; setData must run
 * before rows are shown or tapped, since area and data come from it.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.holder.RecommendationViewHolder;
import de.alrivel.android.adapter.holder.StoreListTitleRowHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.NavigationState;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.DeliveryArea;
import de.alrivel.entity.Recommendation;
import de.alrivel.entity.Shop;
import de.alrivel.entity.StoreList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShopSearchListRecommendationsAdapter extends BaseListAdapter<Recommendation> implements DeliveryAreaListAdapter, View.OnClickListener
{
	/**
	 * Header placeholders sit at positions 0 and 1; everything else is a recommendation row.
	 */
	public static final int VIEW_TYPE_MAIN_HEADER = 0;
	public static final int VIEW_TYPE_SUB_HEADER = 1;
	public static final int VIEW_TYPE_ROW = 2;
	
	/**
	 * Must be set before any row is tapped, because onClick calls it without a null check.
	 */
	private OnShopSelectedListener onShopSelectedListener;
	
	private DeliveryArea area;
	private StoreList data;

	/**
	 * Detached comment view from the row layout, used only to measure text for row heights.
	 */
	private TextView tvHeightCalculation;
	/**
	 * Width the cached heights belong to; 0 means nothing has been measured yet.
	 */
	private int heightCachedForWidth = 0;
	/**
	 * Per-position heights; a missing key reads as 0, which getCellHeight treats as not yet
	 * measured.
	 */
	private SparseIntArray cellHeights = new SparseIntArray();
	private boolean showSubTitle = true;
	private boolean showTitle = true;
	private String subTitle;
	
	public ShopSearchListRecommendationsAdapter(final Context context)
	{
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View row = inflater.inflate(R.layout.recommendation_row, null);
		this.tvHeightCalculation = (TextView)row.findViewById(R.id.recommendation_row_comment);
	}
	
	@Override
	public int getCellWidth(final int tableViewWidth)
	{
		// Cells never get narrower than dp(300), even if the table is.
		return Math.max(tableViewWidth, Utils.dp(300));
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Matches the three VIEW_TYPE constants.
		return 3;
	}
	
	public void setShowSubTitle(final boolean showSubTitle)
	{
		this.showSubTitle = showSubTitle;
	}
	public void setSubTitle(final String subTitle)
	{
		this.subTitle = subTitle;
	}
	
	public void setShowTitle(final boolean showTitle)
	{
		this.showTitle = showTitle;
	}
	
	@Override
	public int getItemViewType(final int position)
	{
		// The checks match where setData inserts its null placeholders, so with both flags on, 4
		// recommendations give positions 2 to 5 as rows.
		if (position == 0 && showTitle)
			return VIEW_TYPE_MAIN_HEADER;
		else if (position == 1 && showSubTitle)
			return VIEW_TYPE_SUB_HEADER;
		
		return VIEW_TYPE_ROW;
	}

	@Override
	public int getCellHeight(final int position, int cellWidth)
	{
		// Screens at least 950dp wide get the taller header heights.
		final boolean largeTitleCellHeights = Utils.getScreenWidthInDp() >= 950;
		int height;

		// Any change of width makes every cached height stale, so the cache is dropped.
		if (cellWidth != heightCachedForWidth)
		{
			heightCachedForWidth = cellWidth;
			cellHeights.clear();
		}

		if (cellHeights.get(position) <= 0)
		{
			// The main header height returns directly and is never stored in the cache.
			if (position == 0 && showTitle)
				return largeTitleCellHeights ? Utils.dp(63) : Utils.dp(40); // header
			else if (position == 1 && showSubTitle)
				height = largeTitleCellHeights ? Utils.dp(45) : Utils.dp(30); // sub-header
			else
			{
				Recommendation item = getItem(position);

				// measure the quoted comment text at the cell's inner width and
				// add the fixed height of the rest of the row
				int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(cellWidth - Utils.dp(10), View.MeasureSpec.AT_MOST);
			    // An unspecified height lets the text grow to as many lines as it needs.
			    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			    
			    // The comment is wrapped in the same quotation marks shown in the row so the line
			    // count matches.
			    tvHeightCalculation.setText("„" + item.getRecommendationText() + "“");
			    tvHeightCalculation.measure(widthMeasureSpec, heightMeasureSpec);
				height = tvHeightCalculation.getMeasuredHeight();
			    // The remaining fixed parts of the row add dp(111); a comment measuring 60px
			    // becomes 60 plus dp(111).
			    height += Utils.dp(111);
			}

			cellHeights.append(position, height);
		}

		return cellHeights.get(position);
	}
	
	@Override
	public int getRealDataCount()
	{
		// Header placeholders are subtracted, so 5 recommendations with both headers give a count
		// of 7 and a result of 5.
		int count = getCount();
		
		if (showTitle)
			count--;
		if (showSubTitle)
			count--;
		
		return count;
	}
	
	@Override
	public void setData(final StoreList data, final DeliveryArea area)
	{
		// Kept for onClick, which searches data for the shop, and for titleButtonClicked and the
		// listener, which need area.
		this.data = data;
		this.area = area;
		// Cleared because positions now refer to different recommendations.
		cellHeights.clear();
		
		// Sorted on a copy so the StoreList's own recommendation list is not reordered.
		List<Recommendation> list = new ArrayList<Recommendation>(data.getRecommendations());
		
		Collections.sort(list, new Recommendation.RecommendationSorter());
		
		if (showTitle)
			list.add(0, null);
		if (showSubTitle)
			list.add(1, null);
		
		// This overwrites any value given through setSubTitle.
		subTitle = "in " + area.getZipcode() + " " + area.getCity();
		
		super.setData(list);
	}
	
	@Override
	public ViewHolder<? extends Recommendation> getViewHolderForViewType(int viewType)
	{
		final ViewHolder<? extends Recommendation> h;
		
		switch (viewType)
		{
			case VIEW_TYPE_MAIN_HEADER:
				// Only the main header gets a button, and it routes to titleButtonClicked so
				// subclasses can change its action.
				h = new StoreListTitleRowHolder<Recommendation>(true);
				((StoreListTitleRowHolder<Recommendation>)h).setButtonOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						titleButtonClicked();
					}
				});
				break;
			case VIEW_TYPE_SUB_HEADER:
				h = new StoreListTitleRowHolder<Recommendation>(false);
				break;
			default:
				h = new RecommendationViewHolder();
		}
		
		return h;
	}
	
	protected void titleButtonClicked()
	{
		// Opens the full recommendations screen for the area from the last setData call.
		StartActivity.getInstance().pushNavigationState(NavigationState.createRecommendations(area));
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void onViewHolderPrepared(final ViewHolder<? extends Recommendation> viewHolder, int viewType, int position)
	{
		if (viewType == VIEW_TYPE_MAIN_HEADER)
		{
			StoreListTitleRowHolder<Recommendation> h = (StoreListTitleRowHolder<Recommendation>)viewHolder;
			// The button label is the see_more string in upper case.
			h.setTitle("Empfehlungen", R.color.listcolor_recommendations, Utils.getUpperCaseResourceString(R.string.see_more));
		}
		else if (viewType == VIEW_TYPE_SUB_HEADER)
		{
			StoreListTitleRowHolder<Recommendation> h = (StoreListTitleRowHolder<Recommendation>)viewHolder;
			h.setTitle(subTitle, R.color.black, null);
		}
		else
		{
			RecommendationViewHolder h = (RecommendationViewHolder)viewHolder;
			View view = h.getRowView();
			view.setOnClickListener(this);
			// The position tag is what onClick reads to find the recommendation.
			view.setTag(R.id.tag_section_position, position);
		}
	}

	@Override
	public void onClick(final View v)
	{
		Integer position = (Integer)v.getTag(R.id.tag_section_position);
		
		if (position != null)
		{
			// The matching shop is found by a linear scan over the stored StoreList; if no shop
			// has the recommendation's store id, nothing is reported.
			Recommendation recommendation = getItem(position);
			int selectedStoreId = recommendation.getStoreId();
			
			for (Shop s : data)
			{
				if (selectedStoreId == s.getStoreId())
				{
					onShopSelectedListener.onShopSelected(area, s, null, recommendation);
					break;
				}
			}
		}
	}
	
	@Override
	public void setOnShopSelectedListener(final OnShopSelectedListener listener)
	{
		this.onShopSelectedListener = listener;
	}
}
