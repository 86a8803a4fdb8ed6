package com.pelvitix.android.percentcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstLaunchShowsDiscountCalculatorAndFirstTimeDialog() {
		PercentCalculator activity = Robolectric.buildActivity(PercentCalculator.class).setup().get();

		assertEquals("Discount Calculator", activity.getTitle().toString());
		assertEquals("Value", ((TextView) activity.findViewById(R.id.first_text)).getText().toString());
		assertEquals("Discount %", ((TextView) activity.findViewById(R.id.second_text)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.kb_layout).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(org.robolectric.Shadows.shadowOf(dialog).getMessage().toString()
				.contains("thank you for downloading Percent Calculator +"));
	}
}
