/*
 * Application object that keeps one camera adapter, a factory object and a main background
 * drawable as state shared by every activity that reaches it through the getters and setters.
 * Topbar images are loaded from drawable resources on each call. Location use is switched off.
 */
package com.raldefen.android.fotolrcs.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.solvalix.lib.sharekit.application.delegate.SKApplicationDelegate;
import com.raldefen.android.fotolrcs.mutillenscamera.camera.adapter.ACCameraAdapterMulti;
import com.raldefen.android.fotolrcscommon.app.SolvalixCSApp;
import com.raldefen.android.fotolrcscommon.camera.adapter.ACCameraAdapter;
import com.raldefen.android.mlc.R;

public class SolvalixCSAppMulti extends SolvalixCSApp implements SKApplicationDelegate {

	/**
	 * Holds the adapter between calls, so each activity gets the same instance until
	 * setCurrentAdapter replaces it.
	 */
	private ACCameraAdapter currentAdapter = null;
	private Object factoryGlobal = null;
	private Drawable mainBG = null;
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public ACCameraAdapter getCurrentAdapter(Activity context) {
		// Reuses the stored adapter and binds it to the calling activity; the first call creates
		// an ACCameraAdapterMulti and keeps it.
		if(currentAdapter != null) {
			currentAdapter.setActivity(context);
		}else {
			currentAdapter = new ACCameraAdapterMulti();
		}
		return currentAdapter;
	}

	@Override
	public void setCurrentAdapter(ACCameraAdapter adapter) {
		currentAdapter = adapter;
	}

	@Override
	public Object getFactoryGlobal() {
		return factoryGlobal;
	}

	@Override
	public void setFactoryGlobal(Object fg) {
		factoryGlobal = fg;
	}
	
	@Override
	public Drawable getTopbarBGDrawable() {
		return getResources().getDrawable(R.drawable.al_yl_slb_bg);
	}
	
	@Override
	public Drawable getTopbarRightButtonDrawable(){
		return getResources().getDrawable(R.drawable.ya_button);
	}
	
	@Override
	public Drawable getTopbarLeftButtonDrawable(){
		return getResources().getDrawable(R.drawable.back_button);
	}
	@Override
	public Drawable getMainBGDrawable(){
		return mainBG;
	}
	

	@Override
	public boolean isLocationable(){
		// Always false, so location features are off for this application.
		return false;
	}

	@Override
	public void setMainBG(Drawable d) {
		mainBG = d;
	}
}
