package de.alrivel.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.actionbarsherlock.internal.widget.IcsSpinner;

/**
 * IcsSpinner that can take focus in touch mode, so forms can move the focus to it (for example
 * to point at a missing choice) and take it away again after a choice.
 */
public class FocusableIcsSpinner extends IcsSpinner {

	public FocusableIcsSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Callers tint the background, so it must exist. The 2-argument constructor styles the
		// spinner through the ABS attr actionDropDownStyle, which only Sherlock themes define.
		if (getBackground() == null) {
			setBackgroundResource(android.R.drawable.btn_dropdown);
		}
	}

}
