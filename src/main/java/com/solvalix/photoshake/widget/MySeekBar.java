package com.solvalix.photoshake.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar that carries the limits its listener keeps the progress in, as fractions
 * of the maximum; setMyThumb sets its thumb.
 */
public class MySeekBar extends SeekBar {

	private float minScale = 0;
	private float maxScale = 1;

	public MySeekBar(Context context) {
		super(context);
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMyThumb(Drawable thumb) {
		setThumb(thumb);
	}

	public float getMinScale() {
		return minScale;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}
}
