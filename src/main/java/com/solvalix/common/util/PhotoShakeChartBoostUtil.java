package com.solvalix.common.util;

import android.content.Context;

public class PhotoShakeChartBoostUtil {

	// ChartBoost は stand-in (stubs/) なので出さない
	public static boolean canShowChartBoost(Context context) {
		// Always false, so callers never show ChartBoost.
		return false;
	}
}
