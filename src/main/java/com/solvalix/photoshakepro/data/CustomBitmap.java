package com.solvalix.photoshakepro.data;

import android.graphics.Bitmap;

/**
 * The picture of one frame cell: the decoded bitmap, the file it came from, its EXIF orientation
 * and the cell matrix saved with it (null or all zero when none was saved).
 */
public class CustomBitmap {

	private Bitmap bitmap;
	private String filePath;
	private float[] matrixValues;
	private int mOritation;

	public CustomBitmap(Bitmap bitmap, int sampleSize, int index, String filePath, float[] matrixValues) {
		this.bitmap = bitmap;
		this.filePath = filePath;
		this.matrixValues = matrixValues;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Returns the stored array itself, so callers share it and see each other's changes.
	 */
	public float[] getMatrixValues() {
		return matrixValues;
	}

	public int getmOritation() {
		return mOritation;
	}

	/**
	 * Orientation stays 0 until this is called; the constructor keeps neither sampleSize nor
	 * index.
	 */
	public void setmOritation(int oritation) {
		mOritation = oritation;
	}

	/**
	 * Skips a null or recycled bitmap, so calling it again is harmless. After it, getBitmap
	 * returns null.
	 */
	public void dispose() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
	}
}
