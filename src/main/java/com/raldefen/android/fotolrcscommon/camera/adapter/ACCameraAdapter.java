package com.raldefen.android.fotolrcscommon.camera.adapter;

import android.app.Activity;

/**
 * Per-app hook of the camera apps, bound to the activity that currently uses it.
 */
public abstract class ACCameraAdapter {

	/**
	 * Null until setActivity is called. Each call replaces it.
	 */
	protected Activity activity;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
