/*
 * Draws a white box with a dark grey outline, centred in the view, in the shape of the given
 * width:height ratio.
 */
package com.solvalix.photoshakepro.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Icon of a width:height ratio: a box of that shape, its longer side filling the view.
 */
public class RatioImageViewICon extends ImageView {

	private int ratioWidth;
	private int ratioHeight;
	private Paint mPaint = new Paint();
	private RectF mRect = new RectF();

	public RatioImageViewICon(Context context, int width, int height) {
		super(context);
		mPaint.setAntiAlias(true);
		setAttr(width, height);
	}

	public void setAttr(int width, int height) {
		ratioWidth = width;
		ratioHeight = height;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		// The ratio's longer side takes the view's matching side and the other side is scaled in
		// float: in a 100 x 100 view, a 4:3 ratio gives 100 x 75, placed from y 12.5 to 87.5.
		if (ratioWidth >= ratioHeight) {
			h = w * ratioHeight / ratioWidth;
		} else {
			w = h * ratioWidth / ratioHeight;
		}
		mRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(mRect, mPaint);
		// The same rectangle is drawn twice, filled and then stroked, which gives the outline.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawRect(mRect, mPaint);
	}
}
