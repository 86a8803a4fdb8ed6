/*
 * Checks the in-app numpad by dispatching touch events to its keys. Tapping a field opens the pad
 * without the soft keyboard, and keys preview, type, delete and clear. Next and previous move
 * focus and swap the next key's icon on the last field, and Back, or next on the last field,
 * closes the pad.
 */
package com.pelvitix.android.percentcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumpadTest {

	private final PercentCalculator activity = Robolectric.buildActivity(PercentCalculator.class)
			.setup().get();

	/** A finger's tap: down and up on the view, then time goes on past a double tap. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void press(int... keys) {
		for (int key : keys)
			tap(activity.findViewById(key));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int padVisibility() {
		return activity.findViewById(R.id.kb_layout).getVisibility();
	}

	/**
	 * Reads which drawable resource the next key's image was made from, telling its down-arrow
	 * from its return icon.
	 */
	private int nextIcon() {
		return shadowOf(((ImageButton) activity.findViewById(R.id.kb_next)).getDrawable())
				.getCreatedFromResId();
	}

	@Test
	public void numpadTypesIntoTheTappedFieldInsteadOfTheKeyboard() {
		tap(activity.findViewById(R.id.first_value));
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals(View.VISIBLE, padVisibility());
		assertEquals(R.drawable.sym_keyboard_down, nextIcon());

		// A key shows its preview while held.
		View seven = activity.findViewById(R.id.kb_number_7);
		long t = SystemClock.uptimeMillis();
		seven.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The preview is a popup shown on ACTION_DOWN and hidden after ACTION_UP once the looper
		// idles.
		PopupWindow preview = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(preview.isShowing());
		assertEquals("7", ((TextView) preview.getContentView()).getText().toString());
		seven.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(preview.isShowing());

		// With 7 already typed, 1, '.', 5 and 00 give 71.500, and backspace drops the last zero,
		// leaving 71.50.
		press(R.id.kb_number_1, R.id.kb_number_decimal, R.id.kb_number_5, R.id.kb_number_00,
				R.id.kb_backspace);
		assertEquals("71.50", text(R.id.first_value));

		press(R.id.kb_next);
		assertTrue(activity.findViewById(R.id.second_value).isFocused());
		// On the last field the next key shows the return icon; clear then 9 leaves 9, and
		// previous moves focus back to the first field.
		assertEquals(R.drawable.sym_keyboard_return, nextIcon());
		press(R.id.kb_clear, R.id.kb_number_9, R.id.kb_previous);
		assertEquals("9", text(R.id.second_value));
		assertTrue(activity.findViewById(R.id.first_value).isFocused());

		// Back closes the pad before it leaves the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, padVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void fieldsTakeOneSeparatorThePeopleFieldWholeNumbersAndNextClosesOnTheLast() {
		tap(activity.findViewById(R.id.first_value));
		press(R.id.kb_number_2, R.id.kb_number_decimal, R.id.kb_number_5, R.id.kb_number_decimal,
				R.id.kb_number_5);
		assertEquals("2.55", text(R.id.first_value));
		// A ',' typed after a '.' is a second separator too.
		((EditText) activity.findViewById(R.id.first_value)).append(",");
		// append goes through the field's filter too, so a ',' after a '.' is refused like a
		// second '.'.
		assertEquals("2.55", text(R.id.first_value));
		press(R.id.kb_clear);
		assertEquals("0", text(R.id.first_value));

		shadowOf(activity).clickMenuItem(R.id.menu_tip);
		tap(activity.findViewById(R.id.edittext_third_tip));
		assertEquals(R.drawable.sym_keyboard_return, nextIcon());
		press(R.id.kb_clear);
		// Clearing the people field gives 1, not 0; typing 3, '.', 5 then gives 35 because the
		// separator is refused there.
		assertEquals("1", text(R.id.edittext_third_tip));
		press(R.id.kb_number_3, R.id.kb_number_decimal, R.id.kb_number_5);
		assertEquals("35", text(R.id.edittext_third_tip));
		// The people field is the tip form's last field, so next closes the pad instead of moving
		// focus.
		press(R.id.kb_next);
		assertEquals(View.GONE, padVisibility());
	}
}
