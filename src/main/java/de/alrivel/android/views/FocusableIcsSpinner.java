package de.alrivel.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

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

	public FocusableIcsSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Takes the focus on the first touch, so the same tap also opens the list; a view that is
		// focusable in touch mode otherwise spends its first tap on taking the focus.
		if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled() && !isFocused()) {
			requestFocus();
		}
		return super.onTouchEvent(event);
	}

}
