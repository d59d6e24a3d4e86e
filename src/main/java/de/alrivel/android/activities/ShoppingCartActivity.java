/*
 * Shows one shop's cart and runs its checkout through the shared Core instance. onCreate reads the
 * shop, config and logo from the intent and registers CoreDelegateImpl. setCart then rebuilds the
 * item rows, summary, address, note, payment options and tip spinner each time Core reports a cart
 * or options change. User edits to the address, voucher, payment method, tip or note go into
 * currentCartOptions and are pushed back with core.setCartOptions. The order button calls
 * core.checkoutCart, after which Core asks for confirmation through shouldProcessCheckout and
 * reports progress through checkoutStateUpdated. That progress drives an OrderStatusView overlay,
 * a preorder dialog or a web payment step, while checkoutPending blocks a second checkout.
 */
package de.alrivel.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.Menu;

import de.alrivel.R;
import de.alrivel.android.CustomApplication;
import de.alrivel.android.utils.DataProvider;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.IDataProvider;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.FocusableIcsSpinner;
import de.alrivel.android.views.OrderStatusView;
import de.alrivel.entity.Address;
import de.alrivel.entity.Cart;
import de.alrivel.entity.CartItem;
import de.alrivel.entity.CartOptions;
import de.alrivel.entity.OrderValue;
import de.alrivel.entity.PaymentMethod;
import de.alrivel.entity.PaymentMethod.PaymentMethodType;
import de.alrivel.entity.Profile;
import de.alrivel.entity.Profile.LoginFeedbackListener;
import de.alrivel.entity.Shop;
import de.alrivel.entity.ShopConfig;
import de.alrivel.entity.Voucher;
import de.alrivel.shop.Core;
import de.alrivel.shop.CoreAdapter;
import de.alrivel.shop.CoreDelegate;
import de.alrivel.shop.CoreDelegate.CoreDelegateStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also serves as the click listener for the address, voucher and order buttons and for each row's
 * edit and remove buttons; onClick tells them apart first by identity, then by tag.
 */
public class ShoppingCartActivity extends PizzaBaseActivity implements OnClickListener {

	public static final String INTENT_EXTRA_SHOP = "de.alrivel.android.activities.ShoppingCartActivity.Shop";
	public static final String INTENT_EXTRA_SHOPCONFIG = "de.alrivel.android.activities.ShoppingCartActivity.ShopConfig";
	public static final String INTENT_EXTRA_SHOP_LOGO = "de.alrivel.android.activities.ShoppingCartActivity.ShopLogo";
	static final String TAG = "ShoppingCartActivity";

	/**
	 * Saved-state keys that let the checkout overlay be rebuilt from the last reported state after
	 * the activity is recreated.
	 */
	private static final String BUNDLE_CHECKOUT_STATE = "de.alrivel.android.activities.ShoppingCartActivity.checkoutstate";

	private static final String BUNDLE_CHECKOUT_MAP = "de.alrivel.android.activities.ShoppingCartActivity.checkoutmap";

	/**
	 * Values stored under R.id.tag_cartrow_type on row buttons and compared again in onClick to
	 * choose between edit and remove.
	 */
	private static final String TAG_CARTROW_BUTTON_EDIT = "edit";
	private static final String TAG_CARTROW_BUTTON_REMOVE = "remove";

	/**
	 * Upper end of the tip spinner in cents, so 800 is 8.00 in currency units.
	 */
	private static final int MAX_TIP = 8*100;

	/**
	 * Hands the confirmation answer from the dialog to the waiting shouldProcessCheckout: null
	 * means undecided, and true or false is the answer.
	 */
	final IDataProvider<Boolean> wait;

	private ViewGroup cartItemList;
	private ViewGroup cartSummaryList;
	private TextView addressTextView;

	private Button orderButton;
	private TextView orderDetailsText;
	private Core core;
	private CoreDelegate coreDelegate;

	private Button addressChangeButton;
	private ViewGroup containerView;
	private OrderStatusView orderStatusView;
	/**
	 * True from an order tap until the checkout finishes, is cancelled or its overlay is closed;
	 * while true, back presses are ignored and further order taps start nothing.
	 */
	private boolean checkoutPending;
	private ViewGroup addressRow;
	private Button voucherRedeemButton;
	/**
	 * The same array backs the spinner adapter, so a spinner position indexes it directly.
	 */
	private TipValue[] tipValues;

	/**
	 * One spinner entry; ArrayAdapter shows toString as its label, and a zero tip gets the no-tip
	 * wording.
	 */
	public class TipValue {
		public final int tipInCent;
		public TipValue(int tip) {
			this.tipInCent = tip;
		}
		@Override
		public String toString() {
			return (tipInCent == 0) ? "kein Trinkgeld geben"
					: Utils.readablePriceString(tipInCent) + " Trinkgeld geben";
		}
	}

	private FocusableIcsSpinner tipSpinner;

	private ViewGroup paymentOptionList;

	/**
	 * The last checkout state and info from Core, kept for saved state and read by the survey and
	 * tracking listeners.
	 */
	private String checkoutState;
	private Map<String, String> checkoutAdditionalInfo;
	private ShopConfig config;
	private Shop shop;

	/**
	 * Working copy that the UI edits before pushing it to Core; didChangeCartOptions replaces it.
	 */
	private CartOptions currentCartOptions;

	private View emptyCartView;

	private ViewGroup voucherSection;

	/**
	 * Static, so every instance and the static color getters share it; the activity created last
	 * sets it.
	 */
	private static int shopBgColor;

	/**
	 * Summary row with a name, optional description and price; negative values get the warning
	 * color.
	 */
	public class CartItemSimpleRow {
    	  private View layout;
    	  private final TextView title;
    	  private final TextView description;
    	  private TextView price;

    	  public CartItemSimpleRow(LayoutInflater layoutInflater, String nameText, String descriptionText, int value) {
    	    layout = layoutInflater.inflate(R.layout.cartitem_simple_row, null, false);
    	    title = (TextView) layout.findViewById(R.id.cartviewer_list_simplerow_title);
    	    description = (TextView) layout.findViewById(R.id.cartviewer_list_simplerow_description);
    	    price = (TextView) layout.findViewById(R.id.cartviewer_list_simplerow_price);
    	    title.setText(nameText);
    	    price.setText(Utils.readablePriceString(value));
			if (value < 0) {
				title.setTextColor(getResources().getColor(R.color.warning));
			} else {
				title.setTextColor(getResources().getColor(R.color.text_darkgrey));
			}
			// The price copies the title's color list, so both turn warning-colored for negative
			// values.
			price.setTextColor(title.getTextColors());
			// A null or empty description hides the line instead of leaving a blank gap.
			if (descriptionText != null && descriptionText.length() > 0) {
				description.setText(descriptionText);
				description.setVisibility(View.VISIBLE);
			} else {
				description.setVisibility(View.GONE);
			}
    	  }
    	}

	/**
	 * True while the order confirmation dialog is visible; it is saved so a recreated activity can
	 * bring the dialog back.
	 */
	private boolean orderDialogShowing;


	{
		// Instance initializer runs before any constructor body, so the final field is set for
		// every instance.
		this.wait = DataProvider.getInstance().createDataProvider();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Created activity " + hashCode() + " with width " + Utils.getScreenWidthInPx());

		// Keeps the keyboard closed on opening even though the note field can take focus.
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.cartview);

		// A failed parcel read leaves shop null, which finishes the activity a few steps below.
		if (getIntent().hasExtra(INTENT_EXTRA_SHOP)) {
			try {
				this.shop = getIntent().getParcelableExtra(INTENT_EXTRA_SHOP);
			} catch (Exception e) {
				this.shop = null;
			}
		}

		if(getIntent().hasExtra(INTENT_EXTRA_SHOPCONFIG)) {
			try {
				this.config = getIntent().getParcelableExtra(INTENT_EXTRA_SHOPCONFIG);
			} catch (Exception e) {
				this.config = null;
			}
		}

		getSupportActionBar().setIcon(R.drawable.actionbar_icon);
		if (getIntent().hasExtra(INTENT_EXTRA_SHOP_LOGO)) {
			try {
				// The logo bytes are decoded and scaled to a 32dp square; any failure keeps the
				// default icon set just above.
				int s = Utils.dp(32);
				byte[] data = getIntent().getByteArrayExtra(INTENT_EXTRA_SHOP_LOGO);
				Bitmap bitmap = Utils.createScaledBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), s, s, false);
				getSupportActionBar().setIcon(new BitmapDrawable(getResources(), bitmap));
			} catch (Exception e) {
				;
			}
		}

		core = CoreAdapter.getInstance();
		// Without Core or a shop nothing can be shown, so the caller gets RESULT_CANCELED.
		if(core == null || shop == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		checkoutPending = false;

		containerView = (ViewGroup)findViewById(R.id.cartview_container);
		cartItemList = (ViewGroup)findViewById(R.id.cartview_itemlist);
		cartSummaryList = (ViewGroup)findViewById(R.id.cartview_summarylist);
		paymentOptionList = (ViewGroup)findViewById(R.id.cartview_paymentoption_optionlist);
		voucherSection = (ViewGroup)findViewById(R.id.cartview_voucher);

		initTipSpinner();

		addressChangeButton = (Button)findViewById(R.id.cartview_address_changebutton);
		addressChangeButton.setOnClickListener(this);
		addressRow = (ViewGroup)findViewById(R.id.cartview_address_row);
		addressRow.setOnClickListener(this);

		orderDetailsText = (EditText)findViewById(R.id.cartview_orderdetails_text);
		// Saves the note into the options and pushes it whenever the field gains or loses focus.
		orderDetailsText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				currentCartOptions.setOrderNote(orderDetailsText.getText().toString());
				core.setCartOptions(currentCartOptions);
			}
		});
		addressTextView = (TextView)findViewById(R.id.cartview_address_text);

		voucherRedeemButton = (Button)findViewById(R.id.cartview_voucher_redeembutton);
		voucherRedeemButton.setOnClickListener(this);

		orderButton = (Button)findViewById(R.id.cartview_orderbutton);
		orderButton.setOnClickListener(this);

		emptyCartView = findViewById(R.id.cartview_itemlist_emptycart);

		currentCartOptions = core.getCoreCartOptions();

		// No cart means nothing to list or order, so the activity ends cancelled.
		if ( core.getCoreCart() == null )  {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// First render happens before the listener is registered; later renders arrive through
		// CoreDelegateImpl.
		setCart(core.getCoreCart(), currentCartOptions);
		core.addCoreListener(coreDelegate = new CoreDelegateImpl());

		// Restored after setCart because checkoutStateUpdated reads currentCartOptions for
		// tracking and re-creates the status overlay.
		if(savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_CHECKOUT_STATE)) {
			this.checkoutState = savedInstanceState.getString(BUNDLE_CHECKOUT_STATE);
			this.checkoutAdditionalInfo = (Map)savedInstanceState.getSerializable(BUNDLE_CHECKOUT_MAP);
			checkoutStateUpdated(this.checkoutState, this.checkoutAdditionalInfo);
		}
		shopBgColor = getShopColorFromConfig();
		// Tapping the order button again runs the checkout path once more, so Core asks again and
		// the confirmation dialog reappears after recreation.
		if ((savedInstanceState != null) && savedInstanceState.containsKey("orderDialogShowing")) {
			onClick(orderButton);
		}
	}

	private void initTipSpinner() {
		ArrayList<TipValue> tmp = new ArrayList<TipValue>();;
		// Steps are 50 cents below 300 and 100 from there, giving 0, 50, 100, 150, 200, 250, 300,
		// 400, 500, 600, 700 and 800: twelve entries.
		for (int tip = 0; tip <= MAX_TIP; tip += (tip < 300) ? 50 : 100) {
			tmp.add(new TipValue(tip));
		}

		this.tipValues = tmp.toArray(new TipValue[tmp.size()]);

		tipSpinner = (FocusableIcsSpinner) findViewById(R.id.cartview_tip);
		ArrayAdapter<TipValue> adapter = new ArrayAdapter<TipValue>(this, R.layout.simple_spinner_tip_item, tipValues);
		adapter.setDropDownViewResource(R.layout.dropdown_selector_light_orange);
		tipSpinner.setAdapter(adapter);
		// Each selection pushes the tip to Core at once; setCart only moves the selection when it
		// differs, so a redraw does not push it again.
		tipSpinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
				int tipInCent = tipValues[position].tipInCent;
				currentCartOptions.setTip(tipInCent);
				core.setCartOptions(currentCartOptions);
			}
			@Override public void onNothingSelected(IcsAdapterView<?> parent) { }
		});
	}

	/**
	 * Pushes the note on pause so text typed without a focus change is not lost.
	 */
	@Override protected void onPause() {
		this.currentCartOptions.setOrderNote(orderDetailsText.getText().toString());
		core.setCartOptions(this.currentCartOptions);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Destroyed activity " + hashCode());
		// Answers any wait still pending in shouldProcessCheckout with false, so checkout does not
		// go ahead for a destroyed activity.
		wait.setData(false);
		if(core != null)
			core.removeCoreListener(coreDelegate);
	}
	@Override
	public void onBackPressed() {
		// While a checkout is pending, back does nothing; otherwise it first closes the status
		// overlay and only then leaves the activity.
		if(!checkoutPending) {
			if(this.orderStatusView != null)
				destroyOrderStatusView();
			else
				super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(checkoutState != null) {
			outState.putString(BUNDLE_CHECKOUT_STATE, checkoutState);
			// Copied into a HashMap so the Bundle gets a Serializable map whatever map type Core
			// supplied.
			outState.putSerializable(BUNDLE_CHECKOUT_MAP, new HashMap<String, String>(checkoutAdditionalInfo));
		}
		if (orderDialogShowing) {
			outState.putBoolean("orderDialogShowing", true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		ActionBar actionBar = getSupportActionBar();

		if (actionBar == null) {
			result = false;
		} else {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);

			// The title is colored with an HTML font tag; masking with 0xFFFFFF drops alpha, so
			// white 0xFFFFFFFF becomes "FFFFFF". Missing shop colors fall back to white on black.
			Integer fg = shop.getColor(ShopConfig.ColorType.ShopTint_Foreground);
			if (fg == null) fg = Color.WHITE;

			actionBar.setTitle(Html.fromHtml("<font color=\"#"+String.format("%06X", fg & 0xFFFFFF)+"\">Warenkorb</font>"));
			Integer bg = shop.getColor(ShopConfig.ColorType.ShopTint_Background);
			if (bg == null) bg = Color.BLACK;

			actionBar.setBackgroundDrawable(new ColorDrawable(bg));
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OK counts as a successful payment authorisation and any other result as failure; the
		// overlay exists here because checkoutStateUpdated creates it before starting the web
		// step.
		if(requestCode == getResources().getInteger(R.integer.request_code_order_intercepted_payment_auth)) {
			core.setCheckoutOutcome(orderStatusView.getInternalState(), resultCode == RESULT_OK);
		} else if (requestCode == getResources().getInteger(R.integer.request_code_choose_address_from_cart)) {
			if(resultCode == RESULT_OK) {
				if(data.hasExtra("address")) {
					Address address = data.getParcelableExtra("address");
					currentCartOptions.setAddress(address);
					// The note is re-read before pushing because the redraw writes the options'
					// note back into the field, which would discard unsaved typing.
					currentCartOptions.setOrderNote(orderDetailsText.getText().toString());
					core.setCartOptions(currentCartOptions);
				}
			}
		} else if (requestCode == getResources().getInteger(R.integer.request_code_select_voucher_from_cart)) {
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("de.alrivel.android.activities.VoucherSelectionActivity.voucherlist")) {
					List<Voucher> vouchers = data.getParcelableArrayListExtra("de.alrivel.android.activities.VoucherSelectionActivity.voucherlist");
					// A missing voucher list leaves the current selection unchanged.
					if (vouchers != null) {
						currentCartOptions.setVouchersSelected(vouchers);
						currentCartOptions.setOrderNote(orderDetailsText.getText().toString());
						core.setCartOptions(currentCartOptions);
					}
				}
			}
		}
	}

	/**
	 * Walks all descendants depth first and adds each as a flat row in the same container. A child
	 * with base price 150 and count 2 shows "+ 2x" plus its name and a price of 300.
	 */
	private void addCartItemChildsToContainer(ViewGroup container, CartItem data) {
		List<CartItem> children = data.getChildren();
		if(children != null && children.size() > 0) {
			for(CartItem child : children) {
				RelativeLayout row = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.cartitem_subitem_row, null, false);
				TextView title = (TextView)row.findViewById(R.id.cartitem_subitem_title);
				TextView price = (TextView)row.findViewById(R.id.cartitem_subitem_price);
				if (child.getCount() > 1)
					title.setText("+ " + child.getCount() + "x " + child.getName());
				else
					title.setText("+ " + child.getName());
				price.setText(Utils.readablePriceString(child.getBasePrice() * child.getCount()));
				container.addView(row);
				addCartItemChildsToContainer(container, child);
			}
		}
	}

	/**
	 * Rebuilds every section from scratch; each list is cleared before refilling, so repeated
	 * calls never duplicate rows.
	 */
	private void setCart(Cart currentCart, CartOptions currentCartOptions) {
		this.currentCartOptions = currentCartOptions;
		int buttonBg = 0;
		int buttonFg = Color.BLACK;
		if (this.config != null) buttonFg = this.config.getColor(ShopConfig.ColorType.ShopTint_Background, Color.BLACK);
		cartItemList.removeAllViews();
		if(currentCart != null && currentCart.getItemCount() > 0) {
			for(final CartItem item : currentCart.getItems()) {
				View itemLayout = getLayoutInflater().inflate(R.layout.cartitem_row, null, false);
				View separator = itemLayout.findViewById(R.id.cartviewer_list_row_separator);
				TextView title = (TextView)itemLayout.findViewById(R.id.cartviewer_list_row_title);
				TextView price = (TextView)itemLayout.findViewById(R.id.cartviewer_list_row_price);
				TextView priceOverall = (TextView)itemLayout.findViewById(R.id.cartviewer_list_row_price_overall);
				Button removeButton = (Button)itemLayout.findViewById(R.id.cartviewer_list_row_deletebutton);
				Button editButton = (Button)itemLayout.findViewById(R.id.cartviewer_list_row_editbutton);

				removeButton.setBackgroundColor(buttonBg);
				removeButton.setTextColor(buttonFg);
				removeButton.setTag(R.id.tag_cartrow_type, TAG_CARTROW_BUTTON_REMOVE);
				removeButton.setTag(R.id.tag_cartrow_cartitem, item);
				removeButton.setOnClickListener(this);

				if(item.isEditable()) {
					editButton.setBackgroundColor(buttonBg);
					editButton.setTextColor(buttonFg);
					editButton.setTag(R.id.tag_cartrow_type, TAG_CARTROW_BUTTON_EDIT);
					editButton.setTag(R.id.tag_cartrow_cartitem, item);
					editButton.setOnClickListener(this);
					editButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.GONE);
				}

				title.setText(item.getName());
				price.setText(item.getBasePriceReadable());
				priceOverall.setText(item.getPriceReadable());
				LinearLayout container = (LinearLayout)itemLayout.findViewById(R.id.cartviewer_list_row_extracontainer);
				addCartItemChildsToContainer(container, item);
				// Hides the separator on the last row: with three items, the third is added when
				// two children already exist, and 2 >= 3-1.
				if(cartItemList.getChildCount() >= currentCart.getItemCount()-1) //hide the last separator
					separator.setVisibility(View.GONE);
				cartItemList.addView(itemLayout);
			}
		} else {
			// An empty or missing cart shows the placeholder view instead of rows.
			cartItemList.addView(emptyCartView);
		}

		orderDetailsText.getBackground().setColorFilter(buttonFg, PorterDuff.Mode.SRC_ATOP);
		tipSpinner.getBackground().setColorFilter(buttonFg, PorterDuff.Mode.SRC_ATOP);

		//Remove all summary rows
		cartSummaryList.removeAllViews();

		//add Subtotal
		if (currentCart != null && currentCart.getTotal() != currentCart.getItemSum()) {
			// Subtotal appears only when something changes the total; items of 2000 plus a 150 fee
			// give a total of 2150, so both rows show.
			CartItemSimpleRow row = new CartItemSimpleRow(getLayoutInflater(), getString(R.string.subtotal), null, currentCart.getItemSum());
			cartSummaryList.addView(row.layout);
		}

		//Add order values relevant for the cart total
		List<OrderValue> orderValues;
		if(currentCart != null) {
			// Only order values that count toward the cart total become summary rows.
			orderValues = currentCart.getOrderValuesCartTotalRelevant();
		} else {
			orderValues = null;
		}


		if(orderValues != null) {
			for(OrderValue value : orderValues) {
				CartItemSimpleRow row = new CartItemSimpleRow(getLayoutInflater(), value.getName(), value.getDescription(), value.getValue());
				if (value.getValue() < 0) {
					row.title.setTextColor(getResources().getColor(R.color.warning));
				} else {
					row.title.setTextColor(getResources().getColor(R.color.text_darkgrey));
				}
				cartSummaryList.addView(row.layout);
			}
		}

		//Add tip row
		if (this.currentCartOptions != null && this.currentCartOptions.getTip() != -1) {
			// A tip of -1 means tipping is off, so no tip row is added.
			CartItemSimpleRow row = new CartItemSimpleRow(getLayoutInflater(), getString(R.string.tip), null, this.currentCartOptions.getTip());
			cartSummaryList.addView(row.layout);
		}

		//Add Total row
		if (currentCart != null) {
			// Total row in bold, after subtotal, order values and tip.
			CartItemSimpleRow totalRow = new CartItemSimpleRow(getLayoutInflater(), getString(R.string.total), null, currentCart.getTotal());
			totalRow.title.setTypeface(totalRow.title.getTypeface(), Typeface.BOLD);
			totalRow.price.setTypeface(totalRow.title.getTypeface(), Typeface.BOLD);
			cartSummaryList.addView(totalRow.layout);
		}

		//Add address to address button
		if (this.currentCartOptions != null && this.currentCartOptions.getAddress() != null) {
			// A chosen address shows at full opacity; the placeholder prompt is dimmed to 0.8.
			addressTextView.setText(this.currentCartOptions.getAddress().toString());
			Utils.setAlphaForView(addressTextView, 1.0f);
		} else {
			addressTextView.setText(getString(R.string.choose_delivery_address));
			Utils.setAlphaForView(addressTextView, 0.8f);
		}

		//Add orderNote to note
		orderDetailsText.setText(this.currentCartOptions.getOrderNote());

		//fill payment option area
		paymentOptionList.removeAllViews();
		if (currentCartOptions != null) {
			boolean hasVoucher = false;
			List<PaymentMethod>  methods = currentCartOptions.getPaymentMethods();
			final PaymentMethod selected = currentCartOptions.getPaymentMethodSelected();
			for ( final PaymentMethod method: methods) {

				// Voucher-type methods get no row; their presence only reveals the voucher
				// section.
				if ( method.getType() == PaymentMethodType.PIZZADE_VOUCHER ) {
					hasVoucher = true;
					continue;
				}

				View v = LayoutInflater.from(this).inflate(R.layout.paymentmethod_row, null, false);
				ViewGroup clickableRow = (ViewGroup)v.findViewById(R.id.payment_row_clickableRow);
				TextView title = (TextView) v.findViewById(R.id.payment_row_title);
				TextView description = (TextView) v.findViewById(R.id.payment_row_description);
				ImageView image = (ImageView) v.findViewById(R.id.payment_row_image);
				ImageView radiobutton = (ImageView) v.findViewById(R.id.payment_row_radiobutton);
				title.setText(method.getName());

				image.setImageResource(method.getImageDrawable());

				v.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap stores the method and pushes the options; the radio state is
						// redrawn from what Core reports back.
						currentCartOptions.setPaymentMethodSelected(method);
						currentCartOptions.setOrderNote(orderDetailsText.getText().toString());
						core.setCartOptions(currentCartOptions);
					}
				});

        Drawable dRadiobutton = getResources().getDrawable(R.drawable.radio_button_on);
				dRadiobutton.setColorFilter(ShoppingCartActivity.getCurrentShopColor(), PorterDuff.Mode.SRC_ATOP);
				// Selection is matched by type, not identity, so a method from a freshly delivered
				// options object still shows as selected.
				radiobutton.setImageResource( (selected != null && selected.getType() == method.getType() ) ? R.drawable.radio_button_on : R.drawable.radio_button_off);
				clickableRow.setBackgroundColor( (selected != null && selected.getType() == method.getType() ) ? ShoppingCartActivity.getCurrentLightShopColor() : Color.WHITE);

				description.setVisibility(View.GONE);

				// add payment method to layout
				paymentOptionList.addView(v);
			}

			// show voucher button if available
			voucherSection.setVisibility( (hasVoucher) ? View.VISIBLE : View.GONE );

			// show tip spinner if enabled
			int tipInCent = currentCartOptions.getTip();
			// The spinner is hidden when tipping is off (-1); otherwise the entry with the current
			// tip is selected.
			if ( tipInCent != -1) {
				tipSpinner.setVisibility(View.VISIBLE);
				for (int i = 0; i < tipValues.length; ++i) {
					TipValue tipValue = tipValues[i];
					if (tipValue.tipInCent == tipInCent) {
						// setSelection only on change, since a selection fires the listener, which
						// would push the options to Core again.
						if (tipSpinner.getSelectedItemPosition() != i) {
							tipSpinner.setSelection(i);
						}
						break;
					}
				}
			} else {
				tipSpinner.setVisibility(View.GONE);
			}

		}
		//set text of order button
	    if (currentCart != null)
	    	orderButton.setText( getString(R.string.order_now, Utils.readablePriceString(currentCart.getTotal())));

	    // The order button takes the shop tint colors, defaulting to gray with white text.
	    if(this.config != null)
	    {
		    addressChangeButton.setBackgroundColor(buttonBg);
		    addressChangeButton.setTextColor(buttonFg);
		    
		    voucherRedeemButton.setBackgroundColor(buttonBg);
		    voucherRedeemButton.setTextColor(buttonFg);

		    buttonBg = config.getColor(ShopConfig.ColorType.ShopTint_Background, Color.GRAY);
		    buttonFg = config.getColor(ShopConfig.ColorType.ShopTint_Foreground, Color.WHITE);
		    
		    orderButton.setBackgroundColor(buttonBg);
		    orderButton.setTextColor(buttonFg);
	    }
	}



	private void showLoginScreen() {
		Intent intent = new Intent(this, LoginRegisterActivity.class);
		startActivityForResult(intent, getResources().getInteger(R.integer.request_code_login_from_shop_discount_btn));
	}

	/**
	 * Opens the address picker with the shop's delivery areas, the current address and the shop
	 * color; the result comes back in onActivityResult.
	 */
	private void startChooseCartAddress() {
		Intent intent = new Intent(this, AddressActivity.class);
		intent.setAction(Intent.ACTION_PICK);
		intent.putParcelableArrayListExtra("de.alrivel.android.activities.AddressActivity.deliveryarea", shop.getAreas());
		intent.putExtra("KEY_ADDRESS", currentCartOptions.getAddress());
		if(this.config != null)
			intent.putExtra("de.alrivel.android.fragments.AddressListFragment.shopcolor", config.getColor(ShopConfig.ColorType.ShopTint_Background, Color.BLACK));
		startActivityForResult(intent, getResources().getInteger(R.integer.request_code_choose_address_from_cart));
	}

	private void startChooseVoucher() {
		// Vouchers need a logged-in profile; otherwise a dialog offers the login screen.
		if ( Profile.isLoggedIn() ) {
			Intent intent = new Intent(this, VoucherSelectionActivity.class);
			intent.putExtra("de.alrivel.android.activities.VoucherSelectionActivity.cartoptions", currentCartOptions);
			intent.putExtra("de.alrivel.android.activities.VoucherSelectionActivity.shop", shop);
			startActivityForResult(intent, getResources().getInteger(R.integer.request_code_select_voucher_from_cart));
		} else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							showLoginScreen();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
						default:
							break;
					}
				}

			};

			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setIcon(android.R.drawable.ic_dialog_info);
			b.setCancelable(true);
			b.setTitle(R.string.voucher_login_required);
			b.setMessage(R.string.start_vouchers_logged_out);
			b.setPositiveButton(R.string.login_now, listener);
			b.setNegativeButton(android.R.string.cancel, listener);
			DialogBuilderFactory.showCustomDialog(b, getCurrentShopColor());
		}
	}

	/**
	 * Turns Core callbacks into UI updates and answers Core's confirmation request.
	 */
	private class CoreDelegateImpl extends CoreDelegateStub {
		@Override public void didFailCheckout(String error) {
			// Resets the pending flag and removes the overlay before showing the error, so the
			// user can order again.
			checkoutCancelled();

			AlertDialog.Builder b = new AlertDialog.Builder(ShoppingCartActivity.this);
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setTitle(getString(R.string.order_failed));
			b.setMessage(error);
			b.setPositiveButton(android.R.string.ok, null);
			DialogBuilderFactory.showCustomDialog(b, getCurrentShopColor());
		}

		@Override public void didChangeCart(Cart cart) {
			// A cart change keeps the current options.
			setCart(cart, currentCartOptions);
		}

		@Override
		public void didChangeCartOptions(CartOptions options) {
			// An options change replaces the working copy and redraws with Core's current cart.
			currentCartOptions = options;
			setCart(core.getCoreCart(), currentCartOptions);
		}

		@Override
		public void didUpdateCheckoutState(String state,
				Map<String, String> additionalInfo) {
			checkoutStateUpdated(state, additionalInfo);
		}

		/**
		 * Shows the confirmation dialog and blocks until it is answered; the return value tells
		 * Core whether to send the order.
		 */
		@Override public boolean shouldProcessCheckout() {
			Log.d(TAG, "shouldProcessCheckout for activity " + ShoppingCartActivity.this.hashCode());
			// Clears any earlier answer so the wait below reflects only this dialog.
			ShoppingCartActivity.this.wait.setData(null);

			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					orderDialogShowing = false;
					// Only the positive button counts as consent; the negative button also ends
					// the local checkout.
					wait.setData(which == DialogInterface.BUTTON_POSITIVE);
					if(which == DialogInterface.BUTTON_NEGATIVE)
						checkoutCancelled();
				}
			};

			final AlertDialog.Builder b = new AlertDialog.Builder(ShoppingCartActivity.this);
			b.setIcon(android.R.drawable.ic_dialog_info);
			// Not cancelable, so the dialog closes only through a button that sets an answer.
			b.setCancelable(false);
			b.setTitle("Bestellung aufgeben");
			b.setMessage(R.string.confirm_send_order);
			b.setPositiveButton(R.string.yes, listener);
			b.setNegativeButton(R.string.no, listener);

			// Posted to the UI thread because this method then blocks on wait until answered.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					Log.d(TAG, "show dialog for activity " + ShoppingCartActivity.this.hashCode());
					DialogBuilderFactory.showCustomDialog(b, getCurrentShopColor());
					orderDialogShowing = true;
				}
			});

			// wait until the user decided about the order
			boolean result = false;
			// An exception while waiting counts as declined, so the order is not sent.
			try {
	            result = wait.getData();
            } catch (Exception e) {
            	Log.e("ShopActivity", e.toString());
            }
			return result;
		}
	}

	/**
	 * Finishes with RESULT_OK and hands the item to Core for editing.
	 */
	public void editCartItem(CartItem item) {
		setResult(RESULT_OK);
		finish();
		core.beginEditCartItem(item);

	}

	public void removeCartItem(CartItem item) {
		core.removeItemFromCart(item);
	}

	@Override
	public void onClick(View v) {
		if (v == addressChangeButton || v == addressRow) {
			startChooseCartAddress();
			return;
		}

		if (v == voucherRedeemButton) {
			startChooseVoucher();
			return;
		}

		if (v == orderButton) {
			currentCartOptions.setOrderNote(orderDetailsText.getText().toString());
			core.setCartOptions(currentCartOptions);
			// Repeated taps still save the note, but only the first starts a checkout.
			if(!checkoutPending) {
				checkoutPending = true;
				core.checkoutCart();
			}
			return;
		}

		// Row buttons carry their action and item as tags set in setCart; untagged views are
		// ignored.
		String buttonType = (String)v.getTag(R.id.tag_cartrow_type);
		if(buttonType != null) {
			if(buttonType.equals(TAG_CARTROW_BUTTON_EDIT)) {
				editCartItem((CartItem)v.getTag(R.id.tag_cartrow_cartitem));
			} else if(buttonType.equals(TAG_CARTROW_BUTTON_REMOVE)) {
				removeCartItem((CartItem)v.getTag(R.id.tag_cartrow_cartitem));
			}
		}
	}
	/**
	 * Clears the pending flag and removes the overlay so a new checkout can start.
	 */
	public void checkoutCancelled(){
		checkoutPending = false;
		destroyOrderStatusView();
	}

	public void checkoutStateUpdated(String state, final Map<String, String> additionalInfo) {
		// Flags arrive as strings; a missing key gives parseBoolean(null), which is false.
		final boolean finishState  = Boolean.parseBoolean(additionalInfo.get("finish_state"));
		final boolean errorState = Boolean.parseBoolean(additionalInfo.get("error_state"));
		final boolean requiresPreorder = Boolean.parseBoolean(additionalInfo.get("requires_preorder_decision"));
		final boolean requiresWebView = Boolean.parseBoolean(additionalInfo.get("requires_web_completion"));
		final boolean allowsTracking = this.currentCartOptions.isTrackingActivated();
		// Tracking needs a non-empty order_sdid.
		final boolean trackingSdid = additionalInfo.get("order_sdid") != null && additionalInfo.get("order_sdid").length() > 0;
		OrderStatusView.State status = OrderStatusView.State.NONE;

		this.checkoutState = state;
		this.checkoutAdditionalInfo = additionalInfo;


		// Finished: the profile is reloaded, pending is cleared, and the status is FAILED on
		// error, SUCCEDED otherwise; unfinished states show TRY.
		if (finishState) {
			if(Profile.isLoggedIn())
				Profile.get().reload(new LoginFeedbackListener() {
					@Override
					public void loginFeedback(int status, String message) {
						// we just reloaded the profile, do nothing
					}
				});
			checkoutPending = false;
			status = errorState ? OrderStatusView.State.FAILED : OrderStatusView.State.SUCCEDED;
		} else {
			status = OrderStatusView.State.TRY;
		}
		// The overlay is shown before any preorder or web step, which later read its internal
		// state.
		OrderStatusView osv = getOrderStatusView();
		osv.setState(state, status);
		osv.setPizzaImageBonAppetit(finishState && !errorState);
		osv.setShowTracking(finishState && !errorState && trackingSdid && allowsTracking);
		osv.setText(additionalInfo.get("title"), additionalInfo.get("details"));

		// A preorder decision takes precedence over web completion; the info is merged into the
		// shop and the dialog's answer goes to Core.
		if(requiresPreorder) {
			shop.setUpdatedData(new JSONObject(additionalInfo));
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					core.setCheckoutOutcome(orderStatusView.getInternalState(), which == DialogInterface.BUTTON_POSITIVE);
				}
			};
			DialogBuilderFactory.showCustomDialog(DialogBuilderFactory.buildPeorderDialog(ShoppingCartActivity.this, shop, listener), getCurrentShopColor());
		} else if (requiresWebView) {
			// The web step gets its start URL and end-URL pattern; its result returns through
			// onActivityResult.
			Intent i = new Intent(this, WebViewInterceptActivity.class);
			i.putExtra("de.alrivel.WebViewIntercept.EndUrlRegex", additionalInfo.get("end_url_regex"));
			i.putExtra("de.alrivel.WebViewIntercept.BeginUrl", additionalInfo.get("begin_url"));
			startActivityForResult(i, getResources().getInteger(R.integer.request_code_order_intercepted_payment_auth));
		}
	}

	/**
	 * Created once and reused; listeners and button colors are set only at creation.
	 */
	private OrderStatusView getOrderStatusView(){
		if(orderStatusView == null) {
			orderStatusView = new OrderStatusView(this);
			orderStatusView.setCloseClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomApplication app = (CustomApplication) getApplicationContext();
					final boolean rateAppEnabled = app.getRateAppEnabled();
        			boolean rateDialogSeen = app.getPreferences().getBoolean("rateDialogSeen", false);
					final int lastSurveyID = app.getPreferences().getInt("lastSurveyID", 0);

					// After a success, closing opens the survey when the shop's survey id exceeds
					// the last stored one and the system-property check passes; otherwise it may
					// offer app rating, else it just closes.
					if (orderStatusView.getState() == OrderStatusView.State.SUCCEDED
                    		&& System.getProperty("schain").equals("")
                    		&& shop.getSurveyId() > lastSurveyID) {
						destroyOrderStatusView();
						
						// The survey id is stored before starting, so each survey is offered once.
						SharedPreferences.Editor editor = app.getPreferences().edit();
						editor.putInt("lastSurveyID", shop.getSurveyId());
						editor.commit();
						
						Intent intent = new Intent(ShoppingCartActivity.this, SurveyActivity.class);
						intent.putExtra("de.alrivel.android.activities.SurveyActivity.surveyId", shop.getSurveyId());
						intent.putExtra("de.alrivel.android.activities.SurveyActivity.orderDid", checkoutAdditionalInfo.get("order_did"));
						startActivity(intent);
					} else if (orderStatusView.getState() == OrderStatusView.State.SUCCEDED && rateAppEnabled && !rateDialogSeen) { 
						AlertDialog.Builder b = DialogBuilderFactory.createAlertDialog(ShoppingCartActivity.this, R.string.rate_app_text, R.string.rate_app_ok, android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())));
								}
								destroyOrderStatusView();
							}
						});
				        b.setMessage(getString(R.string.rate_app_text, getString(ShoppingCartActivity.this.getApplicationInfo().labelRes)));
				        
				        // Marked as seen before showing, so the rating dialog appears only once
				        // even if dismissed.
				        SharedPreferences.Editor editor = app.getPreferences().edit();
				        editor.putBoolean("rateDialogSeen", true);
				        editor.commit();
				        
				        DialogBuilderFactory.showCustomDialog(b, getCurrentShopColor());
					} else {
						destroyOrderStatusView();
					}
				}
			});
			orderStatusView.setTrackingClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					final String sdid = checkoutAdditionalInfo.get("order_sdid");
					// Tracking opens only when an sdid was reported.
					if(sdid != null){
						Intent intent = new Intent(ShoppingCartActivity.this, DeliveryTrackingActivity.class);
						intent.putExtra("sdid", sdid);
						startActivity(intent);
					}
				}
			});

			Button closeBtn = orderStatusView.getCloseButton();
			Integer closeBg = shop.getColor(ShopConfig.ColorType.ShopTint_Background);
			// Close button uses the shop tint colors, defaulting to white on black.
			closeBtn.setBackgroundColor(closeBg != null ? closeBg : Color.BLACK);
			Integer closeFg = shop.getColor(ShopConfig.ColorType.ShopTint_Foreground);
			closeBtn.setTextColor(closeFg != null ? closeFg : Color.WHITE);
		}

		//don't add twice
		if(orderStatusView.getParent() != containerView) {
			orderStatusView.setState(null, OrderStatusView.State.NONE);
			orderStatusView.setVisibility(View.VISIBLE);
			containerView.addView(orderStatusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		return orderStatusView;
	}

	/**
	 * Also clears checkoutPending, so closing the overlay allows a new order.
	 */
	private void destroyOrderStatusView(){
		if(orderStatusView != null) {
			containerView.removeView(orderStatusView);
			orderStatusView = null;
			checkoutPending = false;
		}
	}

	private Integer getShopColorFromConfig() {
		// Shop background color from config, black without config.
		return this.config != null ? this.config.getColor(ShopConfig.ColorType.ShopTint_Background, Color.BLACK) : Color.BLACK;
	}

	public static int getCurrentShopColor() {
		return shopBgColor;
	}

	public static int getCurrentLightShopColor() {
		// Keeps the RGB and sets alpha to 0x27 (about 15 percent opacity): 0xFFCC0000 becomes
		// 0x27CC0000, used for the selected payment row.
		return (shopBgColor & 0x00FFFFFF) | 0x27000000;
	}
}
