/*
 * Full-screen activity that shows the result image from the temp folder in a zoomable view. Its
 * buttons close the screen, open a save dialog, or hand the image to an external editor. The edit
 * path first copies the result to two more files, then passes all three paths to the editor, but
 * only when the installed version check passes. onResume decodes the image again each time the
 * screen comes back and re-attaches one reused view to the wrap layout.
 */
package com.raldefen.android.fotolrcs.mutillenscamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.image.BitmapSupport;
import com.raldefen.android.common.support.SolvalixSupport;
import com.raldefen.android.fotolrcs.util.CommonUtility;
import com.raldefen.android.fotolrcs.widget.PhotoStoreDialog;
import com.raldefen.android.mlc.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;

// 結果写真のプレビュー画面(保存・編集)
public class PhotoPreviewActivity extends FActivity {

	ViewGroup parentview;
	ImageViewTouch imgView;
	private Context mContext;
	private Bitmap imgBitmap;
	int displaytWidth, displayHeight;
	int mWidth, mHeight;
	int orignWidth, orignHeight;
	float wRatio, hRatio;
	RelativeLayout wrapImgView;
	int orignPaddingTop;
	int orignPaddingLeft;
	private int mZoom = 0;
	private int mScreenWidth;;
	private int mScreenHeight;
	

	private int needZoom;

	private PhotoStoreDialog photoStoreDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.multilens_photopreview);
		mContext = this;
		
		// getExtras() must not be null here, so the starting intent has to carry at least one
		// extra.
		needZoom = getIntent().getExtras().getInt("need-zoom");
		
		needZoom = 1;
		
		// close Buttn ボタン
		Button backtButn = (Button) findViewById(R.id.multilens_button_previewback);
		backtButn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// save Buttn ボタン
		Button saveButn = (Button) findViewById(R.id.multilens_button_previewsave);
		saveButn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is built on the first tap and reused on later taps.
				if (photoStoreDialog == null) {
					photoStoreDialog = new PhotoStoreDialog(v.getContext(),
							R.style.save_dialog_multilens);
				}

				photoStoreDialog.show();
			}
		});
		// edit Buttn ボタン
		Button editButn = (Button) findViewById(R.id.multilens_button_previewedit);
		editButn.setOnClickListener(new View.OnClickListener() {
			// When the version check fails, the tap does nothing.
			public void onClick(View v) {
				// check if SolvalixPS is installed
				if (SolvalixSupport.checkSolvalixPSVersion(
						PhotoPreviewActivity.this, 14)) {
					// 現在表示された写真ファイルフォルダの写真データを collage_resultpreview.jpg にコピー
					CommonUtility.copyFileTo(
							com.raldefen.android.fotolrcs.constant.MultiConstant.SDCARD_TEMP_FOLDER_NAME
									+ com.raldefen.android.fotolrcs.constant.MultiConstant.PHOTO_RESULT,
							com.raldefen.android.fotolrcs.constant.MultiConstant.SDCARD_TEMP_FOLDER_NAME
									+ "collage_resultpreview.jpg");
					// collage_result2.jpg に保存する、この画像は編集時に使用
					CommonUtility
							.copyFileTo(
									com.raldefen.android.fotolrcs.constant.MultiConstant.SDCARD_TEMP_FOLDER_NAME
											+ com.raldefen.android.fotolrcs.constant.MultiConstant.PHOTO_RESULT,
									com.raldefen.android.fotolrcs.constant.MultiConstant.SDCARD_TEMP_FOLDER_NAME
											+ "collage_result2.jpg");
					// Both copies have finished before this call, so the preview file and the edit
					// file exist when the editor receives their paths.
					SolvalixSupport.callSolvalixPSToEditPhoto(
							PhotoPreviewActivity.this,
							com.raldefen.android.fotolrcs.constant.MultiConstant.SDCARD_TEMP_FOLDER_NAME
									+ com.raldefen.android.fotolrcs.constant.MultiConstant.PHOTO_RESULT,
							com.raldefen.android.fotolrcs.constant.MultiConstant.SDCARD_TEMP_FOLDER_NAME
									+ "collage_resultpreview.jpg",
							com.raldefen.android.fotolrcs.constant.MultiConstant.SDCARD_TEMP_FOLDER_NAME
									+ "collage_result2.jpg");
				}
			}
		});

		// スクリーンの解像度Get
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
		// Screen size in pixels, from the default display's metrics.
		mScreenWidth = localDisplayMetrics.widthPixels;
		mScreenHeight = localDisplayMetrics.heightPixels;
		wrapImgView = (RelativeLayout) findViewById(R.id.multilens_layout_wrapimg);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	
			
			// One ImageViewTouch is kept for the life of the activity and reused on every resume.
			if (imgView == null) {
					imgView = new ImageViewTouch(mContext);
			}
			// A View can have only one parent, so it is detached before addView below; otherwise
			// re-adding it on a later resume would throw IllegalStateException.
			if (imgView.getParent() != null) {
				((ViewGroup)imgView.getParent()).removeView(imgView);
			}

			mZoom = 0;

			// Starts from null so that decoding failures leave nothing to display.
			imgBitmap = null;
			
			// retry with a larger sample size when decoding fails
			for (int i = 1;i <= 2;i++) {
				try {
					imgBitmap = BitmapSupport.bitmapFromFile(
							new File(com.raldefen.android.fotolrcs.constant.MultiConstant.SDCARD_TEMP_FOLDER_NAME
									+ com.raldefen.android.fotolrcs.constant.MultiConstant.PHOTO_RESULT), i);
				} catch (Exception e) {
					// After a failed attempt, the code requests garbage collection and shows a
					// toast. If both attempts fail, the toast appears twice.
					e.printStackTrace();
					imgBitmap = null;
					System.gc();
					Toast.makeText(mContext, R.string.memory_warning_create_littlepic,
							Toast.LENGTH_LONG).show();
				}
				if (imgBitmap != null) {
					break;
				}
			}

			// If neither attempt decoded the file, the view stays detached and the wrap layout
			// shows no image.
			if (imgBitmap != null) {

				// FIT CENTER 対応

				parentview = (ViewGroup) findViewById(R.id.multilens_layout_wrapimg);

				// The view fills the wrap layout and is centered in it.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);

				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				parentview.addView(imgView, lp);

				imgView.setImageBitmapReset(imgBitmap, true);

			}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
