/*
 * Shows a horizontal row of tappable counts from MIN_NUM to maxNum, with the chosen one
 * highlighted. Each cell's tag holds its Integer count. showSelected compares the tags with
 * selectedNum to colour the cells, and the click listener updates selectedNum and then reports it.
 * maxNum decides which callback method is called: a row sized for the splice maximum reports a
 * splice count, and any other row reports a template count.
 */
package com.raldefen.android.fotolrcs.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of number cells from 2 to maxNum with one selected; a tap selects another count and
 * reports it to the callback (the splice count when maxNum is the splice maximum).
 */
public class ConfigNumLayout extends LinearLayout {

	public static final int MIN_NUM = 2;

	private int maxNum;
	private int selectedNum;
	private CallhConfigSectionList callback;

	public ConfigNumLayout(Context context, int maxNum, int selectedNum, CallhConfigSectionList callback) {
		super(context);
		this.maxNum = maxNum;
		this.selectedNum = selectedNum;
		this.callback = callback;
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		// maxNum 4 gives cells 2, 3 and 4. A maxNum below 2 gives an empty row.
		for (int num = MIN_NUM; num <= maxNum; num++) {
			TextView cell = new TextView(context);
			cell.setText(String.valueOf(num));
			cell.setTag(num);
			cell.setGravity(Gravity.CENTER);
			cell.setTextColor(Color.WHITE);
			cell.setOnClickListener(numClick);
			// Zero width with weight 1 gives every cell an equal share of the row.
			addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));
		}
		showSelected();
	}

	private void showSelected() {
		for (int i = 0; i < getChildCount(); i++) {
			View cell = getChildAt(i);
			// The boxed tag equals the boxed selectedNum only for the matching cell. A selectedNum
			// outside the range leaves every cell grey.
			cell.setBackgroundColor(cell.getTag().equals(selectedNum) ? Color.BLUE : Color.DKGRAY);
		}
	}

	View.OnClickListener numClick = new View.OnClickListener() {
		public void onClick(View v) {
			selectedNum = (Integer) v.getTag();
			showSelected();
			if (maxNum == SceneConfigDialog.MAX_SPLICE_NUM) {
				callback.setSpliceSectionNum(selectedNum);
			} else {
				// For a template count, the callback also gets the count for its template list.
				callback.setSectionNum(selectedNum);
				callback.setSectionList(selectedNum);
			}
		}
	};

	public static interface CallhConfigSectionList {
		public void setSectionNum(int num);

		public void setSectionList(int num);

		public void setSpliceSectionNum(int num);
	}
}
