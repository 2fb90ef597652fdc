/*
 * Width and height as public ints; TPImageSize holds the same pair but starts at zero.
 */
package com.solvalix.common.struct;

// 幅・高さ
public class TPSize {
	public int width;
	public int height;

	public TPSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static class TPImageSize {
		public int width;
		public int height;
	}
}
