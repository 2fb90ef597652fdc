/*
 * Home screen: a button opens the mode choice dialog, another opens the info screen, a label shows
 * the package's versionName, and an upgrade button leads to the store page of PRO_PACKAGE only
 * when the app version value is normal.
 */
package com.solvalix.photoshake.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raldefen.android.common.support.SolvalixSupport;
import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.photoshake.activity.appinfo.AppInfoActivity;
import com.solvalix.photoshake.widget.ModeSelectDialog;

import kankan.wheel.R;

// ホーム画面
public class PhotoShakeActivity extends Activity {
	// Pro 版のパッケージ
	private static final String PRO_PACKAGE = "com.raldefen.android.ipfpro";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView because the no-title request must come
		// before any content is set.
		SHInterfaceUtility.setToFullScreen(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		findViewById(R.id.main_activity_button_begin_pick).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ModeSelectDialog(PhotoShakeActivity.this, R.style.mode_dialog_photoshake).show();
			}
		});

		findViewById(R.id.button_info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PhotoShakeActivity.this, AppInfoActivity.class));
			}
		});

		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the label shows nothing after the colon.
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.main_activity_textview_version)).setText(String.format("%s: %s",
				getString(R.string.version), version));

		// 無料版のみ Pro 版へのアップグレード
		View upgrade = findViewById(R.id.main_activity_button_upgrade);
		String appversion = SolvalixSupport.getAppVersionValue(this);
		// Only the exact value normal keeps the button; null or any other value hides it.
		if (appversion != null && appversion.contentEquals("normal")) {
			upgrade.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Without an app for the market uri the exception is caught and logged,
						// and nothing opens.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PRO_PACKAGE)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			upgrade.setVisibility(View.GONE);
		}
	}
}
