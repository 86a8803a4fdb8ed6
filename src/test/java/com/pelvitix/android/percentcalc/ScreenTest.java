/*
 * Checks the Remove Ads dialog: Yes starts a view intent for the paid app's store page, and Cancel
 * only closes it. Also checks that the ad banner hides while the main layout is shorter and shows
 * again once it regains its height.
 */
package com.pelvitix.android.percentcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	private final PercentCalculator activity = Robolectric.buildActivity(PercentCalculator.class)
			.setup().get();

	private AlertDialog askToRemoveAds() {
		shadowOf(activity).clickMenuItem(R.id.menu_getpaid);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void removeAdsYesOpensThePaidVersionsStorePageAndCancelCloses() {
		AlertDialog dialog = askToRemoveAds();
		assertEquals("Remove Ads", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs the click handling posted to the main looper before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Only the id query parameter is checked, not the URI's scheme or host.
		assertEquals("com.pelvitix.android.percentcalcpaid", intent.getData().getQueryParameter("id"));

		dialog = askToRemoveAds();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void adBannerHidesWhileTheLayoutIsShrunkByTheKeyboard() {
		View layout = activity.findViewById(R.id.main_relative_layout);
		View ad = activity.findViewById(R.id.adView);
		int width = layout.getWidth();
		int height = layout.getHeight();
		// Laying the layout out 200 px shorter changes its size as a keyboard would; the banner is
		// expected to hide at once, with no idle.
		layout.layout(0, 0, width, height - 200);
		assertEquals(View.GONE, ad.getVisibility());
		layout.layout(0, 0, width, height);
		assertEquals(View.VISIBLE, ad.getVisibility());
	}
}
