/*
 * Offers four actions on the JPEG at the work folder plus PHOTO_RESULT, which the camera activity
 * writes. Save copies the file into the public Pictures folder under a time-based name and asks
 * the media scanner to index it. Both share buttons build the same ACTION_SEND intent with a file
 * URI. One is tied to the package in INSTAGRAM_PACKAGE and checks that something can handle it,
 * and the other goes through a chooser. Every button dismisses the dialog, except when the
 * targeted share finds no handler.
 */
package com.raldefen.android.fotolrcs.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.raldefen.android.fotolrcs.constant.MultiConstant;
import com.raldefen.android.fotolrcs.util.CommonUtility;
import com.raldefen.android.mlc.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What to do with the composed picture: save it to the gallery, share it to Instagram or to an SNS
 * app, or cancel.
 */
public class PhotoStoreDialog extends Dialog {

	private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

	public PhotoStoreDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_store_dialog);

		findViewById(R.id.multilensdialog_button_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The Pictures folder is created before the copy, and copyFileTo makes the folders
				// as well.
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				dir.mkdirs();
				String path = dir.getAbsolutePath() + "/"
						+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".jpg";
				if (CommonUtility.copyFileTo(resultPath(), path)) {
					// Only a successful copy is scanned, so the gallery lists only real files.
					MediaScannerConnection.scanFile(getContext(), new String[] { path }, null, null);
					Toast.makeText(getContext(), R.string.pic_save_success, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getContext(), R.string.pic_save_fail, Toast.LENGTH_LONG).show();
				}
				// The dialog closes whether the save worked or not, and the toast reports the
				// outcome.
				dismiss();
			}
		});
		findViewById(R.id.multilensdialog_button_insta).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = shareIntent();
				intent.setPackage(INSTAGRAM_PACKAGE);
				// resolveActivity is null when no activity of that package accepts the intent. The
				// dialog then stays open and an alert offers that app's store page.
				if (getContext().getPackageManager().resolveActivity(intent, 0) != null) {
					getContext().startActivity(intent);
					dismiss();
					return;
				}
				new AlertDialog.Builder(getContext()).setMessage(R.string.download_instagram_first)
						.setPositiveButton(R.string.goto_store, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								getContext().startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + INSTAGRAM_PACKAGE)));
							}
						}).setNegativeButton(R.string.multilens_string_cancel, null).show();
			}
		});
		findViewById(R.id.multilensdialog_button_sharesns).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The chooser lets the user pick any app that accepts a JPEG stream.
				getContext().startActivity(Intent.createChooser(shareIntent(),
						getContext().getString(R.string.share_to_sns)));
				dismiss();
			}
		});
		findViewById(R.id.multilensdialog_button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private static String resultPath() {
		return MultiConstant.SDCARD_TEMP_FOLDER_NAME + MultiConstant.PHOTO_RESULT;
	}

	private static Intent shareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		// A file URI points the receiving app straight at the work folder copy.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(resultPath())));
		return intent;
	}
}
