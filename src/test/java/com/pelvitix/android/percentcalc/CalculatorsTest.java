/*
 * Drives the main activity under Robolectric through its options menu, fields and buttons, and
 * checks answers, explanations, labels, swiping, the Clear buttons and arithmetic edge cases. Each
 * test gets a fresh activity, and values go into the fields with setText before a button is
 * clicked.
 */
package com.pelvitix.android.percentcalc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {

	private final PercentCalculator activity = Robolectric.buildActivity(PercentCalculator.class)
			.setup().get();

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Picks the calculator from the menu, enters the values and presses Calculate. */
	private String calculate(int menuItem, String first, String second) {
		pick(menuItem);
		((TextView) activity.findViewById(R.id.first_value)).setText(first);
		((TextView) activity.findViewById(R.id.second_value)).setText(second);
		activity.findViewById(R.id.calculate_button).performClick();
		return text(R.id.answer_value);
	}

	/** Picks an entry of the options menu that the app inflated. */
	private void pick(int menuItem) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// A menu with other than 11 entries fails here, before findItem could hand null to the
		// handler.
		assertEquals(11, menu.size());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(menuItem));
	}

	private void tip(String bill, String percent, String people) {
		pick(R.id.menu_tip);
		((TextView) activity.findViewById(R.id.edittext_first_tip)).setText(bill);
		((TextView) activity.findViewById(R.id.edittext_second_tip)).setText(percent);
		((TextView) activity.findViewById(R.id.edittext_third_tip)).setText(people);
		activity.findViewById(R.id.button_calculate_tip).performClick();
	}

	/** A finger's fast swipe across the screen, on the first field's label. */
	private void swipe(float fromX, float toX) {
		View screen = activity.findViewById(R.id.main_scroll_view);
		int[] screenAt = new int[2];
		int[] labelAt = new int[2];
		screen.getLocationInWindow(screenAt);
		activity.findViewById(R.id.first_text).getLocationInWindow(labelAt);
		// The label's top relative to the scroll view, plus 5 px, puts the touch on the label in
		// the scroll view's coordinates. For example, a scroll view at 100 and a label at 180 give
		// y = 85.
		float y = labelAt[1] - screenAt[1] + 5;
		long t = SystemClock.uptimeMillis();
		// Down, a move to the midpoint and up share start time t and end 40 ms later: one fast
		// horizontal drag at a fixed height.
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE,
				(fromX + toX) / 2, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
		// Idling two seconds of main-looper time lets work posted by the gesture run before the
		// title is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void eachCalculatorFromTheMenuGivesItsAnswerAndExplanation() {
		// Worked values: 15% of 200 is 30; 200 less 30 is 170; 200 plus 30 is 230; 25 of 200 is
		// 12.5%; 75 / (1 - 0.25) is 100; 110 / 1.1 is 100; (100 - 80) / 80 is +25%.
		assertEquals("30.00", calculate(R.id.menu_percentage, "200", "15"));
		assertEquals("Percentage Calculator", activity.getTitle().toString());
		assertEquals("15% of 200 is 30.00.", text(R.id.explanation_text));
		assertEquals("170.00", calculate(R.id.menu_discount, "200", "15"));
		assertEquals("200 after 15% discount is 170.00.", text(R.id.explanation_text));
		assertEquals("230.00", calculate(R.id.menu_percentage_increment, "200", "15"));
		assertEquals("Increase By %", text(R.id.second_text));
		assertEquals("12.50 %", calculate(R.id.menu_percent_of, "25", "200"));
		assertEquals("25 is 12.50% of 200.", text(R.id.explanation_text));
		assertEquals("100.00", calculate(R.id.menu_before_discount, "75", "25"));
		assertEquals("Discounted Value", text(R.id.first_text));
		assertEquals("100.00", calculate(R.id.menu_before_increment, "110", "10"));
		assertEquals("110 before 10% increment is 100.00.", text(R.id.explanation_text));
		assertEquals("+25.00 %", calculate(R.id.menu_percent_changed, "80", "100"));
		assertEquals("From 80 to 100 is a change of +25.00%.", text(R.id.explanation_text));

		// 18% of 50 is a tip of 9, which is 4.5 each for 2 people, and 59 in all, which is 29.5
		// each; tip answers show no fixed two decimals.
		tip("50", "18", "2");
		assertEquals("Tip Calculator", activity.getTitle().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_tip_calc).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.linear_perc_calc).getVisibility());
		assertEquals("4.5", text(R.id.textview_tip_each_answer));
		assertEquals("9", text(R.id.textview_tip_total_answer));
		assertEquals("29.5", text(R.id.textview_total_each_answer));
		assertEquals("59", text(R.id.textview_total_total_answer));
	}

	@Test
	public void swipingStepsThroughTheCalculatorsOnlyWhileSwitchedOn() {
		// From the default Discount, a right-to-left swipe moves on to Increase By Percentage. Two
		// left-to-right swipes reach Percentage Calculator, and a third leaves it there, so
		// stepping back stops at it.
		swipe(300, 20);
		assertEquals("Increase By Percentage", activity.getTitle().toString());
		swipe(20, 300);
		swipe(20, 300);
		assertEquals("Percentage Calculator", activity.getTitle().toString());
		swipe(20, 300);
		assertEquals("Percentage Calculator", activity.getTitle().toString());

		pick(R.id.menu_tip);
		swipe(300, 20);
		assertEquals("Tip Calculator", activity.getTitle().toString());

		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.pref_swipe_to_switch_key), false).commit();
		// commit() writes at once, and this swipe already sees the switch off in the running
		// activity.
		swipe(20, 300);
		assertEquals("Tip Calculator", activity.getTitle().toString());
	}

	@Test
	public void clearButtonsResetTheirFormAndCloseTheNumpad() {
		calculate(R.id.menu_discount, "200", "15");
		// Opens the numpad first, so the check below shows that Clear closes it; the one-second
		// idle lets the closing finish.
		NumpadTest.tap(activity.findViewById(R.id.first_value));
		activity.findViewById(R.id.clear_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0", text(R.id.first_value));
		assertEquals("0", text(R.id.second_value));
		assertEquals("0.00", text(R.id.answer_value));
		assertEquals(View.GONE, activity.findViewById(R.id.kb_layout).getVisibility());

		tip("50", "18", "2");
		// The tip Clear resets the bill to 0 and people to 1 but keeps the 18 percent.
		activity.findViewById(R.id.button_clear_tip).performClick();
		assertEquals("0", text(R.id.edittext_first_tip));
		assertEquals("18", text(R.id.edittext_second_tip));
		assertEquals("1", text(R.id.edittext_third_tip));
		assertEquals("0", text(R.id.textview_total_total_answer));

		// With the bottom buttons on, the bottom Clear clears the shown form.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.pref_bottombutton_key), true).commit();
		tip("50", "18", "2");
		activity.findViewById(R.id.clear_button2).performClick();
		assertEquals("0", text(R.id.edittext_first_tip));
		assertEquals("1", text(R.id.edittext_third_tip));
		// The same bottom Clear then clears the percent form, whichever form is on screen.
		calculate(R.id.menu_percentage, "200", "15");
		activity.findViewById(R.id.clear_button2).performClick();
		assertEquals("0.00", text(R.id.answer_value));
	}

	@Test
	public void calculationRules() {
		// Percent of: a zero whole, equal values (0 of 0 too).
		assertEquals("∞ %", calculate(R.id.menu_percent_of, "5", "0"));
		// 0 of 0 gives 100%, like 7 of 7, while 5 of 0 shows ∞.
		assertEquals("100.00 %", calculate(R.id.menu_percent_of, "0", "0"));
		assertEquals("100.00 %", calculate(R.id.menu_percent_of, "7", "7"));
		// Percent changed: from 0, and its three signs.
		assertEquals("+∞ %", calculate(R.id.menu_percent_changed, "0", "5"));
		// (80 - 100) / 100 is -20%. A zero change shows '+/- 0.00 %', yet its explanation says 0%
		// with no sign or decimals.
		assertEquals("-20.00 %", calculate(R.id.menu_percent_changed, "100", "80"));
		assertEquals("+/- 0.00 %", calculate(R.id.menu_percent_changed, "0", "0"));
		assertEquals("From 0 to 0 is a change of 0%.", text(R.id.explanation_text));
		// An empty field and a lone separator are read, and shown, as 0; ',' reads as '.'.
		assertEquals("0.00", calculate(R.id.menu_percentage, "", "."));
		assertEquals("0", text(R.id.first_value));
		assertEquals("0", text(R.id.second_value));
		// '1,5' reads as 1.5, and 100% of 1.5 is 1.50.
		assertEquals("1.50", calculate(R.id.menu_percentage, "1,5", "100"));
		// The tip's people count of 0 or empty is 1.
		tip("10", "10", "0");
		assertEquals("1", text(R.id.edittext_third_tip));
		assertEquals("1", text(R.id.textview_tip_each_answer));
		tip("10", "10", "");
		assertEquals("1", text(R.id.edittext_third_tip));
	}
}
