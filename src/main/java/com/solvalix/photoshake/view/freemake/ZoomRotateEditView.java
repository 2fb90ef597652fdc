/*
 * An element's state is its frame relative to a movable origin plus a rotation about the frame's
 * centre. touchBegan picks a mode from where the touch lands; touchMoved then shifts the origin or
 * resizes the frame and changes the angle; touchEnded applies the last point and resets the mode.
 * Hit tests undo the rotation with toLocal, and onDraw applies the same translate and rotate, so
 * taps match what is drawn. zoomTimes divides handle and stroke sizes so they keep their size on
 * screen.
 */
package com.solvalix.photoshake.view.freemake;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;


/**
 * One element on a canvas that the user moves, zooms and rotates by touch. elementFrame and center
 * are relative to the origin (mOriginX, mOriginY); zoomFrameAngle is in radians. Dragging inside
 * the element moves it; dragging the handle at its lower right corner turns and scales it about its
 * centre.
 */
public abstract class ZoomRotateEditView {
	/**
	 * The mode is fixed at touchBegan and holds until touchEnded.
	 */
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_MOVE = 1;
	private static final int TOUCH_ZOOM_ROTATE = 2;

	protected RectF elementFrame;
	protected PointF center;
	protected float zoomFrameAngle = 0;
	protected float mOriginX, mOriginY;
	protected boolean selected = false;
	protected boolean needRemove = false;
	protected float zoomTimes = 1.0f;
	protected Bitmap rotateBitmap;
	protected FrameView frameView = new FrameView();
	/**
	 * When positive, the smallest width allowed while resizing is an eighth of this; at zero it is
	 * 20.
	 */
	float startFrameWidth = 0;
	private int touchMode = TOUCH_NONE;
	private float lastX, lastY;

	public ZoomRotateEditView(RectF frame, float originX, float originY) {
		mOriginX = originX;
		mOriginY = originY;
		// Copies the caller's rect, then makes it relative to the origin: frame (110,120,210,220)
		// with origin (100,100) becomes (10,20,110,120) with center (60,70).
		elementFrame = new RectF(frame);
		elementFrame.offset(-originX, -originY);
		center = new PointF(elementFrame.centerX(), elementFrame.centerY());
	}

	public abstract void drawElementInRect(Canvas canvas, RectF elementRect);

	/**
	 * times is how much the canvas is shown enlarged; the handle keeps its size on screen.
	 */
	public void setZoomTimes(float originX, float originY, float times) {
		zoomTimes = times;
	}

	public void setZoomFrameAngle(float angle) {
		zoomFrameAngle = angle;
	}

	public void setBeenSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * The touch point turned back into the element's unrotated frame.
	 */
	private float[] toLocal(float[] touch) {
		// Rotates by the negative angle about the centre, undoing the rotation onDraw applies.
		double a = -zoomFrameAngle;
		float x = touch[0] - mOriginX - center.x;
		float y = touch[1] - mOriginY - center.y;
		return new float[] { (float) (x * Math.cos(a) - y * Math.sin(a)) + center.x,
				(float) (x * Math.sin(a) + y * Math.cos(a)) + center.y };
	}

	private float handleRadius() {
		// Divided by zoomTimes so the touch area keeps its screen size: a 40 px handle at zoom 2
		// gives radius 10 in canvas units.
		return (rotateBitmap != null ? rotateBitmap.getWidth() / 2f : 20f) / zoomTimes;
	}

	private boolean isOnHandle(float[] touch) {
		float[] p = toLocal(touch);
		// The handle answers only while selected, around the unrotated frame's lower right corner.
		return selected && Math.hypot(p[0] - elementFrame.right, p[1] - elementFrame.bottom) <= handleRadius();
	}

	public boolean isSelected(float[] touch) {
		float[] p = toLocal(touch);
		return elementFrame.contains(p[0], p[1]);
	}

	public boolean isTouchIn(float[] touch) {
		return isSelected(touch) || isOnHandle(touch);
	}

	public void touchBegan(float[] touch) {
		// The handle is checked first, so it wins where it overlaps the frame's corner.
		touchMode = isOnHandle(touch) ? TOUCH_ZOOM_ROTATE : (isSelected(touch) ? TOUCH_MOVE : TOUCH_NONE);
		lastX = touch[0];
		lastY = touch[1];
	}

	public void touchMoved(float[] touch) {
		if (touchMode == TOUCH_MOVE) {
			// A move shifts only the origin, so the frame and centre keep their local values.
			mOriginX += touch[0] - lastX;
			mOriginY += touch[1] - lastY;
		} else if (touchMode == TOUCH_ZOOM_ROTATE) {
			// The centre in canvas coordinates, the point that both scaling and turning use.
			float cx = center.x + mOriginX, cy = center.y + mOriginY;
			double d0 = Math.hypot(lastX - cx, lastY - cy);
			double d1 = Math.hypot(touch[0] - cx, touch[1] - cy);
			// Scale is the ratio of distances from the centre: moving from 50 to 75 away gives
			// 1.5. A previous point exactly on the centre gives 1 and avoids dividing by zero.
			float scale = d0 > 0 ? (float) (d1 / d0) : 1;
			float minWidth = startFrameWidth > 0 ? startFrameWidth / 8 : 20;
			// A shrink below the minimum width is refused, but the turn below still applies.
			if (elementFrame.width() * scale >= minWidth) {
				float hw = elementFrame.width() * scale / 2, hh = elementFrame.height() * scale / 2;
				// Resized about the centre, which stays where it was.
				elementFrame.set(center.x - hw, center.y - hh, center.x + hw, center.y + hh);
			}
			// The turn is the change in direction from the centre; a jump of 2π where atan2 wraps
			// looks the same on screen.
			zoomFrameAngle += (float) (Math.atan2(touch[1] - cy, touch[0] - cx) - Math.atan2(lastY - cy, lastX - cx));
		}
		lastX = touch[0];
		lastY = touch[1];
	}

	public void touchEnded(float[] touch) {
		// The final point is applied before the mode is reset.
		touchMoved(touch);
		touchMode = TOUCH_NONE;
	}

	public void onDraw(Canvas canvas) {
		// An element flagged for removal draws nothing.
		if (needRemove) {
			return;
		}
		canvas.save();
		canvas.translate(mOriginX, mOriginY);
		// Turns about the centre in degrees, the same transform toLocal undoes.
		canvas.rotate((float) Math.toDegrees(zoomFrameAngle), center.x, center.y);
		drawElementInRect(canvas, elementFrame);
		if (selected) {
			frameView.onDraw(canvas);
		}
		canvas.restore();
	}

	/**
	 * The selection frame around the element and its turn-and-zoom handle.
	 */
	protected class FrameView {
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public void onDraw(Canvas canvas) {
			paint.setStyle(Paint.Style.STROKE);
			// Divided by zoomTimes so the line stays 2 px wide on screen.
			paint.setStrokeWidth(2 / zoomTimes);
			paint.setColor(Color.WHITE);
			canvas.drawRect(elementFrame, paint);
			if (rotateBitmap != null) {
				// The handle picture is centred on the frame's lower right corner, where
				// isOnHandle looks for it.
				canvas.drawBitmap(rotateBitmap, elementFrame.right - rotateBitmap.getWidth() / 2f,
						elementFrame.bottom - rotateBitmap.getHeight() / 2f, null);
			} else {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(elementFrame.right, elementFrame.bottom, handleRadius(), paint);
			}
		}
	}
}
