/*
 * Reports keyboard changes by comparing heights in onSizeChanged. A set listener hears true when
 * the height shrinks and false when it grows, and nothing for width-only changes or the first
 * layout.
 */
package com.pelvitix.android.percentcalc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the main screen. The window resizes for the soft keyboard, so this layout tells its
 * listener when its height shrinks (the keyboard shows) and when it grows back.
 */
public class RelativeLayoutDetectKB extends RelativeLayout {

	public interface Listener {
		void onSoftKeyboardShown(boolean isShowing);
	}

	private Listener listener;

	public RelativeLayoutDetectKB(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only one listener is kept; a later call replaces it, and null stops the reports.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old height 0) is no keyboard change.
		if (listener != null && oldh != 0 && h != oldh)
			listener.onSoftKeyboardShown(h < oldh);
	}
}
