/*
 * Hit tests of a point against a polygon given as a vertex list and against an integer rect.
 */
package com.solvalix.common.util;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;

public class MathUtility {

	// ray casting
	public static boolean isPointInPolygon(float x, float y, List<PointF> polygon) {
		boolean inside = false;
		// j trails i by one, so the first edge joins the last vertex back to the first.
		for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			PointF a = polygon.get(i);
			PointF b = polygon.get(j);
			// An edge counts only if it straddles the line through y, which also keeps b.y - a.y
			// nonzero; each crossing right of x flips the parity.
			if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}

	public static boolean isPointInRect(float x, float y, Rect r) {
		// Left and top edges are inside, right and bottom edges outside.
		return x >= r.left && x < r.right && y >= r.top && y < r.bottom;
	}
}
