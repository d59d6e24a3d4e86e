package de.alrivel.android.utils;

import android.view.View;

/**
 * In-app keyboard for the zip code search field. Activities that have one show it for the field
 * instead of the system keyboard and close it on back; nothing in the app creates one yet, so
 * they fall back to the system keyboard.
 */
public class CustomKeyboard {

	private boolean visible;

	public boolean isCustomKeyboardVisible() {
		return visible;
	}

	/**
	 * Opens the keyboard for the given field, which takes the focus.
	 */
	public void showCustomKeyboard(View v) {
		visible = true;
		if (v != null) {
			v.requestFocus();
		}
	}

	public void hideCustomKeyboard() {
		visible = false;
	}

}
