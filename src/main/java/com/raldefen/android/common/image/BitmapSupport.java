/*
 * Decodes an image file into a Bitmap scaled down by a sample factor.
 */
package com.raldefen.android.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapSupport {

	// inSampleSize で縮小して読み込む; 失敗 (メモリ不足を含む) は null
	public static Bitmap bitmapFromFile(File file, int inSampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 4 gives a quarter of the width and height, and values of 1 or less decode
		// at full size.
		opts.inSampleSize = inSampleSize;
		try {
			return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
		} catch (OutOfMemoryError e) {
			// Garbage collection is requested after the failed allocation, and null is then
			// returned.
			System.gc();
			return null;
		}
	}
}
