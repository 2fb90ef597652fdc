package com.raldefen.android.fotolrcscommon.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;

import com.raldefen.android.fotolrcscommon.camera.adapter.ACCameraAdapter;

/**
 * Application base of the camera apps: the process-wide camera adapter, factory object and main
 * background.
 */
public abstract class SolvalixCSApp extends Application {

	/**
	 * The asking activity is passed in, because an adapter is bound to one activity at a time.
	 */
	public abstract ACCameraAdapter getCurrentAdapter(Activity context);

	public abstract void setCurrentAdapter(ACCameraAdapter adapter);

	public abstract Object getFactoryGlobal();

	public abstract void setFactoryGlobal(Object fg);

	public abstract void setMainBG(Drawable d);
}
