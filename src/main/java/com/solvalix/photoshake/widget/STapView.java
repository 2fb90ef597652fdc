package com.solvalix.photoshake.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One slot of a grid collage. It sits at clip (the bounding box of the slot outline, in the
 * parent's coordinates) and shows its photo cut to the outline; as its own touch listener it pans
 * the photo with one finger and zooms it with two.
 */
public class STapView extends View implements View.OnTouchListener {
	private Bitmap oriBitmap;
	private List<PointF> points;
	private Rect clip;
	private Path clipPath = new Path();
	private Matrix matrix = new Matrix();
	private PointF borderCenter;
	private boolean highlighted = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX, lastY, lastDist;

	public STapView(Context context, String picPath, Bitmap photo, int rotateRes, ViewGroup parent,
			PointF center, List<PointF> points, Rect clip) {
		super(context);
		this.oriBitmap = photo;
		this.points = points;
		this.clip = clip;
		this.borderCenter = center;
		for (int i = 0; i < points.size(); i++) {
			PointF p = points.get(i);
			if (i == 0) {
				clipPath.moveTo(p.x - clip.left, p.y - clip.top);
			} else {
				clipPath.lineTo(p.x - clip.left, p.y - clip.top);
			}
		}
		clipPath.close();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(6);
		borderPaint.setColor(Color.YELLOW);
		viewResetMatrix();
	}

	public List<PointF> getPoints() {
		return points;
	}

	public void setBorderCenter(PointF center) {
		borderCenter = center;
	}

	public Bitmap getOriBitmap() {
		return oriBitmap;
	}

	public void setOriBitmap(Bitmap bitmap) {
		oriBitmap = bitmap;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		invalidate();
	}

	/**
	 * Scales the photo to cover the slot, centred.
	 */
	public void viewResetMatrix() {
		matrix.reset();
		if (oriBitmap != null) {
			float s = Math.max((float) clip.width() / oriBitmap.getWidth(), (float) clip.height() / oriBitmap.getHeight());
			matrix.setScale(s, s);
			matrix.postTranslate((clip.width() - oriBitmap.getWidth() * s) / 2, (clip.height() - oriBitmap.getHeight() * s) / 2);
		}
	}

	private void drawPhoto(Canvas canvas) {
		if (oriBitmap != null && !oriBitmap.isRecycled()) {
			canvas.save();
			canvas.clipPath(clipPath);
			canvas.drawBitmap(oriBitmap, matrix, paint);
			canvas.restore();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawPhoto(canvas);
		if (highlighted) {
			canvas.drawPath(clipPath, borderPaint);
		}
	}

	/**
	 * Draws the slot as shown onto the export canvas, whose pixels are scale times the parent's.
	 */
	public void createResultPic(float scale, Canvas canvas) {
		canvas.save();
		canvas.scale(scale, scale);
		canvas.translate(clip.left, clip.top);
		drawPhoto(canvas);
		canvas.restore();
	}

	public void createIconResultPic(float scale, Canvas canvas) {
		createResultPic(scale, canvas);
	}

	private float spacing(MotionEvent ev) {
		float dx = ev.getX(0) - ev.getX(1);
		float dy = ev.getY(0) - ev.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastDist = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDist = spacing(ev);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			lastDist = 0;
			int rest = ev.getActionIndex() == 0 ? 1 : 0;
			lastX = ev.getX(rest);
			lastY = ev.getY(rest);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() > 1 && lastDist > 0) {
				float d = spacing(ev);
				matrix.postScale(d / lastDist, d / lastDist, (ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
				lastDist = d;
			} else {
				matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
			}
			invalidate();
			break;
		}
		lastX = ev.getX();
		lastY = ev.getY();
		return true;
	}
}
