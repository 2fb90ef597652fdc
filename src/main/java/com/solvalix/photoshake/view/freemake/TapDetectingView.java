package com.solvalix.photoshake.view.freemake;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows orginPicture fitted into the view at currentRect. Dragging pans it and a double tap zooms
 * it to twice the fitted size about the tap, or back.
 */
public class TapDetectingView extends View {
	protected Bitmap orginPicture;
	protected RectF currentRect = new RectF();
	private float zoom = 1;
	private GestureDetector detector;

	public TapDetectingView(Context context) {
		super(context);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector see the scroll and double tap that
				// follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Scroll distances are the last point minus the current one, hence the minus sign,
				// so the picture follows the finger.
				getCurrentRect().offset(-dx, -dy);
				invalidate();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles the zoom between 1 and 2.
				zoom = zoom > 1 ? 1 : 2;
				fit(e.getX(), e.getY());
				invalidate();
				return true;
			}
		});
	}

	/**
	 * Fits the picture's aspect into the view, centred, enlarged by zoom about (px, py).
	 */
	private void fit(float px, float py) {
		float w = getWidth(), h = getHeight();
		// Without a picture or a laid-out size, the whole view is used.
		if (orginPicture != null && w > 0 && h > 0) {
			// Example: a 400x300 view and an 800x400 picture give s = 0.5, a 400x200 rect, and a
			// top of 50.
			float s = Math.min(w / orginPicture.getWidth(), h / orginPicture.getHeight());
			w = orginPicture.getWidth() * s;
			h = orginPicture.getHeight() * s;
		}
		currentRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		// Scales the rect about (px, py), so the tapped point stays where it is.
		currentRect.set(px + (currentRect.left - px) * zoom, py + (currentRect.top - py) * zoom,
				px + (currentRect.right - px) * zoom, py + (currentRect.bottom - py) * zoom);
	}

	public RectF getCurrentRect() {
		// Empty means not fitted yet, as after reset. With zoom 1, fitting about (0, 0) just
		// centres the picture.
		if (currentRect.isEmpty()) {
			fit(0, 0);
		}
		return currentRect;
	}

	public Bitmap saveCurrentImage() {
		return orginPicture;
	}

	public void reset() {
		zoom = 1;
		currentRect.setEmpty();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
