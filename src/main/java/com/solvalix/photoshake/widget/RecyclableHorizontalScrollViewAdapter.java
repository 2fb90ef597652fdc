package com.solvalix.photoshake.widget;

import android.widget.BaseAdapter;

/**
 * Adapter of a RecyclableHorizontalScrollView: a BaseAdapter that also gives each item's width,
 * so the row can place items without creating the views that are off screen.
 */
public abstract class RecyclableHorizontalScrollViewAdapter extends BaseAdapter {

	public abstract int getItemWidth(int position);
}
