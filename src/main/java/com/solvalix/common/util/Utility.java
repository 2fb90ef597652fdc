/*
 * Requests garbage collection through both System and Runtime; each call is only a hint.
 */
package com.solvalix.common.util;

public class Utility {

	public static void gc() {
		System.gc();
		Runtime.getRuntime().gc();
	}
}
