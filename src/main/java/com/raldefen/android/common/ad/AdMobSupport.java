package com.raldefen.android.common.ad;

import android.app.Activity;
import android.view.ViewGroup;

// Stand-in for the AdMob banner service: shows nothing.
public class AdMobSupport {

	/**
	 * Adds nothing to the container; callers may call it unconditionally.
	 */
	public static void addAdMobOnView(Activity activity, ViewGroup container) {
	}

	/**
	 * Nothing to release.
	 */
	public static void destroyAdMob() {
	}
}
