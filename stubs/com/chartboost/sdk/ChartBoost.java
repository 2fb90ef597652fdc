// Stand-in for the old ChartBoost interstitial-ad SDK (not on Maven Central): a singleton that shows nothing.
package com.chartboost.sdk;

import android.content.Context;

public class ChartBoost {
	private static ChartBoost shared;

	public static synchronized ChartBoost getSharedChartBoost(Context context) {
		if (shared == null) {
			shared = new ChartBoost();
		}
		return shared;
	}

	/**
	 * This shows nothing, while ChartBoost shows an interstitial ad.
	 */
	public void showInterstitial() {
	}
}
