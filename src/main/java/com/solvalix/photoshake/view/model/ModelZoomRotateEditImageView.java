/*
 * Draws one photo of a template collage clipped to its slot outline and rotated by the frame
 * angle, and supports dragging a translucent copy of it. setPhoto supplies the clip path that
 * every draw pass uses. The drag methods keep an offset from the touch-down point, and onDraw
 * applies it to the copy. setImageElement, resetMoveTo and applyMoveTo form a preview cycle: the
 * first replacement remembers the image in place, resetMoveTo puts it back, and applyMoveTo keeps
 * the new one.
 */
package com.solvalix.photoshake.view.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.solvalix.common.util.FTMathUtil;
import com.solvalix.photoshake.data.PhotoFM;
import com.solvalix.photoshake.view.freemake.ZoomRotateEditImageView;

public class ModelZoomRotateEditImageView extends ZoomRotateEditImageView {

	protected PhotoFM photo;
	protected boolean isMoveInto;

	/**
	 * Alpha 175 of 255 makes the dragged copy partly see-through.
	 */
	protected Paint alphaPaint = new Paint();
	protected boolean isDrag;
	protected Paint moveIntoPaint;
	protected Path path;

	public PhotoFM getPhoto() {
		return photo;
	}

	public void setPhoto(PhotoFM photo) {
		// onDraw clips to this path on every pass, so setPhoto has to be called before the view is
		// first drawn.
		this.photo = photo;
		path = photo.getPath();
	}

	public boolean isDrag() {
		return isDrag;
	}

	public void setDrag(boolean isDrag) {
		this.isDrag = isDrag;
	}

	public boolean isMoveInto() {
		return isMoveInto;
	}

	public void setMoveInto(boolean isMoveInto) {
		this.isMoveInto = isMoveInto;
	}

	public ModelZoomRotateEditImageView(Bitmap image, RectF frame,
			float originx, float originy) {
		super(image, frame, originx, originy);
		alphaPaint.setAlpha(175);
		moveIntoPaint = new Paint();
		moveIntoPaint.setStyle(Paint.Style.STROKE);
		moveIntoPaint.setColor(Color.RED);
		// Stroke width works out to about 5 pixels.
		moveIntoPaint.setStrokeWidth(3 * 1.6666666666f);
	}

	// ================= Draw =====================

	@Override
	public void onDraw(Canvas canvas) {
		if (!needRemove) {
			float angle = FTMathUtil.PolarToAngle(zoomFrameAngle);
			canvas.save();
			canvas.clipPath(path);
			canvas.translate(mOriginX, mOriginY);
			canvas.rotate(angle, center.x, center.y);
			// While dragging, the in-place image is left out and only the moved copy drawn below
			// is shown.
			if (!isDrag) {
				drawElementInRect(canvas, elementFrame);
			}
			canvas.rotate(-angle, center.x, center.y);
			canvas.translate(-mOriginX, -mOriginY);
			canvas.restore();

			// The canvas was restored, so the selection frame is drawn without the slot clip and
			// is not cut off by the outline.
			canvas.translate(mOriginX, mOriginY);
			canvas.rotate(angle, center.x, center.y);
			if (selected)
				frameView.onDraw(canvas);
			canvas.rotate(-angle, center.x, center.y);
			canvas.translate(-mOriginX, -mOriginY);

			if (isDrag) {
				canvas.save();
				// Translating before clipping moves the clip along with the copy; a drag from
				// (100,50) to (130,40) shifts both by (30,-10).
				canvas.translate(moveX, moveY);
				canvas.clipPath(path);
				RectF rect = new RectF(elementFrame);
				rect.left += moveX;
				rect.right += moveX;
				rect.top += moveY;
				rect.bottom += moveY;
				drawElementInRect(canvas, rect);
				canvas.restore();
			}

			if (isMoveInto) {
				canvas.drawPath(path, moveIntoPaint);
			}
		}

	}

	@Override
	public void drawElementInRect(Canvas canvas, RectF elementRect) {
		Paint paint = null;
		// The translucent paint is used only while a drag is in progress.
		if (isDrag) {
			paint = alphaPaint;
		}
		canvas.drawBitmap(imageElement, null, elementFrame, paint);
	}

	protected float beginX;
	protected float beginY;
	protected float moveX;
	protected float moveY;

	public void dragTouchBegan(float[] touch) {
		beginX = touch[0];
		beginY = touch[1];
	}

	public void dragTouchEnded(float[] touch) {
		// Zeroing the offset means later draws show no shift until the next drag.
		beginX = 0;
		beginY = 0;
		moveX = 0;
		moveY = 0;
	}

	public void dragTouchMoved(float[] touch) {
		moveX = touch[0] - beginX;
		moveY = touch[1] - beginY;
	}

	public Path getPath() {
		return path;
	}

	protected Bitmap orginalImageElement;

	@Override
	public void setImageElement(Bitmap image) {
		// Only the first replacement since the last applyMoveTo is recorded, so repeated previews
		// still restore the image from before all of them.
		if (orginalImageElement == null)
			orginalImageElement = imageElement;
		super.setImageElement(image);
	}

	public void resetMoveTo() {
		if (orginalImageElement != null) {
			// The remembered image stays set, so a later reset returns to the same one.
			imageElement = orginalImageElement;
		}
	}

	public void applyMoveTo() {
		orginalImageElement = null;
	}
}
