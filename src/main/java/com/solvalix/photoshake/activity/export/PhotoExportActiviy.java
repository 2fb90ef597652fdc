/*
 * Offers export choices for the already rendered image at the export temp path. It can copy the
 * image into the app folder and media store, pass it to an in-app share screen, or send a square
 * padded copy to the com.instagram.android package. The caller's intent supplies the square side
 * and the source width and height, which only the last choice uses. That choice renders the padded
 * copy on a worker thread, then hands back to the main thread through a Handler that hides the
 * progress bar and opens the chooser. Saving and cancelling both close the screen with the zoom
 * exit animation.
 */
package com.solvalix.photoshake.activity.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solvalix.common.service.BaseFileService;
import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.lib.sharekit.activity.SKMainActivity;
import com.solvalix.photoshake.constant.AppFilePath;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kankan.wheel.R;

public class PhotoExportActiviy extends Activity {
	
	/**
	 * Side in pixels of the square copy; it must be positive, since Bitmap.createBitmap rejects
	 * the default 0 given for a missing extra.
	 */
	private int instaWidth;
	/**
	 * Source size; only which side is shorter and its gap to instaWidth are used, when centering.
	 */
	private int originWidth;
	private int originHeight;

	private ProgressBar progressbar;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SHInterfaceUtility.setActivityFullScreen(this);
		SHInterfaceUtility.setActivityNoTittle(this);
		setContentView(R.layout.export_activity);
		mContext = this;
		instaWidth = getIntent().getIntExtra("instapicwidth", 0);
		originWidth = getIntent().getIntExtra("originwidth", 0);
		originHeight = getIntent().getIntExtra("originheight", 0);
		
		progressbar = (ProgressBar) findViewById(R.id.export_progressbar_button_insta);
		// Stays hidden until the square copy starts rendering.
		progressbar.setVisibility(View.GONE);
		
		setupViews();
	}
	
	protected void onResume() {
		super.onResume();
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	void setupViews() {
		LinearLayout garallyButton = (LinearLayout) this.findViewById(R.id.export_activity_button_garally);
		garallyButton.setOnClickListener(garalyButtonClick);
		LinearLayout snsButton = (LinearLayout)this.findViewById(R.id.export_activity_button_sns);
		snsButton.setOnClickListener(snsButtonClick);
		RelativeLayout otherButton = (RelativeLayout)this.findViewById(R.id.export_activity_button_other);
		otherButton.setOnClickListener(otherButtonClick);
		LinearLayout cancelButton = (LinearLayout) this.findViewById(R.id.export_activity_button_cancel);
		cancelButton.setOnClickListener(cancelButtonClick);
	}
	
	View.OnClickListener garalyButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Millisecond timestamp names keep saves made in different milliseconds from
				// overwriting each other.
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				Date date = new Date();
				String desPath =AppFilePath.APP_PATH(PhotoExportActiviy.this) +"/" +  dateFormat.format(date) + ".png" ;
				// The temp export file stays in place; the copy is then registered with the media
				// store as image/png so it can be listed with other media.
				BaseFileService.copyFileToPath(AppFilePath.EXPORT_IMAGE_TMP_PATH(PhotoExportActiviy.this), desPath);
				
				BaseImageService.saveMediaEntry(PhotoExportActiviy.this, desPath, null, null, 0, 0, null, "image/png");
				
				SHInterfaceUtility.simpleToast(PhotoExportActiviy.this, PhotoExportActiviy.this.getString(R.string.save_to_sd_success_msg));
				finishActivity();
			} catch (IOException e) {
				e.printStackTrace();
				// Only IOException is caught, and the screen stays open so another option can be
				// picked.
				SHInterfaceUtility.simpleToast(PhotoExportActiviy.this, PhotoExportActiviy.this.getString(R.string.save_to_sd_err_msg));
			}
		}
	};
	
	View.OnClickListener snsButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PhotoExportActiviy.this, SKMainActivity.class);
			// Passes a file Uri to the unchanged temp export, not to the square copy.
			Uri uri = Uri.fromFile(new File(AppFilePath.EXPORT_IMAGE_TMP_PATH(PhotoExportActiviy.this)));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(intent);
		}
	};
	
	View.OnClickListener otherButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Collects only share targets from the com.instagram.android package, one per matching
			// activity; other apps that accept image/png are left out.
			final List<Intent> targetedShareIntents = new ArrayList<Intent>();
			Intent intentt = new Intent(Intent.ACTION_SEND);
			intentt.setType("image/png");
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intentt, 0);
			boolean bInstagramDownloaded = false;
			if (!resInfo.isEmpty()){
				for (ResolveInfo info : resInfo) {
					Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
					String packageName = info.activityInfo.packageName;
					targetedShareIntent.setType("image/png");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "subject to be shared");
					if (packageName.equals("com.instagram.android")){
						targetedShareIntent.setPackage(packageName);
						// Points at the square-copy path, which the worker thread below writes
						// before the chooser opens.
						targetedShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(PhotoExportActiviy.this))));
						targetedShareIntents.add(targetedShareIntent);
						bInstagramDownloaded = true;
					}
				}
			}
			// With no matching activity, a dialog offers the store page instead of a chooser.
			if (!bInstagramDownloaded) {
				showDialog(mContext);
			}
			else {
				progressbar.setVisibility(View.VISIBLE);
				// Created on the main thread inside the click, so handleMessage runs there and may
				// touch views and start activities.
				final Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						progressbar.setVisibility(View.GONE);
						// The first collected intent becomes the chooser target and any others
						// become extra initial choices; the list is non-empty because
						// bInstagramDownloaded was set.
						Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
						startActivity(chooserIntent);
					}
				};
				
				new Thread(new Runnable() {
					public void run() {
						BaseImageService imageService = new BaseImageService(PhotoExportActiviy.this);
						//按照instagram tab的规则分别获取做一张图
						Bitmap instagramBitmap = Bitmap.createBitmap(instaWidth , instaWidth, Bitmap.Config.ARGB_8888);
						
						// Centers the source by padding the shorter side: for instaWidth 1000,
						// originWidth 600 and originHeight 1000, SxTemp is (1000 - 600) / 2 = 200
						// and SyTemp stays 0. Equal sides take the vertical branch.
						float SxTemp = 0;
						float SyTemp = 0;
						if(originWidth < originHeight){
					    	SxTemp = (instaWidth - originWidth)/2F;
					    }
					    else{
					    	SyTemp = (instaWidth - originHeight)/2F;
					    }
						
						Bitmap instaGramPic = null;
						try {
							instaGramPic = imageService.bitmapFromFile(new File(AppFilePath.EXPORT_IMAGE_TMP_PATH(PhotoExportActiviy.this)), 1);
							Canvas instagramCanvas = new Canvas(instagramBitmap);
							// White fills the padding left uncovered by the drawn source.
							instagramCanvas.drawColor(Color.WHITE);
			            	instagramCanvas.setDrawFilter(pfd);
			            	
			            	instagramCanvas.drawBitmap(instaGramPic, SxTemp, SyTemp, null);
			            	
			            	// Writes the square copy at full PNG quality to the same path already
			            	// given in the share intents.
			            	imageService.bitmapToFile(instagramBitmap, AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(PhotoExportActiviy.this), Bitmap.CompressFormat.PNG, 100);
			            	if(instaGramPic!=null) instaGramPic.recycle();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
		            	// Recycled and followed by the message even after an IOException, so the
		            	// chooser still opens in that case.
		            	if (null != instagramBitmap && !instagramBitmap.isRecycled()) {
		            		instagramBitmap.recycle();
		            	}
		            	System.gc();
		            	handler.sendMessage(new Message());
					}
				}).start();
			}
		}
	};
	
	/**
	 * Adds anti-aliasing and bitmap filtering to the canvas that draws the square copy.
	 */
	PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	
	private void showDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.download_instagram_first);
		// The positive button is labelled cancel and only dismisses; the negative button opens the
		// store listing.
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Intent it = new Intent(Intent.ACTION_VIEW, Uri. parse("http://market.android.com/details?id=com.instagram.android"));
                startActivity(it);
			}
		});
		builder.show();
	}

	View.OnClickListener cancelButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finishActivity();
		}
	};
	
	/**
	 * Shared exit for save and cancel, applying the zoom exit animation right after finish.
	 */
	void finishActivity() {
		this.finish();
		this.overridePendingTransition(R.anim.none, R.anim.zoom_exit);
	}
}
