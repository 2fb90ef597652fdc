/*
 * Each of the four buttons reads its own extras from the launching intent. Gallery copies
 * origin_path to gallary_save_path and finishes on success. SNS forwards EXTRA_STREAM to
 * SKMainActivity. The third button checks for the INSTAGRAM package, writes a square copy of the
 * picture on a worker thread with writeSquare, and opens a chooser limited to that package once
 * the file exists.
 */
package com.solvalix.lib.sharekit.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.raldefen.android.common.activity.FActivity;
import com.solvalix.common.service.BaseFileService;
import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.lib.sharekit.R;

import java.io.File;
import java.io.IOException;

/**
 * Save and share for a picture from the camera preview: extras origin_path, gallary_save_path,
 * pic_type, insta_pic_tmp_path, app_name and EXTRA_STREAM. Saves to the gallery, sends a white
 * square copy to Instagram, or opens the SNS share screen.
 */
public class SKNewMainActivity extends FActivity {
	private static final String INSTAGRAM = "com.instagram.android";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SHInterfaceUtility.setActivityNoTittle(this);
		setContentView(R.layout.export_activity);
		final View progressbar = findViewById(R.id.export_progressbar_button_insta);
		// Hidden until the square copy for INSTAGRAM is being written.
		progressbar.setVisibility(View.GONE);
		final Intent in = getIntent();

		findViewById(R.id.export_activity_button_garally).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String path = in.getStringExtra("gallary_save_path");
					BaseFileService.copyFileToPath(in.getStringExtra("origin_path"), path);
					BaseImageService.saveMediaEntry(SKNewMainActivity.this, path, null, null, 0, 0, null, in.getStringExtra("pic_type"));
					SHInterfaceUtility.simpleToast(SKNewMainActivity.this, getString(R.string.save_to_sd_success_msg));
					// Finishes only after the copy and the media entry succeed; on IOException the
					// screen stays so the user can try again.
					finish();
				} catch (IOException e) {
					e.printStackTrace();
					SHInterfaceUtility.simpleToast(SKNewMainActivity.this, getString(R.string.save_to_sd_err_msg));
				}
			}
		});
		findViewById(R.id.export_activity_button_sns).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SKNewMainActivity.this, SKMainActivity.class);
				// Forwards the same uri, which SKMainActivity requires.
				intent.putExtra(Intent.EXTRA_STREAM, (Uri) in.getParcelableExtra(Intent.EXTRA_STREAM));
				startActivity(intent);
			}
		});
		findViewById(R.id.export_activity_button_other).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/png");
				boolean installed = false;
				// Lists every activity that takes an image/png ACTION_SEND and looks for one in
				// the INSTAGRAM package; |= keeps the flag true once one is found.
				for (ResolveInfo info : getPackageManager().queryIntentActivities(share, 0)) {
					installed |= INSTAGRAM.equals(info.activityInfo.packageName);
				}
				if (!installed) {
					// Without that package the user is offered its store page instead, and nothing
					// is written.
					askDownload();
					return;
				}
				progressbar.setVisibility(View.VISIBLE);
				final String squarePath = in.getStringExtra("insta_pic_tmp_path");
				// setPackage limits the chooser to activities of that package.
				share.setPackage(INSTAGRAM);
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Have_shared_a_picture_from_Solvalix, in.getStringExtra("app_name")));
				// The uri is set before the file exists; the chooser starts only after writeSquare
				// has written it.
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(squarePath)));
				new Thread() {
					public void run() {
						// Decoding and compressing run off the UI thread; the result comes back
						// through runOnUiThread.
						final boolean written = writeSquare(in.getStringExtra("origin_path"), squarePath);
						runOnUiThread(new Runnable() {
							public void run() {
								progressbar.setVisibility(View.GONE);
								if (written) {
									startActivity(Intent.createChooser(share, getString(R.string.share_to_instagram)));
								} else {
									SHInterfaceUtility.simpleToast(SKNewMainActivity.this, getString(R.string.save_to_sd_err_msg));
								}
							}
						});
					}
				}.start();
			}
		});
		findViewById(R.id.export_activity_button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** Draws the picture centred on a white square as wide as its longer side. */
	boolean writeSquare(String src, String dst) {
		Bitmap picture = BitmapFactory.decodeFile(src);
		if (picture == null) {
			return false;
		}
		// An 800x600 picture gives side 800 and is drawn at (0, 100), leaving white bands of 100
		// above and below.
		int side = Math.max(picture.getWidth(), picture.getHeight());
		Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(square);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(picture, (side - picture.getWidth()) / 2F, (side - picture.getHeight()) / 2F, null);
		// The square now holds the pixels, so the decoded picture can be freed.
		picture.recycle();
		try {
			// Creates any missing folders of the target path.
			new File(dst).getParentFile().mkdirs();
			// PNG is lossless, so 100 is only the quality hint the call takes.
			new BaseImageService(this).bitmapToFile(square, dst, Bitmap.CompressFormat.PNG, 100);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// The square is freed after both a written file and an IOException.
			square.recycle();
		}
	}

	private void askDownload() {
		new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.download_instagram_first)
				.setPositiveButton(R.string.cancel, null)
				.setNegativeButton(R.string.download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A market uri opens the store listing for the INSTAGRAM package.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + INSTAGRAM)));
					}
				}).show();
	}
}
