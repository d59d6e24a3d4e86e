package de.alrivel.android.utils;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps the typeface of a password field. The login and register screens copy the username
 * field's typeface onto their password fields; Android may switch a password field back to the
 * monospace face (which the hint then shows in) when its text changes. This watcher sets the kept
 * typeface again after every change.
 */
public class PasswordFontfaceWatcher implements TextWatcher {

	private final EditText field;
	private final Typeface typeface;

	private PasswordFontfaceWatcher(EditText field) {
		this.field = field;
		this.typeface = field.getTypeface();
	}

	/**
	 * Keeps the typeface that the field has now: call it after setting the wanted typeface.
	 */
	public static void register(EditText field) {
		field.addTextChangedListener(new PasswordFontfaceWatcher(field));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Setting the typeface changes no text, so this does not run again.
		if (field.getTypeface() != typeface) {
			field.setTypeface(typeface);
		}
	}
}
