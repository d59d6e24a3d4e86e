package de.alrivel.android.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.alrivel.R;
import de.alrivel.android.adapter.holder.MealHeaderAggregatedSelectionViewHolder;
import de.alrivel.android.adapter.holder.MealHeaderSelectionViewHolder;
import de.alrivel.android.adapter.holder.MealOptionAmountableViewHolder;
import de.alrivel.android.adapter.holder.MealWarningAggregatedSelectionViewHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.entity.SelectableItemContainer;
import de.alrivel.entity.Selection;
import de.alrivel.entity.SelectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists selections and their items. Overview data shows selections as aggregation rows, with
 * headers when the adapter is a menu adapter. Detailed data shows one selection followed by its
 * items.
 */
public class SelectionListAdapter extends BaseListAdapter<SelectableItemContainer> {
	private static final int VIEW_TYPE_SECTION_HEAD = 0;
	private static final int VIEW_TYPE_AGGREGATION_ROW = 1;
	private static final int VIEW_TYPE_SELECTOR_ROW = 2;
	private static final int VIEW_TYPE_WARNING_AGGREGATION_ROW = 3;

	// for splitting up the fragment with borders
	private static final int COMPLETE_BORDERED = 0;
	private static final int WITHOUT_BOTTOM_BORDER = 1;
	private static final int ONLY_TOP_BORDER = 2;
	private static final int BOTH_SIDES_BORDER = 3;

	//first view in list for drawing accurately
	private static final int FIRST = 0;
	private static final int MIDDLE = 1;
	private static final int LAST = 2;
	private static final int HEADER = 3;

	// for finding out which adapter it is
	private static final int MENU_ADAPTER = 0;
	private static final int NON_MENU_ADAPTER = 1;
	private static final int NONE = -1;

	/**
	 * A prompt counts as a warning when it holds every warningRows entry. Any mispellings entry in
	 * the prompt excuses a missing one.
	 */
	protected ArrayList<String> warningRows=new ArrayList<String> ();
	protected ArrayList<String> mispellings=new ArrayList<String> ();


	/**
	 * Only aggregation positions are stored. An absent key reads as VIEW_TYPE_SECTION_HEAD in
	 * getItemViewType.
	 */
	protected SparseIntArray aggregationPositions = new SparseIntArray();
	//the position saved as key is the same as the index in the list
	// --> if isAggregation then the int value is VIEW_TYPE_AGGREGATION_ROW, otherwise it is 0 (and stays 0)
	private int adapterType;

	public SelectionListAdapter(Context context) {
		super(context);		
		this.warningRows.add("bitte");
		this.warningRows.add("wählen");

		this.mispellings.add("wäheln");
		this.adapterType=NONE;
	}

	/**
	 * Not used by this adapter; use {@link #setDataOverview(List)} or {@link #setDataDetailled(Selection)} instead.
	 */
	@Override
	public void setData(List<? extends SelectableItemContainer> data) {
		// since data is individual for every adapter type (and can't be generalized) this method is not used here
	}



	/**
	 * Creates a flat list from the {@link de.alrivel.entity.Selection} and its items
	 * and clears aggregationPositions.
	 *
	 * No headers are created in the detailed view.
	 * @param rootSelectionItem the root {@link de.alrivel.entity.Selection}
	 */
	public void setDataDetailled(Selection rootSelectionItem) {
		List<SelectableItemContainer> flatList = new ArrayList<SelectableItemContainer>();
		// Clearing keeps positions left over from an overview from marking detail rows as
		// aggregations.
		aggregationPositions.clear();

		// The root sits at position 0 and, with no stored position, renders as a section head.
		// Items without sub-items render as selector rows.
		flatList.add(rootSelectionItem);
		// add all elements of the selection (group options in detailed view)
		flatList.addAll(rootSelectionItem.getItems());
		super.setData(flatList);
	}

	/**
	 * Creates a flat list from the {@link de.alrivel.entity.Selection}s
	 * and sets aggregationPositions to distinguish between aggregation and header rows.
	 *
	 * Headers are created in the general view of a menu adapter.
	 * @param rootSelectionItems the root selections
	 */
	public void setDataOverview(List<Selection> rootSelectionItems) {
		// list to save all elements from rootSelectionItems
		List<SelectableItemContainer> flatList = new ArrayList<SelectableItemContainer>();
		// if not already set, find out which type of adapter it is (getAdapterType()) -> only change if it has not been initially set
		if (adapterType==NONE || adapterType==MENU_ADAPTER){
			aggregationPositions.clear();
			// A selection with a path of at most one entry appears twice, first as a header and
			// then as an aggregation row. Top-level A and B give [A, A, B, B] with aggregation
			// positions 1 and 3.
			for(Selection container : rootSelectionItems){

				// if the path is 0 or 1 (-> the second lowest level) the element is added once more as a header
				if(container.getPath().size() <= 1){
					flatList.add(container);
				}

				// add the element itself as an aggregation row
				flatList.add(container);

				aggregationPositions.append(flatList.size() - 1, VIEW_TYPE_AGGREGATION_ROW);

			}
			// The data must be set before getAdapterType runs, since that reads rows through
			// getCount and getItem.
			super.setData(flatList);
			// A result of NONE, from an empty list, leaves the type open for the next call.
			if (adapterType==NONE){
				adapterType=getAdapterType();
			}
		}

		Log.d("Type",Integer.toString(adapterType));

		//if it IS a NON_MENU Adapter -> add no headers

		if(adapterType==NON_MENU_ADAPTER){
			// Rebuilds without header duplicates: A and B give [A, B] with positions 0 and 1. On a
			// first call this replaces the list set just above.
			aggregationPositions.clear();
			flatList.clear();

			for(Selection container : rootSelectionItems){
				flatList.add(container);
				aggregationPositions.append(flatList.size() - 1, VIEW_TYPE_AGGREGATION_ROW);

			}
			super.setData(flatList);
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must stay above the largest view type returned, which is 3.
		return 5;
	}

	/**
	 * Items without sub-items are selector rows. Items with sub-items are aggregation or warning
	 * rows at a stored position, and section heads elsewhere.
	 */
	@Override
	public int getItemViewType(int position) {
		// if the selection has subItems it is an aggregation row or a warning aggregation row (for different colors)
		return getItem(position).getSelectableSubItems() != null
				// if it is an aggregation view -> either VIEW_TYPE_AGGREGATION_ROW
				// or VIEW_TYPE_WARNING_AGGREGATION_ROW (if not -> VIEW_TYPE_SECTION_HEAD)
				? (aggregationPositions.get(position, VIEW_TYPE_SECTION_HEAD) == VIEW_TYPE_AGGREGATION_ROW
				? (showAsWarning(position) ? VIEW_TYPE_WARNING_AGGREGATION_ROW : VIEW_TYPE_AGGREGATION_ROW)
				: VIEW_TYPE_SECTION_HEAD) : VIEW_TYPE_SELECTOR_ROW;
	}

	/**
	 * Checks if this is a menu or non-menu adapter.
	 * @return Returns 1 if it a non-menu adapter
	 * @return Returns 0 if it is a menu adapter
	 * @return Returns -1 for an error
	 */
	public int getAdapterType(){

		// Zero rows gives NONE and one to three rows give NON_MENU_ADAPTER. Every row is cast to
		// Selection, so this only works on overview data.
		int ret_value = MENU_ADAPTER;

		Boolean hadHeader = false;
		Boolean ret = true;
		Boolean hasChildren = false;

		if ((this.getCount()) == 0){
			Log.e("DrawRowInLayout", "The adapter contains 0 elements");
			ret_value = NONE;
		}

		else if ((this.getCount())>=4){

			for (int i = 0; i < this.getCount(); i++) {
				if (this.isHeader(i) || i==this.getCount()-1) {
					if (hadHeader==false){
						hadHeader=true;
					}
					else  if (hasChildren==false && i!=this.getCount()-1){
						ret=false;
					}

					hasChildren=false;
				}

				Selection sel = (Selection) this.getItem(i);
				Boolean curCount=false;
				if( this.isAggregation(i) && sel.getCurCount()>0 ){
					curCount=true;
					Log.d("Current count", Integer.toString(sel.getCurCount()));
				}

				if (this.isWarning(i) || curCount){
					hasChildren = true;
				}

				// The last iteration overwrites ret. With four or more rows, the result is menu
				// exactly when the last row is a warning row or an aggregation with curCount above
				// zero.
				if(i==this.getCount()-1){
					ret=hasChildren;
				}
			}

			if(ret == false){
				ret_value = NON_MENU_ADAPTER;
			}
		}
		else{
			ret_value = NON_MENU_ADAPTER;
		}

		return ret_value;
	}

	/**
	 * Checks if this is a menu adapter.
	 * @return Returns true if it is a menu adapter and false if it is not.
	 */
	public Boolean is_MenuAdapter(){
		if (getAdapterType()==MENU_ADAPTER){
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Checks if this is a menu or non-menu adapter.
	 * @return Returns false if it is a non-menu adapter and true if it is a menu adapter.
	 */
	public Boolean is_MenuNonMenuAdapter(){
		if (getAdapterType()==MENU_ADAPTER){
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Checks if a row on the specified position is a header.
	 * @param position specifies the list element which is checked for a header
	 * @return Returns true if there is a header at the specified position and false if there is none.
	 */
	public Boolean isHeader(int position){
		Boolean ret = false;
		if(this.getItemViewType(position) == VIEW_TYPE_SECTION_HEAD){
			ret = true;
		}
		return ret;
	}

	/**
	 * Checks if a row on the specified position is a selector row.
	 * @param position specifies the list element which is checked for a selector row
	 * @return Returns true if there is a selector row at the specified position and false if there is none.
	 */
	public Boolean isSelector(int position){
		Boolean ret = false;
		if (this.getItemViewType(position) == VIEW_TYPE_SELECTOR_ROW){
			ret = true;
		}
		return ret;
	}

	/**
	 * Checks if a row on the specified position is a AGGREGATION_ROW.
	 * @param position specifies the list element which is checked for a AGGREGATION_ROW
	 * @return Returns true if there is a VIEW_TYPE_AGGREGATION_ROW at the specified position and false if there is none.
	 */
	public Boolean isAggregation(int position){
		Boolean ret = false;
		if (this.getItemViewType(position) == VIEW_TYPE_AGGREGATION_ROW){
			ret = true;
		}
		return ret;
	}

	/**
	 * Checks if a row on the specified position is a VIEW_TYPE_WARNING_AGGREGATION_ROW.
	 * @param position specifies the list element which is checked for a VIEW_TYPE_WARNING_AGGREGATION_ROW
	 * @return Returns true if there is a VIEW_TYPE_WARNING_AGGREGATION_ROW at the specified position and false if there is none.
	 */
	public Boolean isWarning(int position){
		Boolean ret=false;
		if(this.getItemViewType(position) == VIEW_TYPE_WARNING_AGGREGATION_ROW){
			ret=true;
		}
		return ret;
	}

	/**
	 * Checks if the current count of a selector row on the specified position is > 0. (SelectionItem)
	 * @param position specifies the list element which is checked
	 * @return Returns true if the current count at the specified position is > 0 and false if it is not.
	 */
	private Boolean isRowSelected(int position){
		Boolean selected=false;

		if (this.isSelector(position)){
			SelectionItem s = (SelectionItem)this.getItem(position);
			if(s.getCurrentCount()>0){
				selected = true;
			}
		}
		return selected;
	}

	/**
	 * Checks if a row should be shown as a warning (found in the warningRows list and MAYBE additionally in the mispellings list
	 * @return Returns true if it should be shown as a warning and false if not
	 */
	private Boolean showAsWarning(int position){
		Boolean show=true;
		Boolean misp=false;
		Selection s=(Selection)this.getItem(position);

		// The prompt must be non-null. It is lowered under the German locale so matching ignores
		// case.
		String str = s.getPrompt().toLowerCase(Locale.GERMAN);

		// "Bitte wäheln" counts as a warning: the first entry is found, and the misspelling
		// excuses the second.
		for(int i=0; i<this.warningRows.size(); i++){
			if(!str.contains(this.warningRows.get(i))){
				for(int j=0; j<this.mispellings.size(); j++){
					if(str.contains(this.mispellings.get(j))){
						misp=true;
					}
				}
				if(misp==false){
					show=false;
				}

			}

		}

		return show;
	}

	/**
	 * Checks if there is a warning Row in the list. (= a selection that is needed but has not been chosen)
	 * Checks if the selector rows are choosen. If selector row is not choosen, but it is
	 * allowed for it to be not choosen then it is not a problem. If all objects are fine return true.
	 * @return Returns true if if the done-button can be enabled and false if not
	 */
	public Boolean isDoneEnabled(){
		// Enabled only with no warning row, and either no selector rows or at least one selector
		// that is selected or has a parentMinCount of 0.
		Boolean warningRow = false;
		Boolean empty = false;
		Boolean doneEnabled = false;
		Boolean havingSelector = false;

		for(int j=0; j<this.getCount(); j++){
			if(this.isSelector(j)){

				havingSelector=true;
				SelectionItem s= (SelectionItem)this.getItem(j);
				if (this.isRowSelected(j) || s.getParentMinCount()==0){
					empty = true;
				}
			}
			if(this.isWarning(j)){
				warningRow = true;
			}
		}
		if(warningRow==false && (havingSelector==false || empty==true)){
			doneEnabled=true;
		}

		return doneEnabled;
	}

	/**
	 * Attaches click listeners to selector rows and aggregation rows.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent){
		View v = super.getView(position, convertView, parent);

		int vt = this.getItemViewType(position);

		if (vt == VIEW_TYPE_SELECTOR_ROW) {
			// Listeners are set on every bind and replace earlier ones. The click calls
			// getItem(position) at click time and reads whatever data is there then.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectionListAdapter.this.onMealOptionRowClicked((SelectionItem) getItem(position));
				}
			});
		} else if (vt == VIEW_TYPE_AGGREGATION_ROW || vt == VIEW_TYPE_WARNING_AGGREGATION_ROW) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectionListAdapter.this.onMealGroupClicked((Selection) getItem(position));
				}
			});
		}

		return v;
	}

	/**
	 * Creates an instance of the specified ViewHolder on basis of the viewType (please refer to the specific ViewHolder and viewType for more information)
	 * @param viewType identifies the viewHolder
	 * @return the ViewHolder for the given view type
	 */
	@Override
	public ViewHolder<? extends SelectableItemContainer> getViewHolderForViewType(int viewType) {
		if(viewType == VIEW_TYPE_AGGREGATION_ROW){
			return new MealHeaderAggregatedSelectionViewHolder();
		} else if (viewType == VIEW_TYPE_SECTION_HEAD) {
			return new MealHeaderSelectionViewHolder();
		} else if (viewType == VIEW_TYPE_WARNING_AGGREGATION_ROW) {
			return new MealWarningAggregatedSelectionViewHolder();
		} else {
			// Every other view type, including selector rows, gets an amount holder whose plus and
			// minus buttons forward to the hooks below.
			return new MealOptionAmountableViewHolder<SelectionItem>() {
				@Override
				protected void onMinusButtonClicked(SelectionItem item) {
					SelectionListAdapter.this.onMealOptionMinusClicked(item);
				}

				@Override
				protected void onPlusButtonClicked(SelectionItem item) {
					SelectionListAdapter.this.onMealOptionPlusClicked(item);
				}
			};
		}
	}

	@Override
	protected void onViewHolderPrepared(ViewHolder<? extends SelectableItemContainer> viewHolder, int viewType, int position) {}

	/**
	 * Empty hooks for subclasses. Clicks do nothing in this class itself.
	 */
	protected void onMealGroupClicked(Selection group){}

	protected void onMealOptionRowClicked(SelectionItem item){}

	protected void onMealOptionPlusClicked(SelectionItem item){}

	protected void onMealOptionMinusClicked(SelectionItem item){}


	/**
	 * Draws rows from the adapter in a given LinearLayout container
	 * and decides which border of each list element has to be drawn.
	 */
	public void drawRowsInLayout(LinearLayout container, int heightRow){
		// Rows are added as standalone views. The row before a header and the final row are LAST,
		// the row after a header is FIRST, headers are HEADER, and the rest are MIDDLE. [H, A, B,
		// H, C] gives HEADER, FIRST, LAST, HEADER, LAST.
		Boolean addNewSelection = false;

		if ((this.getCount()) == 0){
			Log.w("DrawRowInLayout", "The adapter contains 0 elements");
		}
		else{
			for (int i=0; i<this.getCount(); i++) {
				if (i == this.getCount() - 1 || (i < this.getCount() - 1 && this.isHeader(i + 1))) {
					addNewSelection = false;
					drawRow(container, i, LAST, heightRow);
				} else if (addNewSelection) {
					addNewSelection = false;
					drawRow(container, i, FIRST, heightRow);
				} else {
					if (this.isHeader(i)) {
						addNewSelection = true;
						drawRow(container, i, HEADER, heightRow);
					}else {
						drawRow(container, i, MIDDLE, heightRow);
					}
				}
			}
		}
	}

	/**
	 * getView with a null convertView builds a fresh view per row and also attaches the click
	 * listeners.
	 */
	private void drawRow(LinearLayout container, int index, int position, int heightRow){
		// Custom elements in the list view will be represented with the right layout
		View v = this.getView(index, null, container);

		Resources resource = this.getContext().getResources();

		int mySideMarginPx = resource.getDimensionPixelSize(R.dimen.frame_inner_sidemargin);
		int myUpDownMarginPx = resource.getDimensionPixelSize(R.dimen.frame_inner_updownmargin);
		v.setPadding(mySideMarginPx,myUpDownMarginPx,mySideMarginPx,myUpDownMarginPx);

		// Each row starts bordered on every side but the bottom, so stacked frames share one line
		// between rows. LAST swaps in a full border to close the group.
		int myMarginPx = resource.getDimensionPixelSize(R.dimen.frame_margin_mealselector);

		// Creating a new FrameLayout view
		FrameLayout frag= restartFrameLayout(WITHOUT_BOTTOM_BORDER, heightRow);

		//Creating a new LinearLayout view
		LinearLayout linLayout=restartLinearLayout(heightRow);

		//Adding the view (element) to the linear layout
		linLayout.addView(v);

		if (position==LAST){
			frag= restartFrameLayout(COMPLETE_BORDERED, heightRow);
		}

		// Headers go in unframed. FIRST and MIDDLE render identically here.
		if (position!=HEADER){
			//Adding the linear layout to the frame layout
			frag.addView(linLayout);

			//Adding the element to the view (container) with the help of a frame layout (so border around the elements)
			container.addView(frag);

			int orientation = resource.getConfiguration().orientation;
			Boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

			// In landscape, add a margin below the last row
			if (index == (this.getCount()-1) && isLandscape) {
				// Only after the final row in landscape.
				LinearLayout margin = restartLinearLayout(myMarginPx);

				//Adding the element to the view (container) with the help of a layout
				container.addView(margin);
			}

		} else{
			//Adding the header to the view (container) without a frame
			container.addView(linLayout);
		}
	}

	private FrameLayout restartFrameLayout(int position,  int heightRow){
		FrameLayout frag = new FrameLayout(this.getContext());

		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightRow);

		Resources resource = this.getContext().getResources();

		int color1 = resource.getColor(R.color.border_color);
		int  myMarginPx = resource.getDimensionPixelSize(R.dimen.border_frame_mealselector);

		// Default colour of the frame
		frag.setBackgroundColor(color1);

		// The frame colour shows only through this padding, so the padding is the border width,
		// and the white inner layout covers the rest.
		if (position==COMPLETE_BORDERED){
			frag.setPadding(myMarginPx, myMarginPx, myMarginPx, myMarginPx);
		} else if(position==WITHOUT_BOTTOM_BORDER){
			frag.setPadding(myMarginPx, myMarginPx, myMarginPx, 0);
		} else if(position==ONLY_TOP_BORDER){
			frag.setPadding(0, myMarginPx, 0, 0);
		} else if(position==BOTH_SIDES_BORDER){
			frag.setPadding(myMarginPx, 0, myMarginPx, 0);
		}
		frag.setLayoutParams(layout);

		return frag;
	}

	private LinearLayout restartLinearLayout(int heightRow){
		LinearLayout relParent = new LinearLayout(this.getContext());
		LinearLayout.LayoutParams rlparent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightRow);
		relParent.setGravity(Gravity.CENTER_VERTICAL);

		relParent.setBackgroundColor(Color.WHITE) ;
		relParent.setLayoutParams(rlparent);

		return relParent;
	}
}
