/*
 * Shows a voucher summary row on the section header layout, using the voucher list handed to the
 * constructor rather than the payment method passed to setData. With a null or empty list it shows
 * a fixed prompt and hides the second line; otherwise it shows the voucher count and the sum of
 * their remaining values.
 */
package de.alrivel.android.adapter.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.android.utils.Utils;
import de.alrivel.entity.PaymentMethod;
import de.alrivel.entity.Voucher;

import java.util.List;

public class PaymentVoucherRowHolder implements ViewHolder<PaymentMethod> {

	private View					row;
	
	private TextView								titleTextView;
	private TextView								descriptTextView;
	
	private List<Voucher>					selectedVoucher;

	public PaymentVoucherRowHolder(List<Voucher> selectedVoucher) {
		
		// The list reference is kept, so vouchers added to or removed from it show up on the next
		// setData.
		this.selectedVoucher = selectedVoucher;
	}
	
	@Override
	public View initLayout(LayoutInflater inflater) {
		
		row = inflater.inflate(R.layout.section_header, null);
		
		titleTextView = (TextView) row.findViewById(R.id.common_sectionHeader_name);
		descriptTextView = (TextView) row.findViewById(R.id.common_sectionHeader_description);
		
		// Converts 45 density-independent pixels to pixels and truncates the result, so a density
		// of 1.5 gives 67.
		row.setMinimumHeight((int) (45 * row.getResources().getDisplayMetrics().density));

		return row;
	}
	
	@Override
	public void setBackgroundColor(int color) {

		titleTextView.setBackgroundColor(color);
		descriptTextView.setBackgroundColor(color);
		row.setBackgroundColor(color);
	}
	
	@Override
	public void setForegroundColor(int color) {
		
		titleTextView.setTextColor(color);
		descriptTextView.setTextColor(color);
	}

	@Override
	public void setData(BaseListAdapter<PaymentMethod> adapter, PaymentMethod paymentMethod)
	{
		if(selectedVoucher == null
				|| selectedVoucher.size() == 0) {
			
			titleTextView.setText("Gutschein einlösen");
			descriptTextView.setVisibility(View.GONE);
		} else {
			int summe = 0;
			
			for (Voucher voucher : selectedVoucher) {
				// For example, remaining values of 500 and 250 give 750, which
				// Utils.readablePriceString turns into display text.
				summe += voucher.getRemainingValue();
			}
			
			// The plural word is used only when there is more than one voucher.
			titleTextView.setText(String.format("%d %s gewählt", selectedVoucher.size(), (selectedVoucher.size() > 1) ? "Gutscheine" : "Gutschein"));
			descriptTextView.setText(String.format("Gesamtwert: %s", Utils.readablePriceString(summe)));
			descriptTextView.setVisibility(View.VISIBLE);
		}
	}

}
