/*
 * Float geometry helpers: radians to degrees, and mapping a point between two rectangles.
 */
package com.solvalix.common.util;

import android.graphics.RectF;

public class FTMathUtil {

	// ラジアン → 度
	public static float PolarToAngle(double rad) {
		return (float) Math.toDegrees(rad);
	}

	// from 内の点を to 内の対応する点に変換する
	public static float[] coverPointInRectToRect(float x, float y, RectF from, RectF to) {
		// Linear per axis, e.g. x=15 in from 10..20 maps to 150 in to 100..200.
		return new float[] {
				to.left + (x - from.left) * to.width() / from.width(),
				to.top + (y - from.top) * to.height() / from.height() };
	}
}
