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
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldefen.android.common.support.DisplaySupport;
import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.struct.TPSize;
import com.solvalix.photoshakepro.activity.editor.PhotoShakeProEditorActivity;
import com.solvalix.photoshakepro.data.CustomBitmap;
import com.solvalix.photoshakepro.data.FrameImageView;

import java.util.List;

import kankan.wheel.R;

/**
 * One cell of a pro frame. It shows its picture through a matrix, clipped to the cell with the
 * frame's corner; in move type a finger pans it, two fingers zoom and turn it, the rotate button
 * turns it a quarter, and a tap selects the cell and opens the PhotoOprDialog.
 */
public class STapViewForPro extends RelativeLayout implements View.OnTouchListener {

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	public Rect borderRect;
	public float mFrameWidth;
	public float mFrameHeight;
	public Matrix matrix = new Matrix();
	public Bitmap oBitmap;
	public View rotateBtn;
	public View selectImg;

	private Context mContext;
	private FrameImageView parent;
	private boolean bSelected;
	private ImageView tipImg;
	private boolean bTipped;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Path mClipPath = new Path();
	private RectF mClipRect = new RectF();

	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private boolean bMoved;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist;
	private float oldAngle;
	private int touchSlop;

	public STapViewForPro(Context context, String picPath, int rotateResId, List<PointF> points, Rect viewRect,
			FrameImageView parent, boolean bInitLoad, boolean showFirstTip) {
		super(context);
		mContext = context;
		this.parent = parent;
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		borderRect = viewRect;
		mFrameWidth = viewRect.width();
		mFrameHeight = viewRect.height();

		GradientDrawable border = new GradientDrawable();
		border.setColor(Color.TRANSPARENT);
		border.setStroke(DisplaySupport.dipToPx(context, 3), Color.rgb(255, 160, 0));
		selectImg = new View(context);
		selectImg.setBackgroundDrawable(border);
		selectImg.setVisibility(View.GONE);
		addView(selectImg, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ImageView rotate = new ImageView(context);
		rotate.setImageResource(rotateResId);
		rotate.setVisibility(View.GONE);
		rotate.setEnabled(false);
		rotate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				matrix.postRotate(90, getWidth() / 2f, getHeight() / 2f);
				invalidate();
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplaySupport.dipToPx(context, 30),
				DisplaySupport.dipToPx(context, 30));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rotateBtn = rotate;
		addView(rotateBtn, lp);

		setOnTouchListener(this);

		// the frame adds its cells in order, so the cells already there give this one's index
		int index = parent.getChildCount();
		CustomBitmap cBitmap = index < parent.bitmapList.size() ? parent.getViewBitmap(index) : null;
		if (cBitmap != null && cBitmap.getBitmap() != null) {
			oBitmap = cBitmap.getBitmap();
			float[] values = cBitmap.getMatrixValues();
			if (bInitLoad && values != null && values[Matrix.MPERSP_2] != 0) {
				matrix.setValues(values);
			} else {
				fitPicture(cBitmap.getmOritation());
			}
		}
		if (showFirstTip) {
			addTipImage();
		}
	}

	private int getIndex() {
		return Integer.parseInt(getTag().toString()) % 20000;
	}

	/**
	 * Scales the picture to fill the cell, turned by its EXIF orientation, centred.
	 */
	private void fitPicture(int orientation) {
		matrix.reset();
		if (oBitmap == null) {
			return;
		}
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		float bw = degrees % 180 == 0 ? oBitmap.getWidth() : oBitmap.getHeight();
		float bh = degrees % 180 == 0 ? oBitmap.getHeight() : oBitmap.getWidth();
		float scale = Math.max(mFrameWidth / bw, mFrameHeight / bh);
		matrix.postRotate(degrees, oBitmap.getWidth() / 2f, oBitmap.getHeight() / 2f);
		matrix.postTranslate((bw - oBitmap.getWidth()) / 2f, (bh - oBitmap.getHeight()) / 2f);
		matrix.postScale(scale, scale);
		matrix.postTranslate((mFrameWidth - bw * scale) / 2f, (mFrameHeight - bh * scale) / 2f);
	}

	/**
	 * Keeps the picture centred when the cell changes size.
	 */
	public void moveControlView(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		mFrameWidth = borderRect.width();
		mFrameHeight = borderRect.height();
		invalidate();
	}

	/**
	 * Shows the frame's picture of the given place, fitted to this cell.
	 */
	public void setFileAndLoadPicture(int index) {
		CustomBitmap cBitmap = index < parent.bitmapList.size() ? parent.getViewBitmap(index) : null;
		oBitmap = cBitmap == null ? null : cBitmap.getBitmap();
		fitPicture(cBitmap == null ? 0 : cBitmap.getmOritation());
		invalidate();
	}

	/**
	 * Decodes the photo file at about 640 px, keeps it as this cell's picture in the frame and fits it.
	 */
	public void setFileAndLoadPicture(String path) {
		BaseImageService imageService = new BaseImageService(mContext);
		TPSize.TPImageSize size = imageService.getScaleSize(path, 640);
		if (size == null) {
			return;
		}
		Bitmap bitmap;
		try {
			bitmap = imageService.decodeImageFile(path, new TPSize(size.width, size.height));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (bitmap == null) {
			return;
		}
		int index = getIndex();
		CustomBitmap cBitmap = new CustomBitmap(bitmap, 1, index, path, null);
		try {
			String orientation = new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
			if (orientation != null)
				cBitmap.setmOritation(Integer.parseInt(orientation));
		} catch (Exception e) {
			e.printStackTrace();
		}
		parent.setViewBitmap(index, cBitmap);
		oBitmap = bitmap;
		fitPicture(cBitmap.getmOritation());
		invalidate();
		PhotoShakeProEditorActivity activity = (PhotoShakeProEditorActivity) mContext;
		// after the first tip the next empty cell shows one, once
		if (bTipped && !activity.bFirstTip) {
			activity.bFirstTiped();
			activity.nextTouchTip();
		}
	}

	public Bitmap getOriBitmap() {
		return oBitmap;
	}

	public void setSelecte(boolean selected) {
		bSelected = selected;
		invalidate();
	}

	public boolean getSelecte() {
		return bSelected;
	}

	/**
	 * Shows the tip that asks for a photo in this cell.
	 */
	public void addTipImage() {
		if (tipImg == null) {
			tipImg = new ImageView(mContext);
			tipImg.setImageResource(R.drawable.jm_xjt2);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(tipImg, lp);
		}
	}

	private void removeTipImage() {
		if (tipImg != null) {
			removeView(tipImg);
			tipImg = null;
			bTipped = true;
			((PhotoShakeProEditorActivity) mContext).bFirstTouched();
		}
	}

	private void setClip(Canvas canvas, float left, float top, float right, float bottom, float corner) {
		mClipRect.set(left, top, right, bottom);
		mClipPath.reset();
		mClipPath.addRoundRect(mClipRect, corner, corner, Path.Direction.CW);
		canvas.clipPath(mClipPath);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		setClip(canvas, 0, 0, getWidth(), getHeight(), parent.corner);
		if (oBitmap != null && !oBitmap.isRecycled()) {
			canvas.drawBitmap(oBitmap, matrix, mPaint);
		} else {
			canvas.drawColor(Color.LTGRAY);
		}
		if (bSelected && parent.type == FrameImageView.TYPE_EDIT) {
			canvas.drawColor(Color.argb(96, 255, 255, 255));
		}
		canvas.restore();
	}

	/**
	 * Draws the picture into an export canvas that is the frame scaled by scale.
	 */
	public void createResultPic(float scale, Canvas c) {
		if (oBitmap == null || oBitmap.isRecycled()) {
			return;
		}
		c.save();
		setClip(c, borderRect.left * scale, borderRect.top * scale, borderRect.right * scale,
				borderRect.bottom * scale, parent.corner * scale);
		Matrix m = new Matrix(matrix);
		m.postTranslate(borderRect.left, borderRect.top);
		m.postScale(scale, scale);
		c.drawBitmap(oBitmap, m, mPaint);
		c.restore();
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private float angle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (parent.type != FrameImageView.TYPE_MOVE) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			bMoved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				oldAngle = angle(event);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
				bMoved = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float dx = event.getX() - start.x;
				float dy = event.getY() - start.y;
				if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
					bMoved = true;
				}
				if (bMoved && oBitmap != null) {
					matrix.set(savedMatrix);
					matrix.postTranslate(dx, dy);
					invalidate();
				}
			} else if (mode == ZOOM && oBitmap != null && event.getPointerCount() > 1) {
				float scale = spacing(event) / oldDist;
				matrix.set(savedMatrix);
				matrix.postScale(scale, scale, mid.x, mid.y);
				matrix.postRotate(angle(event) - oldAngle, mid.x, mid.y);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
			if (mode == DRAG && !bMoved) {
				onTap();
			}
			mode = NONE;
			break;
		}
		return true;
	}

	/**
	 * Selects this cell (its rotate button shows when it holds a picture) and offers the photo actions.
	 */
	private void onTap() {
		removeTipImage();
		String id = getTag().toString();
		parent.importIndex = getIndex();
		if (oBitmap != null) {
			parent.setRotateBtnStatus(id);
		} else {
			parent.setRotateBtnStatusHidden(id);
		}
		parent.selectedId = id;
		new PhotoOprDialog(mContext, R.style.pro_dialog_photoedit, this, oBitmap != null).show();
	}
}
