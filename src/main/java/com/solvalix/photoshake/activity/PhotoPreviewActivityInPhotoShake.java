/*
 * Extends the camera photo preview so that its save button opens the sharing screen with the
 * result photo, and so that Back just closes the screen. The click handler builds one Intent. It
 * carries the temp result file as both a file Uri and a plain path, a new gallery save path named
 * from the current time, the MIME type, an export temp path and the app name.
 */
package com.solvalix.photoshake.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.solvalix.lib.sharekit.activity.SKNewMainActivity;
import com.solvalix.photoshake.constant.AppFilePath;
import com.raldefen.android.fotolrcs.constant.MultiConstant;
import com.raldefen.android.fotolrcs.mutillenscamera.PhotoPreviewActivity;
import com.raldefen.android.ipfpro.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoPreviewActivityInPhotoShake extends PhotoPreviewActivity {

	private Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// Depends on super.onCreate having already set the content view that holds this button.
		Button button = (Button)findViewById(R.id.multilens_button_previewsave);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SKNewMainActivity.class);

				Uri uri = Uri.fromFile(new File(MultiConstant.SDCARD_TEMP_FOLDER_NAME+MultiConstant.PHOTO_RESULT));

				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.putExtra("origin_path", MultiConstant.SDCARD_TEMP_FOLDER_NAME+MultiConstant.PHOTO_RESULT);

				DateFormat formatter;
				// The year-to-millisecond pattern gives a 17-digit stamp, so each tap gets its own
				// .jpg name unless two taps fall in the same millisecond.
				formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				Date curDate = new Date();
				intent.putExtra("gallary_save_path", AppFilePath.APP_PATH(mContext)+"/"+formatter.format(curDate)+".jpg");
				intent.putExtra("pic_type", "image/jpeg");
				intent.putExtra("insta_pic_tmp_path",AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(mContext));
				intent.putExtra("app_name", getString(com.blundell.test.R.string.app_name));

				startActivity(intent);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			// finish() has already closed the screen, so returning false just skips the superclass
			// handler for Back.
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
