/*
 * Shows a two-column grid of frame image paths, either free or model frames depending on the
 * request code, and returns the chosen path to the caller. The path list is shared with the
 * adapter and rebuilt on each resume, so it is reloaded when returning from the resource batch
 * screen opened from the first cell. Grid position 0 opens that screen and every other position p
 * maps to list entry p - 1. Scroll state toggles the adapter's busy flag so images are set once
 * scrolling stops, and onPause recycles the bitmaps of attached cells.
 */
package com.solvalix.photoshake.activity.frame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.common.util.Utility;
import com.solvalix.photoshake.adapter.frame.BackgroundBrowserAdapter;
import com.solvalix.photoshake.constant.ActivityRequestCode;
import com.solvalix.photoshake.data.FrameManager;
import com.solvalix.resmanager.activity.ResBatchActivity;
import com.solvalix.resmanager.constant.Define;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

public class BackgroundBrowserActivity extends Activity implements AdapterView.OnItemClickListener{
	Button closeButton = null;
	GridView frameGridView = null;
	BackgroundBrowserAdapter adapter = null;
	ProgressBar loadingProgressBar = null;
	/**
	 * The same list instance the adapter holds; it is cleared and refilled in place so the adapter
	 * sees each change.
	 */
	List<String> frameAssetsPathList = new ArrayList<String>();
	
	/**
	 * FREE_BACKGROUND_BROWSER lists free frames and GRID_BACKGROUND_BROWSER lists model frames; the
	 * caller can override it through the "requestCode" extra.
	 */
	int requestCode = ActivityRequestCode.FREE_BACKGROUND_BROWSER; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SHInterfaceUtility.setActivityFullScreen(this);
		SHInterfaceUtility.setActivityNoTittle(this);
		
		this.setContentView(R.layout.background_browser_activity);
		// Read before setupViews and before the first onResume, which uses it to choose the list.
		requestCode = getIntent().getIntExtra("requestCode", ActivityRequestCode.FREE_BACKGROUND_BROWSER);
		setupViews();
	}
	
	protected void onResume() {
		super.onResume();

		// Cleared first so repeated resumes do not append duplicate paths.
		frameAssetsPathList.clear();
		loadImagePaths();
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
		
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Visits only cells now attached to the grid; each must be an ImageView holding a
		// BitmapDrawable, or the casts throw.
		int count = frameGridView.getChildCount();
		for (int i = 0; i < count; i++) {
			ImageView v = (ImageView) frameGridView.getChildAt(i);
			if (null == v) {
				continue;
			}
			if (null == v.getDrawable()) {
				continue;
			}
			((BitmapDrawable) v.getDrawable()).setCallback(null);
			
			Bitmap bmp = ((BitmapDrawable)v.getDrawable()).getBitmap();
			if (null == bmp || bmp.isRecycled()) {
				continue;
			}
			bmp.recycle();
			// Clearing the image keeps the view from drawing the recycled bitmap.
			v.setImageBitmap(null);
		}
		Utility.gc();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the up-out animation and still passes the key to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			 this.overridePendingTransition(0, R.anim.up_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	protected View.OnClickListener closeButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BackgroundBrowserActivity.this.finish();
			BackgroundBrowserActivity.this.overridePendingTransition(0, R.anim.up_out);
		}
	};
	
	protected void setupViews() {
		closeButton = (Button) this.findViewById(R.id.frame_activity_close_button);
		closeButton.setOnClickListener(this.closeButtonClick);

		frameGridView = (GridView) this.findViewById(R.id.frame_activity_gridview);
		frameGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// 当不滚动时
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Idle clears the busy flag and asks the adapter to fill in visible images;
					// touch scroll and fling set the flag.
					adapter.mBusy = false;
					adapter.setImages(view);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					adapter.mBusy = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					adapter.mBusy = true;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		frameGridView.setClipToPadding(false);
		
		// The first of the cells is the entry that opens the resource batch screen, not a frame.
		frameGridView.setNumColumns(2);
		
		frameGridView.setOnItemClickListener(this);
		
        adapter = new BackgroundBrowserAdapter(this, frameAssetsPathList);
        frameGridView.setAdapter(adapter);
        
        loadingProgressBar = (ProgressBar) this.findViewById(R.id.frame_activity_progressbar);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Position 0 is the extra leading cell, so frames are offset by one: position 3 reads list
		// index 2.
		if (position == 0 ) {
			Define.ResType resType = null;
			if (ActivityRequestCode.FREE_BACKGROUND_BROWSER == requestCode) {
				resType = Define.ResType.JIGFREE;
			} else if (ActivityRequestCode.GRID_BACKGROUND_BROWSER == requestCode) {
				resType = Define.ResType.JIGTEMP;
			}
			
			Intent intent = new Intent(this, ResBatchActivity.class);
			// resType is null for any request code other than these two, and toString would
			// then throw.
			intent.putExtra("RES_TYPE_KEY", resType.toString());
			startActivity(intent);
		} else {
			String assetsPath = this.frameAssetsPathList.get(position-1);
			// The chosen path is added to this activity's own launch intent, which goes back as
			// result data under "frame_path".
			getIntent().putExtra("frame_path", assetsPath);
			this.setResult(Activity.RESULT_OK, getIntent());
			this.finish();
			this.overridePendingTransition(0, R.anim.up_out);
		}
	}
	
	public void loadImagePaths() {
		try {
			List<String> list = null;
			// Both getters are called with true; an IOException is only logged, leaving the list
			// empty after the clear in onResume.
			if (ActivityRequestCode.FREE_BACKGROUND_BROWSER == requestCode) {
				list = FrameManager.getInstance().getFreeFrameList(this, true);
			} else if (ActivityRequestCode.GRID_BACKGROUND_BROWSER == requestCode) {
				list = FrameManager.getInstance().getModelFrameList(this, true);
			}
			// Appends into the shared list rather than replacing it, so the adapter's reference
			// stays current.
			for(String string : list) {
				this.frameAssetsPathList.add(string); 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
