/*
 * Supplies the drawing for ZoomRotateEditView: the base class handles position, rotation and
 * touch, and calls drawElementInRect with the canvas already moved and turned. setContext loads
 * the handle picture; before it is called the base class draws a circle as the handle.
 */
package com.solvalix.photoshake.view.freemake;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import kankan.wheel.R;

/**
 * A ZoomRotateEditView that shows a picture.
 */
public class ZoomRotateEditImageView extends ZoomRotateEditView {
	protected Bitmap imageElement;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public ZoomRotateEditImageView(Bitmap image, RectF frame, float originX, float originY) {
		super(frame, originX, originY);
		imageElement = image;
	}

	/**
	 * Loads the handle picture from the app's resources.
	 */
	public void setContext(Context context) {
		// Sets the inherited rotateBitmap, which also sizes the handle's touch area through
		// handleRadius.
		rotateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rotate);
	}

	public void setImageElement(Bitmap image) {
		imageElement = image;
	}

	@Override
	public void drawElementInRect(Canvas canvas, RectF elementRect) {
		// A recycled bitmap is skipped, since drawing one throws.
		if (imageElement != null && !imageElement.isRecycled()) {
			// A null source rect draws the whole bitmap, scaled to fill elementRect even when the
			// aspects differ.
			canvas.drawBitmap(imageElement, null, elementRect, paint);
		}
	}
}
