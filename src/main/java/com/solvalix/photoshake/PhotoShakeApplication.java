package com.solvalix.photoshake;

import android.app.Application;
import android.graphics.drawable.Drawable;

import kankan.wheel.R;

public class PhotoShakeApplication extends Application {
	// 全画面で共有する背景
	public Drawable background;

	@Override
	public void onCreate() {
		super.onCreate();
		background = getResources().getDrawable(R.drawable.zjm_bg);
	}
}
