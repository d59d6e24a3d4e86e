/*
 * Autocomplete text field whose suggestions are DeliveryArea objects, turning the entry the user
 * picks into the text placed in the field.
 */
package de.alrivel.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import de.alrivel.entity.DeliveryArea;

public class AddressAutoCompleteTextView extends AutoCompleteTextView {

	public AddressAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected CharSequence convertSelectionToString(Object inSelectedItem) {
		DeliveryArea deliveryArea = (DeliveryArea) inSelectedItem;
		// The display string is appended only when it differs from the zip code, so a pick shows
		// "12345" rather than "12345 - 12345".
		return (deliveryArea.getZipcode().equals(deliveryArea.getDisplayString())) ? deliveryArea.getZipcode() : deliveryArea.getZipcode() + " - "
				+ deliveryArea.getDisplayString();
	}
}
