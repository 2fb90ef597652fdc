/*
 * Stand-in for the drag-and-drop example package com.blahti.example.drag, written from its callers
 * in this project. A drag starts from startDrag (only while dragging is allowed), the dragged view
 * follows the finger, and the listener gets the moves and the drop in screen coordinates.
 */
package com.blahti.example.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DragController {
	public static final int DRAG_ACTION_MOVE = 0;

	public interface DragListener {
		void onDragStart(DragSource source, Object info, int dragAction);

		void onDragMove(View v, float x, float y);

		void onDragEnd(View v, float x, float y);
	}

	private DragListener mListener;
	private List<DropTarget> mDropTargets = new ArrayList<DropTarget>();
	private boolean mDragable = false;
	private View mDragView;
	private float mDownX, mDownY;

	public DragController(Context context) {
	}

	public void setDragListener(DragListener l) {
		mListener = l;
	}

	public void addDropTarget(DropTarget target) {
		// Targets are only kept here and never called, while the library's controller finds the
		// target under the drop and hands it the drop.
		mDropTargets.add(target);
	}

	public void setDragable(boolean dragable) {
		mDragable = dragable;
	}

	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		if (!mDragable) {
			return;
		}
		mDragView = v;
		if (mListener != null) {
			mListener.onDragStart(source, dragInfo, dragAction);
		}
	}

	/**
	 * Takes the touch stream away from the child once a drag has started.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDragView = null;
			mDownX = ev.getRawX();
			mDownY = ev.getRawY();
			return false;
		}
		return onTouchEvent(ev);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return false;
		}
		View v = mDragView;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			v.setTranslationX(ev.getRawX() - mDownX);
			v.setTranslationY(ev.getRawY() - mDownY);
			if (mListener != null) {
				mListener.onDragMove(v, ev.getRawX(), ev.getRawY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			v.setTranslationX(0);
			v.setTranslationY(0);
			mDragView = null;
			if (mListener != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				mListener.onDragEnd(v, ev.getRawX(), ev.getRawY());
			}
			break;
		}
		return true;
	}
}
