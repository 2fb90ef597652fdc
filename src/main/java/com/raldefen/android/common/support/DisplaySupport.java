/*
 * Converts density-independent pixels to screen pixels by the display density: 10 dip at density
 * 1.5 gives 15.
 */
package com.raldefen.android.common.support;

import android.content.Context;

public class DisplaySupport {

	public static int dipToPx(Context context, int dip) {
		return Math.round(dipToPxF(context, dip));
	}

	public static float dipToPxF(Context context, float dip) {
		return dip * context.getResources().getDisplayMetrics().density;
	}
}
