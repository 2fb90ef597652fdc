// Stand-in for droid-fu's DisplaySupport (library not on Maven Central): the app's own
// com.raldefen.android.common.support.DisplaySupport does the work.
package com.github.droidfu.support;

import android.content.Context;

public class DisplaySupport {

	public static int dipToPx(Context context, int dip) {
		return com.raldefen.android.common.support.DisplaySupport.dipToPx(context, dip);
	}
}
