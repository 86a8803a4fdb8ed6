/*
 * Differs from a plain EditText only in the constructor call that stops focus from raising the
 * soft keyboard; the numpad's key events still type into it.
 */
package com.pelvitix.android.percentcalc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Number field that never brings up the soft keyboard: the app's own numpad types into it. It
 * keeps focus, cursor, selection and the key events that the numpad dispatches.
 */
public class NoImeEditText extends EditText {

	public NoImeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShowSoftInputOnFocus(false);
	}
}
