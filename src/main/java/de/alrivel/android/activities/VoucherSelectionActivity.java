/*
 * Lets the user choose which of their vouchers to apply to a cart and redeem new voucher codes for
 * a shop. onCreate reads the cart options and shop from the intent and wires the list and redeem
 * button, and onResume calls refreshData. refreshData loads the logged-in profile's vouchers on a
 * worker thread, maps the cart's already selected vouchers to list positions, and hands both to
 * the adapter on the UI thread. Item clicks flip a per-position checked flag in the adapter, and
 * leaving the screen returns the checked vouchers. A redeemed code goes to Profile.verifyVoucher,
 * whose callback restores the input, reloads the list on success and reports the outcome in a
 * dialog.
 */
package de.alrivel.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.android.utils.DialogBuilderFactory;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.CartOptions;
import de.alrivel.entity.DescriptiveItem;
import de.alrivel.entity.PaymentMethod;
import de.alrivel.entity.Profile;
import de.alrivel.entity.Shop;
import de.alrivel.entity.ShopConfig;
import de.alrivel.entity.Voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VoucherSelectionActivity extends PizzaOverlayActivity implements AdapterView.OnItemClickListener, Profile.VoucherVerificationListener {
	
	// ========================================================================
	// Public Static Values
	// ========================================================================	

	public static final String EXTRA_VOUCHER_LIST = "de.alrivel.android.activities.VoucherSelectionActivity.voucherlist";
	public static final String EXTRA_CART_OPTIONS = "de.alrivel.android.activities.VoucherSelectionActivity.cartoptions";
	public static final String EXTRA_SHOP = "de.alrivel.android.activities.VoucherSelectionActivity.shop";
	
	// ========================================================================
	// Private Members
	// ========================================================================	

	private ProgressBar loading;
	private ListView listView;
	private CartOptions options;
	private Shop shop;
	private EditText voucherInputText;
	private Button voucherRedeemButton;
	private VoucherSelectionListAdapter listAdapter;	

	// ========================================================================
	// Ovverridden Methods
	// ========================================================================	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.voucher_selection);
				
		// Both extras are dereferenced later without null checks (options in refreshData and the
		// redeem click, shop in the menu and refreshData), so the caller has to supply both.
		this.options = this.getIntent().getParcelableExtra(EXTRA_CART_OPTIONS);
        this.shop = this.getIntent().getParcelableExtra(EXTRA_SHOP);
        
		this.loading = (ProgressBar) this.findViewById(R.id.voucher_selectionListLoading);
		this.loading.setVisibility(View.GONE);

		this.listView = (ListView) this.findViewById(R.id.voucher_selectionList);

		// The adapter is kept in a field because refreshData, onItemClick, onVerificationResult
		// and onCancel all work through it.
		this.listView.setAdapter(this.listAdapter = new VoucherSelectionListAdapter(this));
		this.listView.setOnItemClickListener(this);        
        
        this.voucherInputText = (EditText) findViewById(R.id.voucher_codeedittext);
        this.voucherRedeemButton = (Button) findViewById(R.id.voucher_redeembutton);
        this.voucherRedeemButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The code is upper-cased with German rules and then trimmed, so "  ab12 " becomes
				// "AB12"; input of only spaces ends up empty and takes the alert branch below.
				String code = voucherInputText.getText().toString().toUpperCase(Locale.GERMANY).trim();
				
				if (code.length() > 0) {
					// Without a profile the click does nothing at all, not even a dialog.
					if (Profile.get() != null) {
						// The button stays disabled and the field shows the checking hint until
						// onVerificationResult undoes both, which blocks a second request for the
						// same code.
						voucherRedeemButton.setEnabled(false);
						voucherInputText.setHint(R.string.checking);
						voucherInputText.setText("");
						
						// The voucher payment method from the cart options is passed along, and
						// this activity receives the result through onVerificationResult.
						Profile.get().verifyVoucher(options.getPaymentMethod(PaymentMethod.PaymentMethodType.PIZZADE_VOUCHER), shop, code, VoucherSelectionActivity.this);
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(VoucherSelectionActivity.this);
					builder.setTitle(R.string.voucher_redeem);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage("Bitte geben Sie einen Gutscheincode ein.");
					builder.setNeutralButton(android.R.string.ok,  null);
					
					DialogBuilderFactory.showCustomDialog(builder);
				}
			}
		});
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;
		super.onCreateOptionsMenu(menu);
		
		ActionBar actionBar = this.getSupportActionBar();
		
		// Without an action bar the method returns false and none of the shop colours are applied.
		if (actionBar == null) {
			result = false;
		} else {
			actionBar.setTitle(R.string.voucher);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
        	
    		// Missing shop colours fall back to a white title on a black bar.
    		Integer color = this.shop.getColor(ShopConfig.ColorType.ShopTint_Foreground);
    		if (color == null)
    			color = Color.WHITE;
    		
    		// Masking with 0xFFFFFF drops the alpha byte so the format yields exactly six hex
    		// digits, e.g. Color.WHITE 0xFFFFFFFF becomes "FFFFFF"; this HTML title replaces the
    		// resource title set above.
    		actionBar.setTitle(Html.fromHtml("<font color=\"#"+String.format("%06X", color & 0xFFFFFF)+"\">Gutscheine</font>"));

    		color = this.shop.getColor(ShopConfig.ColorType.ShopTint_Background);
    		if (color == null)
    			color = Color.BLACK;
    		
    		actionBar.setBackgroundDrawable(new ColorDrawable(color));
    	}
		
		return result;
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list is reloaded every time the activity comes to the foreground, not only on first
		// creation.
		this.refreshData();
	}
	
	@Override
	public void onBackPressed() {
		// onCancel sets the result before finish, so the checked vouchers are delivered to the
		// caller.
		this.onCancel();
		this.finish();
	}
	
	@Override
	protected void onCancel() {
		Intent returnIntent = new Intent();
		// The result is RESULT_OK even on back, possibly with an empty list when nothing is
		// checked or nothing was loaded yet.
		returnIntent.putParcelableArrayListExtra(EXTRA_VOUCHER_LIST, this.listAdapter.getCheckedVouchers());
		this.setResult(RESULT_OK, returnIntent);
	}

	// ========================================================================
	// Private Methods
	// ========================================================================

	private void refreshData() {
		// The progress bar stays visible until the posted UI runnable has handed the data to the
		// adapter.
		this.loading.setVisibility(View.VISIBLE);
		
		Thread fetchThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final List<DescriptiveItem> data = new ArrayList<DescriptiveItem>();
				final List<Voucher> selectedVoucher = VoucherSelectionActivity.this.options.getVoucherSelected();
				
				// When nobody is logged in, data stays empty and every previously selected voucher
				// maps to -1 below.
				if (Profile.isLoggedIn()) {
					List<Voucher> vouchers = Profile.get().getVoucherList(VoucherSelectionActivity.this.shop.getStoreId());
					
					if (vouchers != null && vouchers.size() > 0) {
						data.addAll(vouchers);
					}
				}
				
				final List<Integer> selected = new ArrayList<Integer>();
				if (selectedVoucher != null)
					for (Voucher s : selectedVoucher) 
						selected.add(data.indexOf(s));
					
				// The adapter and progress bar may only be touched on the UI thread, so the
				// results are posted there.
				VoucherSelectionActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						VoucherSelectionActivity.this.listAdapter.setData(data, selected);
						VoucherSelectionActivity.this.loading.setVisibility(View.GONE);
					}
				});
			}
		});
		
		// Each call starts its own thread, so when onResume and a successful redemption overlap,
		// the runnable posted last decides the shown list.
		fetchThread.start();
	}
	
	// ========================================================================
	// Interface Implementations
	// ========================================================================

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		this.listAdapter.togglePosition(position);
	}	
	
	@Override
	public void onVerificationResult(PaymentMethod method, String code, boolean success, String dialogMessage) {
		// Button and hint are restored for success and failure alike.
		this.voucherRedeemButton.setEnabled(true);
		this.voucherInputText.setHint(R.string.insert_voucher_code);
		
		if (success) {
			// Reloading shows the newly activated voucher, and the checked flags are rebuilt from
			// the cart options' selection.
			this.refreshData();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.voucher_redeem);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage("Der Gutschein wurde erfolgreich aktiviert.");
			builder.setNeutralButton(android.R.string.ok,  null);
			
			DialogBuilderFactory.showCustomDialog(builder);
		} else {			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.voucher_redeem);
			builder.setIcon(android.R.drawable.ic_dialog_alert);			
			// On failure the verifier's own message is shown.
			builder.setMessage(dialogMessage);
			builder.setNeutralButton(android.R.string.ok,  null);
			
			DialogBuilderFactory.showCustomDialog(builder);
		}
	}	
	
	// ========================================================================
	// Inner Classes
	// ========================================================================
	
	private static class VoucherSelectionListAdapter extends BaseListAdapter<DescriptiveItem> {

		/**
		 * Maps list position to checked flag; null until the first setData, and it can hold a -1
		 * key from unmatched selections.
		 */
		private SparseBooleanArray checkedState;
		
		public VoucherSelectionListAdapter(Context context) {
			super(context);		
		}	
		
		@Override
		public ViewHolder<? extends DescriptiveItem> getViewHolderForViewType(
				int indexViewType) {
			return new VoucherHolder();
		}

		/**
		 * Applies the stored flag each time a row's holder is prepared, so reused rows do not keep
		 * a stale tick; positions never stored count as unchecked.
		 */
		@Override
		protected void onViewHolderPrepared(
				ViewHolder<? extends DescriptiveItem> holder,
				int indexViewType, int position) {
			((VoucherHolder)holder).getCheckbox().setChecked(this.checkedState.get(position, false));
		}

		@Override
		public int getItemViewType(int position) {
			// With one view type, every row uses the same VoucherHolder.
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public void setData(List<? extends DescriptiveItem> data) {
			// Plain setData starts with no voucher checked.
			this.setData(data, null);
		}		
		
		public void setData(List<? extends DescriptiveItem> data, List<Integer> selected) {
			// A fresh array discards all flags from the previous data set.
			this.checkedState = new SparseBooleanArray(data.size());
			
			if (selected != null) {
				for (Integer s : selected) {
					this.checkedState.put(s, true);
				}
			}
			
			// The checked state is built before the base adapter receives the data, so rows
			// prepared from it find their flags in place.
			super.setData(data);
		}		
		
		public boolean togglePosition(int position) {
			// An absent position counts as false, so the first toggle of any row checks it.
			boolean result = !this.checkedState.get(position, false);
			this.checkedState.put(position, result);
			
			((VoucherHolder)this.getViewHolderByPosition(position)).getCheckbox().setChecked(result);
			
			// The new state is returned, though onItemClick ignores it.
			return result;
		}
		
		public ArrayList<Voucher> getCheckedVouchers() {
			ArrayList<Voucher> checked = new ArrayList<Voucher>();
			
			// Before the first load there is no state and the result is empty.
			if (this.checkedState != null) {				
				for (int i = 0; i < this.checkedState.size(); i++) {
					// Keys below zero and unchecked entries are skipped; e.g. {-1:true, 0:true,
					// 2:false} yields only the item at position 0.
					if (this.checkedState.keyAt(i) >= 0 && this.checkedState.valueAt(i)) {
						// The cast holds because refreshData fills the list only with vouchers
						// from the profile.
						checked.add((Voucher) this.getItem(this.checkedState.keyAt(i)));
					}
				}
			}
			
			return checked;
		}
		
		// ========================================================================
		// Inner Classes
		// ========================================================================
		
		private static class VoucherHolder implements ViewHolder<Voucher> {

			private CheckBox checkbox;
			private TextView titleTextView,
							descriptionTextView,
							priceTextView;
			
			@Override
			public View initLayout(LayoutInflater inflater) {
				View v = inflater.inflate(R.layout.voucher_row, null);
				this.checkbox = (CheckBox) v.findViewById(R.id.voucher_row_checkbox);
				this.titleTextView = (TextView) v.findViewById(R.id.voucher_row_description_title);
				this.descriptionTextView = (TextView) v.findViewById(R.id.voucher_row_description_description);
				this.priceTextView = (TextView) v.findViewById(R.id.voucher_row_price);
				
				return v;			
			}

			@Override
			public void setBackgroundColor(int color) {
				this.titleTextView.setBackgroundColor(color);
				this.descriptionTextView.setBackgroundColor(color);
				this.priceTextView.setBackgroundColor(color);
			}

			@Override
			public void setForegroundColor(int color) {
				this.titleTextView.setTextColor(color);
				this.descriptionTextView.setTextColor(color);
				this.priceTextView.setTextColor(color);
			}

			@Override
			public void setData(BaseListAdapter<Voucher> adapter,
					Voucher data) {
				
				this.titleTextView.setText(data.getName());
				this.descriptionTextView.setText(data.getDescription());
				// The remaining value of the voucher is shown as a formatted price.
				this.priceTextView.setText(Utils.readablePriceString(data.getRemainingValue()));
			}

			/**
			 * Lets the adapter set the tick both when preparing a row and when toggling it.
			 */
			public CheckBox getCheckbox() {
				return this.checkbox;
			}
			
		}
	}	
}
