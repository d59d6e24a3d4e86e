/*
 * Lists payment methods and can switch into a select mode in which each payment row shows a
 * checkbox. getItemViewType maps items to the base row types plus SECTION_SELECTED and
 * PIZZA_VOUCHER, getViewHolderForViewType builds the matching holder, and onViewHolderPrepared
 * sets the checkbox. setData records whether any voucher method is present, so getViewTypeCount
 * can reserve a slot for it.
 */
package de.alrivel.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import de.alrivel.R;
import de.alrivel.android.adapter.holder.PaymentRowHolder;
import de.alrivel.android.adapter.holder.PaymentVoucherRowHolder;
import de.alrivel.android.adapter.holder.SectionHeaderHolder;
import de.alrivel.android.adapter.holder.ViewHolder;
import de.alrivel.entity.PaymentMethod;
import de.alrivel.entity.Voucher;

import java.util.List;

public class PaymentOptionListAdapter extends CartColoredListAdapter<PaymentMethod> {

	/**
	 * Fixed header item whose name is always "Zahlungsoption" and whose description is empty.
	 */
	public static final PaymentMethod SECTION_HEADER = new PaymentMethod(null) {

		@Override
		public String getName() {
			return "Zahlungsoption";
		}

		@Override
		public String getDescription() {
			return "";
		}
	};

	private static final int SECTION_SELECTED = 5;
	private static final int PIZZA_VOUCHER = 6;

	private PaymentRowHolder.PaymentRowLineMode rowLineMode = PaymentRowHolder.PaymentRowLineMode.SINGLE;
	
	private boolean selectMode;
	private PaymentMethod currentSelection;
	private boolean displayVoucherSelection;
	private List<Voucher> selectedVoucher;

	public PaymentOptionListAdapter(Context context) {
		super(context);
	}

	@Override
	public ViewHolder<PaymentMethod> getViewHolderForViewType(int viewType) {
		// view types 1 and 2 are the payment rows of the base adapter
		if (viewType == SECTION_SELECTED || viewType == 1 || viewType == 2) {
			// The holder takes rowLineMode when it is built, which is why setSelectMode clears the
			// buffered holders.
			return new PaymentRowHolder(this.rowLineMode);
		} else if (viewType == PIZZA_VOUCHER) {
			return new PaymentVoucherRowHolder(this.selectedVoucher);
		} else {
			return new SectionHeaderHolder<>();
		}
	}

	@Override
	protected void onViewHolderPrepared(ViewHolder<? extends PaymentMethod> viewHolder, int viewType, int position) {
		super.onViewHolderPrepared(viewHolder, viewType, position);

		if (viewType == SECTION_SELECTED || viewType == 1 || viewType == 2) {
			ImageView rb = ((PaymentRowHolder)viewHolder).getCheckboxImageView();
			rb.setVisibility(this.selectMode ? View.VISIBLE : View.GONE);

			if (this.selectMode) {
				rb.setVisibility(View.VISIBLE);
				// Only the SECTION_SELECTED row, the current selection, gets the ticked box; every
				// other payment row gets an empty one.
				rb.setImageResource(viewType == SECTION_SELECTED ? R.drawable.checkbox_ticked : R.drawable.checkbox);
			} else {
				rb.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setData(List<PaymentMethod> data, PaymentMethod sectionHeader) {
		// The flag is reset first so that a voucher in earlier data can't keep it set; the loop
		// stops at the first voucher it finds.
		this.displayVoucherSelection = false;
		if (data != null) {
			for (PaymentMethod pm : data) {
				if (pm.getType() == PaymentMethod.PaymentMethodType.PIZZADE_VOUCHER) {
					this.displayVoucherSelection = true;
					break;
				}
			}
		}
		super.setData(data, sectionHeader);
	}

	@Override
	public int getItemViewType(int position) {
		PaymentMethod item = getItem(position);

		// The selection check comes first and compares by reference. In select mode the selected
		// item becomes SECTION_SELECTED even if it is a voucher, and null items fall through to
		// the base type.
		return (item == this.currentSelection && this.selectMode) ? SECTION_SELECTED :
				((item != null && item.getType() == PaymentMethod.PaymentMethodType.PIZZADE_VOUCHER) ? PIZZA_VOUCHER : super.getItemViewType(position));
	}

	@Override
	public int getViewTypeCount() {
		// One slot is added for SECTION_SELECTED, and one more only when a voucher is present. If
		// the base reports 3, the result is 4, or 5 with a voucher.
		int vtc = super.getViewTypeCount() + 1;

		if (this.displayVoucherSelection) vtc++;

		return vtc;
	}

	public void setSelectedVoucher(List<Voucher> selectedVoucher) {
		this.selectedVoucher = selectedVoucher;
	}

	public void setSelectMode(boolean selectMode, PaymentMethod currentSelection) {
		this.selectMode = selectMode;
		this.currentSelection = currentSelection;
		this.rowLineMode = selectMode ? PaymentRowHolder.PaymentRowLineMode.DOUBLE : PaymentRowHolder.PaymentRowLineMode.SINGLE;
		clearHolderBuffer();
	}

	public boolean isSelectMode() {
		return this.selectMode;
	}
}
