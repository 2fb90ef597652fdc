/*
 * Stand-in for the drag-and-drop example package com.blahti.example.drag, written from its callers
 * in this project: the layout that holds the draggable views and hands its touches to the
 * DragController.
 */
package com.blahti.example.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DragLayer extends MyAbsoluteLayout implements DragSource, DropTarget {
	protected DragController mDragController;

	public DragLayer(Context context) {
		super(context);
	}

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController controller) {
		mDragController = controller;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onInterceptTouchEvent(ev);
	}

	/**
	 * Touches that no child takes end here, so they never reach the views below.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragController != null) {
			mDragController.onTouchEvent(ev);
		}
		return true;
	}
}
