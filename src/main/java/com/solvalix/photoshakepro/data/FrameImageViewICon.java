/*
 * Draws a white square centred in the view and, over it, one grey box per cell of the frame, with
 * each edge placed at its boundary's splitPercent of the square.
 */
package com.solvalix.photoshakepro.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import java.util.List;

/**
 * Thumbnail of a frame: its cells drawn as grey boxes on white, placed from the split lines.
 */
public class FrameImageViewICon extends ImageView {

	private FrameData frame;
	private Paint mPaint = new Paint();
	private RectF mRect = new RectF();

	public FrameImageViewICon(Context context, FrameData frame) {
		super(context);
		this.frame = frame;
		mPaint.setAntiAlias(true);
	}

	public void setFrame(FrameData frame) {
		this.frame = frame;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		// Each cell is inset by half this gap on every side, so neighbours stand a full gap apart:
		// in a 100 px square split at 0.5, the left cell ends at 47.5 and the right one starts at
		// 52.5.
		float gap = size / 20;
		mPaint.setColor(Color.WHITE);
		mRect.set(left, top, left + size, top + size);
		canvas.drawRect(mRect, mPaint);
		if (frame == null) {
			return;
		}
		mPaint.setColor(Color.GRAY);
		List<Boundaries> bounds = frame.getBoundarList();
		for (FrameRects rect : frame.getRectList()) {
			// The four ids must be valid positions in the boundary list; only splitPercent is read
			// here, never a line's direction.
			mRect.set(left + size * bounds.get(rect.leftId).splitPercent + gap / 2,
					top + size * bounds.get(rect.topId).splitPercent + gap / 2,
					left + size * bounds.get(rect.rightId).splitPercent - gap / 2,
					top + size * bounds.get(rect.bottomId).splitPercent - gap / 2);
			canvas.drawRect(mRect, mPaint);
		}
	}
}
