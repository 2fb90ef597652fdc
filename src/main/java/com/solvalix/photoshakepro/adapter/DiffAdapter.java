package com.solvalix.photoshakepro.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Hands the frame picker's prepared pages to the view flow, one view per page.
 */
public class DiffAdapter extends BaseAdapter {

	private List<View> mPages;

	public DiffAdapter(Context context, List<View> pages) {
		mPages = pages;
	}

	public int getCount() {
		return mPages.size();
	}

	public Object getItem(int position) {
		return mPages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the prepared page itself and ignores convertView, so each page view is shown at one
	 * position only.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return mPages.get(position);
	}
}
