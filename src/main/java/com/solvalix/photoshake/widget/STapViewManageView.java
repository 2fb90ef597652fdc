package com.solvalix.photoshake.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.blahti.example.drag.DragLayer;
import com.blahti.example.drag.MyAbsoluteLayout;
import com.solvalix.photoshake.data.PhotoFM;

import java.util.List;

/**
 * The grid collage: a background frame drawn over the whole view and one STapView per photo as
 * its only children, in photo order. In TYPE_MOVE each slot pans its photo; in TYPE_EDIT a slot is
 * dragged onto another to swap them.
 */
public class STapViewManageView extends DragLayer {
	public static final int TYPE_MOVE = 0;
	public static final int TYPE_EDIT = 1;
	public int type = TYPE_MOVE;
	/**
	 * The slots' bitmaps when editing began, for cancel.
	 */
	public List<Bitmap> bitmapList;
	private Bitmap backgroundFrame;
	private String assetPath;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public STapViewManageView(Context context) {
		super(context);
		// A ViewGroup skips onDraw unless this flag is cleared, so without it the background frame
		// would never be drawn.
		setWillNotDraw(false);
	}

	public void setBackgroundFrame(Bitmap frame) {
		backgroundFrame = frame;
		invalidate();
	}

	public Bitmap getBackgroundFrame() {
		return backgroundFrame;
	}

	public void setAssetPath(String path) {
		assetPath = path;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing a recycled bitmap throws, so a frame recycled elsewhere is skipped and the
		// background is left empty.
		if (backgroundFrame != null && !backgroundFrame.isRecycled()) {
			// A null source rect takes the whole bitmap, stretched to fill the view whatever its
			// aspect.
			canvas.drawBitmap(backgroundFrame, null, new Rect(0, 0, getWidth(), getHeight()), paint);
		}
	}

	public void addStapView(STapView view, Rect rect) {
		addView(view, new MyAbsoluteLayout.LayoutParams(rect.width(), rect.height(), rect.left, rect.top));
		// In TYPE_MOVE each slot is its own touch listener, so it pans its own photo.
		view.setOnTouchListener(view);
	}

	public void clearAllElements() {
		removeAllViews();
	}

	public int getChildNum() {
		return getChildCount();
	}

	public int getListCount() {
		return getChildCount();
	}

	public STapView getChild(int index) {
		// Every child must be an STapView, or this cast throws.
		return (STapView) getChildAt(index);
	}

	public STapView getElement(int index) {
		return getChild(index);
	}

	public void changeBg(int index, boolean highlighted) {
		getChild(index).setHighlighted(highlighted);
	}

	/**
	 * Swaps the photos of two slots, on screen and in photos.
	 */
	public void swap(int index, int dragIndex, List<PhotoFM> photos) {
		// Both indices must be valid for the children and for photos. Matrices are reset because
		// each pan offset belonged to the other photo. Only the photo and file path change places
		// in photos; the other fields stay with their slot.
		STapView a = getChild(index);
		STapView b = getChild(dragIndex);
		Bitmap bmp = a.getOriBitmap();
		a.setOriBitmap(b.getOriBitmap());
		b.setOriBitmap(bmp);
		a.viewResetMatrix();
		b.viewResetMatrix();
		a.invalidate();
		b.invalidate();
		PhotoFM pa = photos.get(index);
		PhotoFM pb = photos.get(dragIndex);
		bmp = pa.getPhoto();
		pa.setPhoto(pb.getPhoto());
		pb.setPhoto(bmp);
		String path = pa.getFilePath();
		pa.setFilePath(pb.getFilePath());
		pb.setFilePath(path);
	}

	/**
	 * Every slot starts a drag through listener (the editor) on touch.
	 */
	public void setEditListener(View.OnTouchListener listener) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnTouchListener(listener);
		}
	}

	public void setMoveListener() {
		for (int i = 0; i < getChildCount(); i++) {
			// Restores each slot as its own listener, undoing setEditListener.
			getChildAt(i).setOnTouchListener(getChild(i));
		}
	}
}
