/*
 * Shows a dialog for choosing a mode, opens the activity for that mode, and saves the choice in
 * CacheMode under CAMERA_PHOTO_CACHE_MODE. The collage, multilens and pro buttons each save their
 * mode string, start their activity and dismiss the dialog. The last-operation button reads the
 * saved string back and resumes the matching flow. For a cached collage that has a stored
 * comma-separated path list, it refills the PhotoPickManager singleton, builds the model photos on
 * the background task createLoader, and then opens the editor for a result. The other buttons
 * cancel createLoader first, so a pending build cannot open the editor after another choice.
 */
package com.solvalix.photoshake.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.photoshake.activity.MutilLensCameraActivityInPhotoShake;
import com.solvalix.photoshake.activity.editor.PhotoShakeEditorActivity;
import com.solvalix.photoshake.activity.importer.SysPhotoFolderActivity;
import com.solvalix.photoshake.config.CacheInfo;
import com.solvalix.photoshake.config.CacheMode;
import com.solvalix.photoshake.constant.ActivityRequestCode;
import com.solvalix.photoshake.constant.CollageConstant;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.solvalix.photoshakepro.activity.FrameSelectActivity;
import com.solvalix.photoshakepro.activity.editor.PhotoShakeProEditorActivity;
import com.raldefen.android.common.support.DisplaySupport;

import kankan.wheel.R;

public class ModeSelectDialog extends Dialog {
	private Context mContext;
	/**
	 * Created in onCreate, and every click handler reads or writes it, so the handlers depend on
	 * onCreate having run first.
	 */
	CacheMode cacheMode;
	/**
	 * Disabled while createLoader builds the photos. It is enabled again in onPostExecute, or
	 * right away when too few photos were restored.
	 */
	ImageButton lastOprModeBtn;
	ProgressBar progress;
	/**
	 * Unlike the multilens choice, the collage choice clears CacheInfo after starting the
	 * importer. That removes the cached path list and the exit flag that a later resume would
	 * otherwise read.
	 */
	View.OnClickListener beginPickButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cancelling a pending or running build means onPostExecute does not run, so the
			// editor cannot open on top of this choice.
			createLoader.cancel(true);
			progress.setVisibility(View.GONE);
			cacheMode.saveString(CollageConstant.CAMERA_PHOTO_CACHE_MODE,CollageConstant.CAMERA_PHOTO_CACHE_MODE_COLLAGE);
			Intent intent = new Intent(mContext, SysPhotoFolderActivity.class);
			mContext.startActivity(intent);
			
			CacheInfo cacheInfo = new CacheInfo(mContext);
			cacheInfo.clear(mContext);
			dismiss();
		}

	};
	
	/**
	 * Keeps CacheInfo as it is, so a cached collage state survives this choice.
	 */
	View.OnClickListener beginMultilensButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			createLoader.cancel(true);
			progress.setVisibility(View.GONE);
			cacheMode.saveString(CollageConstant.CAMERA_PHOTO_CACHE_MODE,CollageConstant.CAMERA_PHOTO_CACHE_MODE_MULTILENS);
			Intent intent = new Intent(mContext, MutilLensCameraActivityInPhotoShake.class);
			mContext.startActivity(intent);
			dismiss();
		}

	};
	
	/**
	 * Resumes the flow for whatever mode string was saved last. With no saved string, a click does
	 * nothing, and onCreate hides this row in that case anyway.
	 */
	View.OnClickListener lastOprButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(cacheMode.getString(CollageConstant.CAMERA_PHOTO_CACHE_MODE)==null){
				//no record
			}else{
				if(cacheMode.getString(CollageConstant.CAMERA_PHOTO_CACHE_MODE).equals(CollageConstant.CAMERA_PHOTO_CACHE_MODE_COLLAGE)){
					//collage
					CacheInfo cacheinfo = new CacheInfo(mContext);
					// When the flag is false, the editor is opened straight from the cached path
					// list. When it is true, the importer opens with both direct-photo-edit and
					// multilens-read-cache set.
					boolean exitCacheNoCreate = cacheinfo.getBoolean(CollageConstant.CAMERA_PHOTO_CACHE_EXIT_NOCREATE);
					if(!exitCacheNoCreate){
						//go to edit page directly
						String pathlist = cacheinfo.getString(CollageConstant.CAMERA_PHOTO_CACHE_NAME);
							// A missing or empty path list falls back to the importer with
							// direct-photo-edit set.
							if(pathlist!=null && pathlist.length()>0){
							
							lastOprModeBtn.setEnabled(false);
							progress.setVisibility(View.VISIBLE);
							
							// For example, "/a/1.jpg,/a/2.jpg" splits into two paths, which gives
							// a size of 2, so the build runs and the editor opens.
							String[] patharr = pathlist.split(",");
							PhotoPickManager chooser = PhotoPickManager.getInstance();
							// Clearing first keeps earlier picks from counting toward the
							// two-photo minimum checked below.
							chooser.clear();
							for(String path : patharr){
								chooser.addPickedPhoto(path, (Activity)mContext);
							}
							// At least two photos are needed; with only one a warning is shown and
							// the button and progress bar are reset.
							if(PhotoPickManager.getInstance().size()>1){
								//jump to editor
								createLoader.execute();
								
							}else{
								lastOprModeBtn.setEnabled(true);
								progress.setVisibility(View.GONE);
								SHInterfaceUtility.simpleDialog(mContext, mContext.getString(R.string.warning), mContext.getString(R.string.min_photos_pick_alert_msg));
							}
						}else{
							Intent intent = new Intent(mContext,SysPhotoFolderActivity.class);
							intent.putExtra("direct-photo-edit", true);
							mContext.startActivity(intent);
							dismiss();
						}
					}else{
						Intent intent = new Intent(mContext,SysPhotoFolderActivity.class);
						intent.putExtra("direct-photo-edit", true);
						intent.putExtra("multilens-read-cache", true);
						mContext.startActivity(intent);
						dismiss();
					}
				}else if(cacheMode.getString(CollageConstant.CAMERA_PHOTO_CACHE_MODE).equals(CollageConstant.CAMERA_PHOTO_CACHE_MODE_MULTILENS)){
					//go to multilens editor
					Intent intent = new Intent(mContext,MutilLensCameraActivityInPhotoShake.class);
					intent.putExtra("multilens-read-cache", true);
					mContext.startActivity(intent);
					dismiss();
				}else if(cacheMode.getString(CollageConstant.CAMERA_PHOTO_CACHE_MODE).equals(CollageConstant.CAMERA_PRO_CACHE_MODE_FRAME)){
					//go to choose frame
					Intent intent = new Intent(mContext,FrameSelectActivity.class);
					// Reached when the pro frame mode was saved. Unlike the pro button, this start
					// does not set need-clean.
					mContext.startActivity(intent);
					dismiss();
				}else{
					//frame
					Intent intent = new Intent(mContext,PhotoShakeProEditorActivity.class).putExtra("last-opr", true);
					// Any saved value that matches none of the checks above opens the pro editor
					// with last-opr set.
					mContext.startActivity(intent);
					dismiss();
				}

			}
		}

	};
	
	
	
	/**
	 * Builds the model photos from what is in PhotoPickManager off the UI thread, then opens the
	 * collage editor on the UI thread.
	 */
	AsyncTask<Object,Object,Object> createLoader = new AsyncTask<Object,Object,Object>(){

		@Override
		protected Object doInBackground(Object... paarams) {
			PhotoPickManager chooser = PhotoPickManager.getInstance();
			chooser.createModelMakePhotos(null, mContext);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			
			// Dismisses before starting the editor. The result goes to the host activity, which is
			// why mContext must be an Activity.
			dismiss();
			
			Intent intent = new Intent(mContext,PhotoShakeEditorActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("direct-photo-edit", true);

			//get the last edit mode
			CacheMode caheModelinner = new CacheMode(mContext);
			// Sets currentEditorType to 2 when the stored model mode equals
			// COLLAGE_CACHE_MODE_MODEL_MODEL, and to 1 for any other stored value. When nothing is
			// stored, the extra is left out.
			if(caheModelinner.getString(CollageConstant.COLLAGE_CACHE_MODE_MODEL)!=null){
				//cache model
				if(caheModelinner.getString(CollageConstant.COLLAGE_CACHE_MODE_MODEL).equals(CollageConstant.COLLAGE_CACHE_MODE_MODEL_MODEL)){
					intent.putExtra("currentEditorType", 2);
				}else{
					//other model
					intent.putExtra("currentEditorType", 1);
				}
			}
			
			((Activity)mContext).startActivityForResult(intent, ActivityRequestCode.ACTIVITY_REQUEST_CODE_BEGIN_EDIT);
			
			// Restores the controls in case the dialog instance is shown again.
			lastOprModeBtn.setEnabled(true);
			progress.setVisibility(View.GONE);
		}
		
	};
	

	/**
	 * The style is handed to Dialog as its theme resource.
	 */
	public ModeSelectDialog(Context context, Integer style) {
		super(context, style);
		this.mContext = context;
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mode_select_dialog);
		// The fixed 243 x 293 dp size is converted to pixels for the current screen density.
		getWindow().setLayout(DisplaySupport.dipToPx(mContext, 243),
				DisplaySupport.dipToPx(mContext, 293));

		ImageButton collageModeBtn = (ImageButton) findViewById(R.id.mode_selected_btn_normal);
		collageModeBtn.setOnClickListener(beginPickButtonClick);
		ImageButton multilensModeBtn = (ImageButton) findViewById(R.id.mode_selected_btn_multilens);
		multilensModeBtn.setOnClickListener(beginMultilensButtonClick);
		lastOprModeBtn = (ImageButton) findViewById(R.id.mode_selected_btn_lastopr);
		lastOprModeBtn.setOnClickListener(lastOprButtonClick);
		ImageButton proBtn = (ImageButton) findViewById(R.id.mode_selected_btn_collage_pro);
		proBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createLoader.cancel(true);
				cacheMode.saveString(CollageConstant.CAMERA_PHOTO_CACHE_MODE,CollageConstant.CAMERA_PRO_CACHE_MODE_FRAME);
				Intent intent = new Intent(mContext,FrameSelectActivity.class);
				intent.putExtra("need-clean", true);
				mContext.startActivity(intent);
				dismiss();
			}
		});
		Button cancelBtn = (Button) findViewById(R.id.mode_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createLoader.cancel(true);
				dismiss();
			}

		});
		// Must be created before the visibility check below and before any click can reach the
		// handlers.
		cacheMode = new CacheMode(mContext);
		RelativeLayout lastOperationLayout;
		// Hides the last-operation row when no mode was saved or only whitespace was saved.
		if(cacheMode.getString(CollageConstant.CAMERA_PHOTO_CACHE_MODE)==null || cacheMode.getString(CollageConstant.CAMERA_PHOTO_CACHE_MODE).trim().equals("")){
			lastOperationLayout = (RelativeLayout) findViewById(R.id.mode_selected_layout_lastopr);
			lastOperationLayout.setVisibility(View.GONE);
		}else{
			lastOperationLayout = (RelativeLayout) findViewById(R.id.mode_selected_layout_lastopr);
			lastOperationLayout.setVisibility(View.VISIBLE);
		}
		// Stays hidden until a resume build starts.
		progress = (ProgressBar) findViewById(R.id.mode_selected_progressbar_lastopr);
		progress.setVisibility(View.GONE);
	}

}
