package com.solvalix.photoshake.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.solvalix.photoshake.view.freemake.ZoomRotateEditImageView;

/**
 * One photo of a free collage: placed at its frame, turned by angle (radians), moved, zoomed and
 * turned by touch inside an STapViewContainer.
 */
public class STapImageView extends ZoomRotateEditImageView {

	public STapImageView(Bitmap image, RectF frame, float angle) {
		super(image, frame, frame.left, frame.top);
		zoomFrameAngle = angle;
	}

	void setRotateButton(Bitmap button) {
		rotateBitmap = button;
	}

	/**
	 * Draws the photo as shown, without its selection frame, onto a canvas whose pixels are scale
	 * times the container's.
	 */
	public void createResultPic(float scale, Canvas canvas) {
		boolean wasSelected = selected;
		selected = false;
		canvas.save();
		canvas.scale(scale, scale);
		onDraw(canvas);
		canvas.restore();
		selected = wasSelected;
	}

	public void createIconResultPic(float scale, Canvas canvas) {
		createResultPic(scale, canvas);
	}
}
