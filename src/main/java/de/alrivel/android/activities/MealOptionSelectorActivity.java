package de.alrivel.android.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.SelectionListAdapter;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.CartItem;
import de.alrivel.entity.Selection;
import de.alrivel.entity.SelectionItem;
import de.alrivel.entity.ShopItem;
import de.alrivel.shop.Core;
import de.alrivel.shop.CoreAdapter;
import de.alrivel.shop.CoreDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MealOptionSelectorActivity extends PizzaOverlayActivity implements View.OnClickListener {

	// extra constants
	public static final String INTENT_EXTRA_SHOPITEM = "de.alrivel.android.activities.MealOptionSelectorActivity.ShopItem";
	public static final String INTENT_EXTRA_SELECTIONLIST = "de.alrivel.android.activities.MealOptionSelectorActivity.SelectionList";
	public static final String INTENT_EXTRA_SELECTIONDETAIL = "de.alrivel.android.activities.MealOptionSelectorActivity.SelectionDetail";
	public final static String INTENT_EXTRA_COLOR_BG = "de.alrivel.android.activities.MealOptionSelectorActivity.ColorBg";
	public final static String INTENT_EXTRA_COLOR_FG = "de.alrivel.android.activities.MealOptionSelectorActivity.ColorFg";
	
	// UI members
	private TextView titleTextView;
	private LinearLayout itemContainer;
	private Button doneButton;
	private Button cancelButton;
	private int disabledColor = R.color.text_disabled_button;
	private int enabledColor = R.color.text_enabled_button;
	
	// the adapter that renders the meal options
	private SelectionListAdapter mealOptionAdapter;
	
	
	// be aware, that this object may also be a superset of the selection list below, if we are just viewing the details, then the selection list may return null, but this object still references the selection
	private Selection mealOptionDetailView;
	
	// a reference to the current shop item we edit
	private ShopItem shopItem;

	// keep the list of all currently selected items
	private List<Selection> selectionList;
	
	// the core
	private CoreDelegate coreDelegate;
	private Core core;
	
	// identifier for the background color
	private static int bgColor;
	
	// fading range
	private int fadingRange;
	
	// Fading portion
	private int fading_portion;
	
	// layout options
	private ScrollView scroll;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A failure here, including a null selectionList, is only logged and no list is saved. On
		// restore the intent extra is then used instead.
		try {
			JSONStringer selectionJson = new JSONStringer();
			selectionJson.array();
			for (Selection s : selectionList)
				selectionJson.value(s.getJson());
			selectionJson.endArray();
			outState.putString(INTENT_EXTRA_SELECTIONLIST, selectionJson.toString());
		} catch (Exception e) {
			Log.e("ShopActivity", "cannot encode selection list: "+e.toString());
		}
		
		if (mealOptionDetailView != null) {
			outState.putString(INTENT_EXTRA_SELECTIONDETAIL, mealOptionDetailView.toJsonString());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.mealoptionselector);
		
		// get the core
		core = CoreAdapter.getInstance();
		// Without a core nothing can be edited. Returning here leaves core null, which onDestroy
		// checks.
		if (core == null) {
			this.setResult(RESULT_CANCELED);
			this.finish();
			return;
		}
		
		// Set the fading range
		fading_portion = getResources().getInteger(R.integer.fading_portion); // Factor
		fadingRange = setFading(fading_portion);
		
		// get the gui references
		itemContainer = (LinearLayout)findViewById(R.id.mealoptionselector_linearLayout);
		scroll = (ScrollView)this.findViewById(R.id.scroll);
		
		// create the adapter
		mealOptionAdapter = new SelectionListAdapter(getApplicationContext()) {
			
			@Override
			protected void onMealOptionMinusClicked(SelectionItem item) {
				int oldAmount = item.getParentContainer().getSelectionCount(item); // get the current amount
				int newAmount = oldAmount-1;
				
				// Minus always passes decrease=true and plus always false. A row click toggles
				// between 0 and 1.
				MealOptionSelectorActivity.this.selectMealOption(item, newAmount, oldAmount>newAmount);
			}
			
			@Override
			protected void onMealOptionPlusClicked(SelectionItem item) {
				int oldAmount = item.getParentContainer().getSelectionCount(item); // get the current amount
				int newAmount = oldAmount+1;
				
				MealOptionSelectorActivity.this.selectMealOption(item, newAmount, oldAmount>newAmount);
			}
			
			@Override
			protected void onMealOptionRowClicked(SelectionItem item) {
				int oldAmount = item.getParentContainer().getSelectionCount(item); // get the current amount
				int newAmount = oldAmount > 0 ? 0 : 1;
				
				MealOptionSelectorActivity.this.selectMealOption(item, newAmount, oldAmount>newAmount);
			}
			
			@Override
			protected void onMealGroupClicked(Selection group) {
				MealOptionSelectorActivity.this.setMealOptionDetailView(group);
			}
		};
		
		// find the UI elements
		titleTextView = (TextView)findViewById(R.id.mealoptionselector_head_titleTextView);
		doneButton = (Button)findViewById(R.id.mealoptionselector_bottom_doneButton);
		doneButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.mealoptionselector_bottom_cancelButton);
		if (cancelButton != null)
			cancelButton.setOnClickListener(this);
		
		// read values from intent states
		ShopItem shopItem = null;
		if (getIntent().hasExtra(INTENT_EXTRA_SHOPITEM)) {
			// A parse failure is swallowed and leaves shopItem null, so setShopItem at the end of
			// onCreate does nothing.
			try { shopItem = new ShopItem(new JSONObject(getIntent().getStringExtra(INTENT_EXTRA_SHOPITEM))); } catch (Exception e) {}
		}
		
		// read selection list from the intent states
		List<Selection> selection = null;
		// Saved state takes precedence over the intent extra. A parse failure leaves selection
		// null.
		if (savedInstanceState != null && savedInstanceState.containsKey(INTENT_EXTRA_SELECTIONLIST)) {
			try {
				JSONArray array = new JSONArray(savedInstanceState.getString(INTENT_EXTRA_SELECTIONLIST));
				selection = new ArrayList<Selection>();
				for (int i=0; i<array.length(); i++)
					selection.add(new Selection(array.getJSONObject(i)));
			} catch (Exception e) {
				selection = null;
			}
		} else if (getIntent().hasExtra(INTENT_EXTRA_SELECTIONLIST)) {
			try {
				JSONArray array = new JSONArray(getIntent().getStringExtra(INTENT_EXTRA_SELECTIONLIST));
				selection = new ArrayList<Selection>();
				for (int i=0; i<array.length(); i++)
					selection.add(new Selection(array.getJSONObject(i)));
			} catch (Exception e) {
				selection = null;
			}
		}
		
		// read details
		if (savedInstanceState != null && savedInstanceState.containsKey(INTENT_EXTRA_SELECTIONDETAIL)) {
			try {
				mealOptionDetailView = new Selection(new JSONObject(savedInstanceState.getString(INTENT_EXTRA_SELECTIONDETAIL)));
				// Setting the field before setShopItem makes the id comparison there match, so the
				// restored detail view is kept instead of reset.
				this.shopItem = shopItem;
			} catch (JSONException e) {
				mealOptionDetailView = null;
			}
		}
		
		// read colors
		if (savedInstanceState != null && savedInstanceState.containsKey(INTENT_EXTRA_COLOR_BG)) {
			// bgColor is static, so it is shared by all instances and read by the static getters.
			// If neither source has it, the previous value remains.
			bgColor =  (Integer)savedInstanceState.getSerializable(INTENT_EXTRA_COLOR_BG);
		} else if (getIntent().hasExtra(INTENT_EXTRA_COLOR_BG) && getIntent().getSerializableExtra(INTENT_EXTRA_COLOR_BG) != null) {
			bgColor =  (Integer)getIntent().getSerializableExtra(INTENT_EXTRA_COLOR_BG);
		}
		
		// Set the cancel button background color
		if(cancelButton != null) {
			StateListDrawable dCancelButton = new StateListDrawable();
		    // StateListDrawable uses the first matching state, so pressed must come before
		    // WILD_CARD, which matches everything.
		    dCancelButton.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(getCurrentShopLightColor()));
		    dCancelButton.addState(StateSet.WILD_CARD, new ColorDrawable(Color.WHITE));        
		    cancelButton.setBackgroundDrawable(dCancelButton);
		}
		
		// Set the done button background color
		if(doneButton != null) {
			StateListDrawable dDoneButton = new StateListDrawable();
		    dDoneButton.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(getCurrentShopLightColor()));
		    dDoneButton.addState(StateSet.WILD_CARD, new ColorDrawable(Color.WHITE));        
		    doneButton.setBackgroundDrawable(dDoneButton);
		}
		
		// set the shop item and the selected meal options from the intent
		setShopItem(shopItem, selection);
		
		// add the core listener
		core.addCoreListener(coreDelegate = new CoreDelegateImpl());
	}
	

	/**
	 * sets the active shop item
	 * @param item
	 * @param selection
	 */
	public void setShopItem(ShopItem item, List<Selection> selection) {
		// A null item is ignored entirely: title, list and view keep their previous state.
		if (item != null) {
			// check if we should keep the old selection
			if (shopItem == null || shopItem.getId() == null || !shopItem.getId().equalsIgnoreCase(item.getId())) {
				// current meal option detail view is not valid anymore, reset
				mealOptionDetailView = null;
			}
			
			// read values
			shopItem = item;
			selectionList = selection;
			
			// set shop item name as title
			String title = Utils.escapeSuperScriptedSingsInTitle(shopItem.getName()).trim();
			if (shopItem.getPrice() > 0)
				title += " " + shopItem.getPriceReadable();
			titleTextView.setText(title);
			
			// if we have a delail view, then try to get the relevant information from the selection list
			if (selection != null && selection.size() > 0) {
				if (mealOptionDetailView != null) {
					// set the new meal option detail view to null and search for it in the selection list, if we find it, then replace our meal option detail view with this one
					List<Integer> oldPath = mealOptionDetailView.getPath();
					mealOptionDetailView = null;
					for (Selection s : selection)
						if (oldPath.equals(s.getPath()))
							mealOptionDetailView = s;
				}
			}
			
			setMealOptionDetailView(mealOptionDetailView);
		}
	}
	
	
	private void selectMealOption(SelectionItem item, int amount, boolean decrease) {
		final Selection affectedSelection = item.getParentContainer();
		int curCount = affectedSelection.getCurCount();
		int maxCount = affectedSelection.getMaxCount();
		// The limit applies only to groups allowing more than one pick. Decreases always pass,
		// even at or above the maximum, so the user can back out.
		if (maxCount > 1 && (maxCount <= curCount) && !decrease) {
			AlertDialog.Builder b = DialogBuilderFactory.createAlertDialog(this, R.string.max_meal_options_error, android.R.string.ok, 0, null);
			b.setMessage(getString(R.string.max_meal_options_error, maxCount));
			b.setTitle("Auswahl der Extras");
			DialogBuilderFactory.showCustomDialog(b, bgColor);
		} else {
			affectedSelection.setSelectionCount(item, amount);
			// The core update runs off the UI thread. onPostExecute re-renders on the UI thread
			// with the returned list, passing the same shopItem so the open detail view survives.
			new AsyncTask<Selection, Void, List<Selection>>() {
				@Override
				protected List<Selection> doInBackground(Selection... selections) {
					return MealOptionSelectorActivity.this.core.updateItemSelection(selections[0]);
				}
				
				@Override
				protected void onPostExecute(List<Selection> selections) {
					MealOptionSelectorActivity.this.setShopItem(MealOptionSelectorActivity.this.shopItem, selections);
				}
			}.execute(affectedSelection);
		}
	}
	
	
	private void setMealOptionDetailView(Selection mov) {
		// set the corresponding meal option
		mealOptionDetailView = mov;
		
		// setup the adapter
		if (mov == null) {
			// calculate price
			int p = shopItem.getPrice();
			for (Selection s : selectionList)
				p += s.getSelectionPrice();
			
			// update done button
			doneButton.setText(getString(R.string.apply_with_price, Utils.readablePriceString(p)));
			
			mealOptionAdapter.setDataOverview(selectionList);
		} else {
			doneButton.setText(getString(R.string.apply));
			mealOptionAdapter.setDataDetailled(mov);
		}
		itemContainer.removeAllViews();
		mealOptionAdapter.drawRowsInLayout(itemContainer, -1);
		// Runs after the adapter has new data, so isDoneEnabled reflects the current selection.
		setDoneButtonColor(mealOptionAdapter);
		
		//Set the fade length on the scrollview
		scroll.setFadingEdgeLength(fadingRange);
	}
	
	
	@SuppressLint("NewApi")
	public int setFading(int fadingPortion) {
		Display display = getWindowManager().getDefaultDisplay();
		int height;
		float result; 
		// Display.getSize exists only from API 13 on; older devices use the deprecated getHeight.
		if (android.os.Build.VERSION.SDK_INT >= 13) {
		    Point size = new Point();
		    display.getSize(size);
		    height = size.y;
		} else {
			height = display.getHeight();
		}
		if(height > 700) {
			// Integer division runs before the float assignment, so the result is already whole.
			// Height is capped at 700: with fadingPortion 4, a 1920 px screen gives 175 and a 600
			// px screen gives 150. A fadingPortion of 0 throws ArithmeticException.
			result = 700/fadingPortion;
		} else {
			result = height/fadingPortion;
		}
		
	    return Math.round(result);
	}


	@Override
	public void onBackPressed() {
		// In the detail view, back returns to the overview instead of closing.
		if (mealOptionDetailView != null) {
			setMealOptionDetailView(null);
		} else {
			super.onBackPressed();
		}
	}

	

	@Override
	public void onClick(View v) {
		if (v == doneButton) {
			// The done button does nothing for items with variants.
			if (!shopItem.hasVariants()) {
				if (mealOptionDetailView == null) {
					// The activity stays open until the core reports didEndAddShopItemToCart or
					// didFailAddShopItemToCart.
					core.commitItemSelection(selectionList);
				} else {
					setMealOptionDetailView(null);
				}
			}
		} else if (v == cancelButton) {
			if (mealOptionDetailView == null) {
				core.cancelEditCurrentCartItem();
				this.setResult(RESULT_CANCELED);
				this.finish();
			} else {
				setMealOptionDetailView(null);
			}
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// coreDelegate is unset when onCreate returned early, but core is null then too.
		if (core != null)
			core.removeCoreListener(coreDelegate);
	}


	private class CoreDelegateImpl extends CoreDelegate.CoreDelegateStub {

		/**
		 * updates the view with the provided selection and shows the requirement prompt, if any
		 * @param item
		 * @param selection
		 * @param requirementPrompt
		 */
		@Override
		public void provideSelectionForShopItem(ShopItem item, List<Selection> selection, String requirementPrompt) {
			// update the view
			MealOptionSelectorActivity.this.setShopItem(item, selection);
			
			// show a dialog with the prompt
			if (requirementPrompt != null && MealOptionSelectorActivity.this.cancelButton == null) {
				AlertDialog.Builder b = new AlertDialog.Builder(MealOptionSelectorActivity.this);
				b.setIcon(android.R.drawable.ic_dialog_alert);
				b.setTitle(item.getName());
				b.setMessage(requirementPrompt);
				b.setPositiveButton(android.R.string.ok, null);
				DialogBuilderFactory.showCustomDialog(b, bgColor);
			}
		}
		
		/**
		 * if the cart item was added, then finish this activity
		 * @param shopItem
		 * @param cartItem
		 */
		@Override
		public void didEndAddShopItemToCart(ShopItem shopItem, CartItem cartItem) {
			MealOptionSelectorActivity.this.setResult(RESULT_OK);
			MealOptionSelectorActivity.this.finish();
		}
		
		/**
		 * if adding the cart item failed, then finish this activity
		 * @param shopItem
		 * @param reason
		 */
		@Override
		public void didFailAddShopItemToCart(ShopItem shopItem, String reason) {
			MealOptionSelectorActivity.this.setResult(RESULT_CANCELED);
			MealOptionSelectorActivity.this.finish();
		}
	}
	
	@Override
	protected void onCancel() {
		// In case the activity was canceled stop editing the current cart item
		core.cancelEditCurrentCartItem();
	}

	/**
	 * Sets done button color depending on the validation status of the selectionList
	 * @param adapter Adapter is needed to get current validation status
	 */
	public void setDoneButtonColor(SelectionListAdapter adapter){
		Boolean isEnabled = adapter.isDoneEnabled();
		if(!isEnabled){
			doneButton.setTextColor(getResources().getColor(disabledColor));
			//If no cancel is set the button stays enabled
			if(cancelButton == null){
				doneButton.setEnabled(true);
			}else{
				doneButton.setEnabled(false);
			}
		}else{
			doneButton.setTextColor(getResources().getColor(enabledColor));
			doneButton.setEnabled(true);
		}
	}
	
	// Getter for ShopColor
	public static int getCurrentShopColor() {
		return bgColor;
	}
	
	// Getter for Light background of shop
	public static int getCurrentShopLightColor() {
		// Keeps the RGB of bgColor and replaces its alpha with 0x27 (39 of 255, about 15%
		// opacity). For example, 0xFFCC0000 becomes 0x27CC0000.
		return (bgColor & 0x00FFFFFF) | 0x27000000;
	}
	
}
