/*
 * Shows the options for one photo cell in the pro editor, opened from an STapViewForPro cell. The
 * gallery and camera choices start activities for a result on the host activity with
 * SELECT_PICTURE or TAKE_PICTURE. The move and edit choices call back into the host, which must be
 * a PhotoShakeProEditorActivity. Before the camera starts, the target file path is written into
 * the parent FrameImageView's imagePathArr slot for this cell.
 */
package com.solvalix.photoshake.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.solvalix.photoshakepro.activity.editor.PhotoShakeProEditorActivity;
import com.solvalix.photoshakepro.data.FrameImageView;
import com.raldefen.android.common.support.DisplaySupport;

import java.io.File;

import kankan.wheel.R;

public class PhotoOprDialog extends Dialog {
	private Context mContext;
	/**
	 * Request codes the host activity receives back in its result callback to tell a gallery pick
	 * from a camera capture.
	 */
	public static int SELECT_PICTURE = 100001;
	public static int TAKE_PICTURE = 100002;
	/**
	 * When false, onCreate disables the move and edit buttons and gives them different
	 * backgrounds.
	 */
	boolean bMoveable;
	STapViewForPro parent;
	
	/**
	 * The layoutParams argument is not used, and this constructor always makes the dialog
	 * moveable.
	 */
	public PhotoOprDialog(Context context, Integer style, WindowManager.LayoutParams layoutParams,STapViewForPro parent) {
		this(context,style,parent,true);
	}
	
	public PhotoOprDialog(Context context, Integer style,STapViewForPro parent,boolean moveable) {
		super(context, style);
		this.mContext = context;
		this.parent = parent;
		this.bMoveable = moveable;
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_opr_dialog);
		getWindow().setLayout(DisplaySupport.dipToPx(mContext, 243),
				DisplaySupport.dipToPx(mContext, 346));
		
		findViewById(R.id.photo_import_from_gallery).setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent getImageFromGalleryIntent  =  new  Intent(Intent.ACTION_PICK,  MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        ((Activity)mContext).startActivityForResult(getImageFromGalleryIntent, SELECT_PICTURE);  
		        dismiss();
			}
		});		
		
		findViewById(R.id.photo_import_from_camera).setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent getImageFromCameraIntent  =  new  Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The file name comes from the current time in milliseconds under
				// FrameImageView.CAMERA_PATH.
				String filePath = FrameImageView.CAMERA_PATH+System.currentTimeMillis()+".jpg";
				// For example, a tag of "20003" gives 20003 % 20000 = 3, so imagePathArr[3]
				// receives the path before the capture starts.
				File file = new File(filePath);
				// the cell tag carries its index as the remainder of 20000
				int currentIndex = Integer.parseInt(parent.getTag().toString()) % 20000;
				((FrameImageView)parent.getParent()).imagePathArr[currentIndex] = filePath;
				// EXTRA_OUTPUT asks the camera app to write the full image to this file instead of
				// returning a thumbnail.
				getImageFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				((Activity)mContext).startActivityForResult(getImageFromCameraIntent, TAKE_PICTURE);
		        dismiss();
			}
		});
		
		findViewById(R.id.photo_opr_move).setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((PhotoShakeProEditorActivity)mContext).setMoveableView();
				dismiss();
			}
		});
		
		findViewById(R.id.photo_opr_edit).setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((PhotoShakeProEditorActivity)mContext).setCellEditStatus();
				dismiss();
			}
		});	
				
		// Disabling the buttons as well as changing their backgrounds keeps their click handlers
		// from running.
		if(!bMoveable){
			findViewById(R.id.photo_opr_move).setBackgroundResource(R.drawable.jm_aan2);
			findViewById(R.id.photo_opr_move).setEnabled(false);
			findViewById(R.id.photo_opr_edit).setBackgroundResource(R.drawable.jm_aan1);
			findViewById(R.id.photo_opr_edit).setEnabled(false);
		}
		// The edit button is hidden whatever bMoveable is, so only move is offered.
		findViewById(R.id.photo_opr_edit).setVisibility(View.GONE);
		findViewById(R.id.photo_opr_cancel).setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}
	
	@Override
	protected void onStop() {
		// Requests a garbage collection once the dialog stops.
		super.onStop();
		System.gc();
	}
}
