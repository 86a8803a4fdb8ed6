/*
 * Checks the history dialog that the menu opens. Entries come only from Calculate presses, newest
 * first, each prefixed with its calculator's name, and only the last twenty are kept. The dialog's
 * Clear empties the list and shows the empty view. Turning the save-history preference off deletes
 * historylist.txt and stops recording.
 */
package com.pelvitix.android.percentcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private final PercentCalculator activity = Robolectric.buildActivity(PercentCalculator.class)
			.setup().get();

	private void calculate(String first, String second) {
		((TextView) activity.findViewById(R.id.first_value)).setText(first);
		((TextView) activity.findViewById(R.id.second_value)).setText(second);
		activity.findViewById(R.id.calculate_button).performClick();
	}

	private Dialog openHistory() {
		// clickMenuItem goes through the activity's menu handling; getLatestDialog then returns
		// the dialog it showed.
		shadowOf(activity).clickMenuItem(R.id.menu_history);
		return ShadowDialog.getLatestDialog();
	}

	private static ListView list(Dialog dialog) {
		return (ListView) dialog.findViewById(R.id.history_list_listview);
	}

	@Test
	public void calculatePressesAreListedNewestFirstUntilCleared() {
		calculate("200", "15");
		// The first press ran on the default Discount calculator; switching to Percentage shows
		// that each entry is labelled with the calculator that made it.
		shadowOf(activity).clickMenuItem(R.id.menu_percentage);
		calculate("200", "10");
		// A recalculation that no Calculate press started writes nothing.
		activity.findViewById(R.id.clear_button).performClick();

		Dialog dialog = openHistory();
		assertTrue(dialog.isShowing());
		ListView list = list(dialog);
		assertEquals(2, list.getCount());
		// Newest first: the 10% Percentage entry is at index 0 and the earlier Discount one at
		// index 1.
		assertEquals("Percentage : 10% of 200 is 20.00.", list.getItemAtPosition(0).toString());
		assertEquals("Discount : 200 after 15% discount is 170.00.",
				list.getItemAtPosition(1).toString());

		dialog.findViewById(R.id.history_clearbutton).performClick();
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.history_list_empty).getVisibility());
		dialog.findViewById(R.id.history_closebutton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(0, list(openHistory()).getCount());
	}

	@Test
	public void historyKeepsTheLastTwentyAndSaveHistoryOffDeletesIt() {
		// Twenty-two presses use first values 1 to 22; only 3 to 22 remain, with 22 at the top and
		// 3 at index 19.
		for (int i = 1; i <= 22; i++)
			calculate(Integer.toString(i), "10");
		ListView list = list(openHistory());
		assertEquals(20, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().startsWith("Discount : 22 after"));
		assertTrue(list.getItemAtPosition(19).toString().startsWith("Discount : 3 after"));

		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.pref_save_history_key), false).commit();
		// The file is gone as soon as the preference commits, before any further calculation.
		assertFalse(activity.getFileStreamPath("historylist.txt").exists());
		calculate("5", "10");
		assertEquals(0, list(openHistory()).getCount());
	}
}
