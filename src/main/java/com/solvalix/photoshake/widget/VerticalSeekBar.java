/*
 * Turns the horizontal MySeekBar upright: sizes and measure specs are swapped before they reach
 * the superclass, and the canvas is rotated before it draws. Touches are handled here, and each
 * down, move, up or cancel maps the vertical position to a clamped progress that goes to this
 * class's own listener interface.
 */
package com.solvalix.photoshake.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A seek bar standing upright: progress runs from the bottom (0) to the top (max). A drag keeps
 * the progress between minScale and maxScale of the maximum before it tells its listener.
 */
public class VerticalSeekBar extends MySeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass lays out a horizontal bar, so it gets the height as its width.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 degree turn the horizontal drawing would lie above the view; shifting by
		// the height brings it back in, with its start at the bottom.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			trackTouch(event);
			setPressed(false);
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	private void trackTouch(MotionEvent event) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float y = Math.max(0, Math.min(height, event.getY() - getPaddingTop()));
		// The top of the track is max and the bottom is 0: with a 200 px track, max 100 and y 50,
		// progress is 100 - 25 = 75. Math.max(1, height) keeps a zero-height track from dividing
		// by zero.
		int progress = getMax() - (int) (getMax() * y / Math.max(1, height));
		int min = Math.round(getMinScale() * getMax());
		int max = Math.round(getMaxScale() * getMax());
		// With minScale 0.1 and maxScale 0.9 of max 100, a touch at the very top gives 100 and is
		// held to 90.
		progress = Math.max(min, Math.min(max, progress));
		setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		if (mListener != null) {
			mListener.onProgressChanged(this, progress, true);
		}
	}
}
