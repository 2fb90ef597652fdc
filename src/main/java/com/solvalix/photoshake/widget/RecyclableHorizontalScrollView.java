package com.solvalix.photoshake.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal row of adapter items that scrolls by touch. Only the items in view are children;
 * the views of items scrolled out are handed back to the adapter as convertView.
 */
public class RecyclableHorizontalScrollView extends ViewGroup {

	private RecyclableHorizontalScrollViewAdapter mAdapter;
	// visible items by position
	private SparseArray<View> mActiveViews = new SparseArray<View>();
	private List<View> mRecycledViews = new ArrayList<View>();
	private int[] mItemLefts = new int[1];
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mLastX;
	private float mDownX;
	private boolean mDragging;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetItems();
		}

		@Override
		public void onInvalidated() {
			resetItems();
		}
	};

	public RecyclableHorizontalScrollView(Context context) {
		super(context);
		init(context);
	}

	public RecyclableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setHorizontalScrollBarEnabled(false);
	}

	public void setAdapter(RecyclableHorizontalScrollViewAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mRecycledViews.clear();
		removeAllViewsInLayout();
		mActiveViews.clear();
		super.scrollTo(0, 0);
		requestLayout();
	}

	public RecyclableHorizontalScrollViewAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Scrolls to the given page, one page being the view's width; page 0 is the start.
	 */
	public void scrollToPage(int page) {
		mScroller.forceFinished(true);
		scrollTo(page * getWidth(), 0);
	}

	private void resetItems() {
		for (int i = 0; i < mActiveViews.size(); i++) {
			mRecycledViews.add(mActiveViews.valueAt(i));
		}
		mActiveViews.clear();
		removeAllViewsInLayout();
		requestLayout();
		invalidate();
	}

	private int getContentWidth() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (mItemLefts.length < count + 1) {
			mItemLefts = new int[count + 1];
		}
		mItemLefts[0] = 0;
		for (int i = 0; i < count; i++) {
			mItemLefts[i + 1] = mItemLefts[i] + mAdapter.getItemWidth(i);
		}
		return mItemLefts[count];
	}

	private int getMaxScrollX() {
		return Math.max(0, getContentWidth() - getWidth());
	}

	@Override
	public void scrollTo(int x, int y) {
		int max = getMaxScrollX();
		super.scrollTo(Math.max(0, Math.min(x, max)), 0);
		fillItems();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				height = Math.max(height, getChildAt(i).getMeasuredHeight());
			}
		}
		setMeasuredDimension(width, height);
		for (int i = 0; i < mActiveViews.size(); i++) {
			measureItem(mActiveViews.keyAt(i), mActiveViews.valueAt(i));
		}
	}

	private void measureItem(int position, View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int heightSpec;
		if (lp != null && lp.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else if (lp != null && lp.height == LayoutParams.MATCH_PARENT && getMeasuredHeight() > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		} else if (getMeasuredHeight() > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(MeasureSpec.makeMeasureSpec(mAdapter.getItemWidth(position), MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getScrollX() > getMaxScrollX()) {
			super.scrollTo(getMaxScrollX(), 0);
		}
		fillItems();
	}

	/**
	 * Recycles the items that left the view and asks the adapter for the ones that came in.
	 */
	private void fillItems() {
		if (mAdapter == null || getWidth() == 0) {
			return;
		}
		int count = mAdapter.getCount();
		getContentWidth();
		int left = getScrollX();
		int right = left + getWidth();

		for (int i = mActiveViews.size() - 1; i >= 0; i--) {
			int position = mActiveViews.keyAt(i);
			if (position >= count || mItemLefts[position + 1] <= left || mItemLefts[position] >= right) {
				View child = mActiveViews.valueAt(i);
				mActiveViews.removeAt(i);
				removeViewInLayout(child);
				mRecycledViews.add(child);
			}
		}

		for (int position = 0; position < count; position++) {
			if (mItemLefts[position + 1] <= left || mItemLefts[position] >= right) {
				continue;
			}
			View child = mActiveViews.get(position);
			if (child == null) {
				View convertView = mRecycledViews.isEmpty() ? null : mRecycledViews.remove(mRecycledViews.size() - 1);
				child = mAdapter.getView(position, convertView, this);
				if (child == null) {
					continue;
				}
				if (child.getParent() != null) {
					((ViewGroup) child.getParent()).removeView(child);
				}
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = generateDefaultLayoutParams();
				}
				addViewInLayout(child, -1, lp, true);
				mActiveViews.put(position, child);
				measureItem(position, child);
			} else if (child.isLayoutRequested()) {
				measureItem(position, child);
			}
			int top = Math.max(0, (getHeight() - child.getMeasuredHeight()) / 2);
			child.layout(mItemLefts[position], top, mItemLefts[position] + child.getMeasuredWidth(),
					top + child.getMeasuredHeight());
		}
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDragging = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mScroller.forceFinished(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollTo(getScrollX() + (int) (mLastX - ev.getX()), 0);
			mLastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			mScroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScrollX(), 0, 0);
			invalidate();
			return true;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
