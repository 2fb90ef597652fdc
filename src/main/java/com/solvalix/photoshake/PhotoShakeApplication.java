package com.solvalix.photoshake;

import android.graphics.drawable.Drawable;

import com.raldefen.android.fotolrcs.app.SolvalixCSAppMulti;

import kankan.wheel.R;

// the one Application of the app, also the multi-lens camera's
public class PhotoShakeApplication extends SolvalixCSAppMulti {
	// 全画面で共有する背景
	public Drawable background;

	@Override
	public void onCreate() {
		super.onCreate();
		// Loaded once at startup. setMainBG replaces it for every later getMainBGDrawable call.
		background = getResources().getDrawable(R.drawable.zjm_bg);
	}

	// the camera's main background is the same drawable
	@Override
	public Drawable getMainBGDrawable() {
		return background;
	}

	@Override
	public void setMainBG(Drawable d) {
		background = d;
	}
}
