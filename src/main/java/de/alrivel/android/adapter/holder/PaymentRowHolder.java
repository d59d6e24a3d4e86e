/*
 * Shows one payment method as a row with an icon, a title and an optional second line, in the line
 * mode fixed at construction. initLayout inflates the row and keeps the inflater's context, which
 * setData later needs to resolve a string resource, so initLayout must run first. The radio image
 * is never set here; callers reach it through getCheckboxImageView.
 */
package de.alrivel.android.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.alrivel.R;
import de.alrivel.android.adapter.BaseListAdapter;
import de.alrivel.entity.PaymentMethod;
import de.alrivel.entity.Profile;

public class PaymentRowHolder implements ViewHolder<PaymentMethod> {

	private View					row;
	
	private Context					context;
	private ImageView				imageView;
	private TextView				titleTextView;
	private TextView				descriptionTextView;
	private ImageView				checkboxImageView;

	private PaymentRowLineMode		lineMode;
	
	public enum PaymentRowLineMode  {
		SINGLE,
		DOUBLE
	};
	
	public PaymentRowHolder(PaymentRowLineMode lineMode) {
		this.lineMode = lineMode;
	}

	@Override
	public View initLayout(LayoutInflater inflater) {
		
		row = inflater.inflate(R.layout.paymentmethod_row, null);
		// Stored because setData needs it for getString in DOUBLE mode.
		context = inflater.getContext();
		
		imageView = (ImageView) row.findViewById(R.id.payment_row_image);
		titleTextView = (TextView) row.findViewById(R.id.payment_row_title);
		descriptionTextView = (TextView) row.findViewById(R.id.payment_row_description);
		
		checkboxImageView = (ImageView) row.findViewById(R.id.payment_row_radiobutton);

		return row;
	}
	
	@Override
	public void setBackgroundColor(int color) {

		row.setBackgroundColor(color);
		titleTextView.setBackgroundColor(color);
		descriptionTextView.setBackgroundColor(color);
	}
	
	@Override
	public void setForegroundColor(int color) {
		
		titleTextView.setTextColor(color);
		descriptionTextView.setTextColor(color);
	}

	@Override
	public void setData(BaseListAdapter<PaymentMethod> adapter, PaymentMethod paymentMethod)
	{
		imageView.setImageResource(paymentMethod.getImageDrawable());
		
		String description = "";
		String title;
		
		// DOUBLE uses the label as the title and adds a second line only when the method needs an
		// account and no user is logged in. SINGLE uses the method's description as the title and
		// leaves description empty, so the second line is hidden.
		if(lineMode == PaymentRowLineMode.DOUBLE) {
					
			title = paymentMethod.getLabel();
			
			if(paymentMethod.getAccountRequired() && !Profile.isLoggedIn()) {
				
				description = context.getString(R.string.pizza_de_account_required);
			}
		}
		else {
			
			title = paymentMethod.getDescription();
		}

		titleTextView.setText(title);
		
		// An empty description, which every SINGLE row has, hides the view with GONE so it takes
		// no space.
		if(description != null && description.length() > 0) {
			
			descriptionTextView.setText(description);
			descriptionTextView.setVisibility(View.VISIBLE);
		}
		else {
			
			descriptionTextView.setVisibility(View.GONE);
		}
	}
	
	public ImageView getCheckboxImageView() {
		return checkboxImageView;
	}

}
