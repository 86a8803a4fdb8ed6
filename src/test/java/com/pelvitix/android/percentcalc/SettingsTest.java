/*
 * Builds the main activity and the settings activity side by side and changes preferences through
 * the settings screen's own Preference objects. It then checks that the decimal format re-renders
 * the shown answer at once, the bottom-buttons switch swaps the button rows and the volume is
 * stored. It also checks that the default calculator and remember-tip settings act in a newly
 * built activity, and that the search key opens history only while quick history is on.
 */
package com.pelvitix.android.percentcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final PercentCalculator activity = Robolectric.buildActivity(PercentCalculator.class)
			.setup().get();
	private final CalcPreferences settings = Robolectric.buildActivity(CalcPreferences.class)
			.setup().get();

	@SuppressWarnings({"deprecation", "unchecked"})
	private <T> T preference(int key) {
		return (T) settings.findPreference(settings.getString(key));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsScreenChangesTakeEffectInTheMainScreen() {
		shadowOf(activity).clickMenuItem(R.id.menu_preferences);
		assertEquals(CalcPreferences.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		((TextView) activity.findViewById(R.id.first_value)).setText("200");
		((TextView) activity.findViewById(R.id.second_value)).setText("15");
		activity.findViewById(R.id.calculate_button).performClick();
		assertEquals("170.00", text(R.id.answer_value));

		ListPreference decimals = preference(R.string.pref_decimal_format_key);
		// Picks the second entry value of the decimal list; 170.00 turns into 170.0 without a new
		// Calculate press.
		decimals.setValue(decimals.getEntryValues()[1].toString());
		assertEquals("170.0", text(R.id.answer_value));

		((CheckBoxPreference) preference(R.string.pref_bottombutton_key)).setChecked(true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.bottombuttons).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.topbuttons).getVisibility());

		SeekBarPreference volume = preference(R.string.pref_volume_key);
		// setProgress persists the value under the volume key; 30 is only the fallback used if
		// nothing were stored.
		volume.setProgress(80);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals(80, pref.getInt(activity.getString(R.string.pref_volume_key), 30));

		((ListPreference) preference(R.string.pref_default_calculator_key)).setValue("3");
		// The value "3" selects Percent Of Calculator, which a freshly built activity shows on
		// start.
		PercentCalculator next = Robolectric.buildActivity(PercentCalculator.class).setup().get();
		assertEquals("Percent Of Calculator", next.getTitle().toString());
	}

	@Test
	public void rememberTipRestoresTheTipPercent() {
		shadowOf(activity).clickMenuItem(R.id.menu_tip);
		((TextView) activity.findViewById(R.id.edittext_second_tip)).setText("18");
		activity.findViewById(R.id.button_calculate_tip).performClick();
		// With remember-tip on by default, the 18 from the last tip Calculate press comes back in
		// a new activity; with it off, the field starts at 0.
		PercentCalculator next = Robolectric.buildActivity(PercentCalculator.class).setup().get();
		assertEquals("18", ((TextView) next.findViewById(R.id.edittext_second_tip)).getText().toString());

		((CheckBoxPreference) preference(R.string.pref_remember_tip_key)).setChecked(false);
		next = Robolectric.buildActivity(PercentCalculator.class).setup().get();
		assertEquals("0", ((TextView) next.findViewById(R.id.edittext_second_tip)).getText().toString());
	}

	@Test
	public void searchKeyOpensHistoryOnlyWhileQuickHistoryIsOn() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Dialog history = ShadowDialog.getLatestDialog();
		assertTrue(history.isShowing());
		assertNotNull(history.findViewById(R.id.history_list_listview));
		history.dismiss();
		// reset forgets the closed history dialog, so the later null shows that no new dialog
		// appeared.
		ShadowDialog.reset();

		((CheckBoxPreference) preference(R.string.pref_doubletap_history_key)).setChecked(false);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
