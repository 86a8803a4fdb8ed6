/*
 * Filters what is typed or pasted into a number field. The constructor flags set both the accepted
 * characters and the input type offered to the keyboard. The platform filter drops any other
 * character first, and this filter then keeps one decimal separator per field and one sign, only
 * at index 0.
 */
package com.pelvitix.android.percentcalc;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Key listener of the number fields: digits, with sign a leading '-' or '+', and with decimal
 * one decimal separator, '.' or ',' whatever the locale.
 */
public class MyKeyListener extends NumberKeyListener {

	private final boolean sign;
	private final boolean decimal;
	private final char[] accepted;

	public MyKeyListener(boolean sign, boolean decimal) {
		this.sign = sign;
		this.decimal = decimal;
		accepted = ("0123456789" + (sign ? "-+" : "") + (decimal ? ".," : "")).toCharArray();
	}

	@Override
	protected char[] getAcceptedChars() {
		return accepted;
	}

	@Override
	public int getInputType() {
		int type = InputType.TYPE_CLASS_NUMBER;
		if (sign)
			type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		if (decimal)
			type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		return type;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// Null means the base filter kept the whole range; otherwise its result replaces source,
		// so the checks below run on text already cleared of foreign characters.
		CharSequence out = super.filter(source, start, end, dest, dstart, dend);
		if (out != null) {
			source = out;
			start = 0;
			end = out.length();
		}
		// A separator already kept outside the replaced range refuses another one.
		boolean hasSeparator = false;
		for (int i = 0; i < dest.length(); i++) {
			if ((i < dstart || i >= dend) && isSeparator(dest.charAt(i)))
				hasSeparator = true;
		}
		StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (isSeparator(c)) {
				if (hasSeparator)
					continue;
				hasSeparator = true;
			} else if ((c == '-' || c == '+') && (dstart + kept.length() > 0 || dend < dest.length()
					&& (dest.charAt(dend) == '-' || dest.charAt(dend) == '+'))) {
				// A sign stands only first, and only once.
				continue;
			}
			kept.append(c);
		}
		// If this filter dropped nothing, out is returned, which is null when the base filter
		// dropped nothing too. For example, ',' typed into '2.55' keeps nothing, so the empty
		// builder replaces it.
		if (kept.length() == end - start)
			return out;
		return kept;
	}

	private static boolean isSeparator(char c) {
		return c == '.' || c == ',';
	}
}
