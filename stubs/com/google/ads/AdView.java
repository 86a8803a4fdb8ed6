/*
 * Stand-in for the ad SDK's banner view: the ad service is not rebuilt here. It holds the
 * banner's place in the layout and shows a plain grey strip instead of an ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdRequest request;

	public AdView(Context context, AttributeSet attrs) {
		// Unlike the SDK view, XML ad attributes go unread.
		super(context, attrs);
		setBackgroundColor(0xFFBDBDBD);
	}

	/** Keeps the request; no ad is fetched. */
	public void loadAd(AdRequest request) {
		this.request = request;
	}
}
