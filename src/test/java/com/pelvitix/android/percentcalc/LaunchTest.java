/*
 * Builds the activity from fresh or seeded preferences and checks what start-up shows. It expects
 * the Discount calculator with the numpad hidden, a visible ad banner and an ad request not marked
 * for testing. A welcome dialog appears on first launch, an update dialog when the saved version
 * code is lower, and none when it matches.
 */
package com.pelvitix.android.percentcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.ads.AdRequest;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstLaunchShowsDiscountCalculatorAndFirstTimeDialog() throws Exception {
		PercentCalculator activity = Robolectric.buildActivity(PercentCalculator.class).setup().get();

		assertEquals("Discount Calculator", activity.getTitle().toString());
		assertEquals("Value", ((TextView) activity.findViewById(R.id.first_text)).getText().toString());
		assertEquals("Discount %", ((TextView) activity.findViewById(R.id.second_text)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.kb_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		// The released app asks for real ads, not test ads.
		Field request = PercentCalculator.class.getDeclaredField("mRequest");
		Field testing = AdRequest.class.getDeclaredField("testing");
		request.setAccessible(true);
		testing.setAccessible(true);
		assertFalse(testing.getBoolean(request.get(activity)));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString()
				.contains("thank you for downloading Percent Calculator +"));
	}

	@Test
	public void aHigherVersionCodeShowsTheUpdateDialogAndTheSameCodeShowsNone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt("last_version_key", code - 1).commit();
		Robolectric.buildActivity(PercentCalculator.class).setup();
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()
				.contains("downloading the latest version"));

		// reset clears Robolectric's record of shown dialogs, so a null afterwards means the
		// second launch opened none.
		ShadowDialog.reset();
		Robolectric.buildActivity(PercentCalculator.class).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
