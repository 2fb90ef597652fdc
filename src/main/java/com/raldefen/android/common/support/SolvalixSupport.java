/*
 * Helpers for a separate photo-editing app identified by package name. They read this app's
 * channel from meta-data, check that the editor is installed at a minimum version, and open a
 * photo in it. checkSolvalixPSVersion needs to run before callSolvalixPSToEditPhoto, because the
 * latter starts the activity without catching ActivityNotFoundException.
 */
package com.raldefen.android.common.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.raldefen.android.common.R;
import com.raldefen.android.common.app.FAppUtil;

import java.io.File;

public class SolvalixSupport {

	// 写真編集アプリ (fotolrps) のパッケージ
	public static final String SOLVALIX_PS_PACKAGE = "com.raldefen.android.fotolrps";

	// ビルドのチャンネル ("normal" = 広告付きの無料版)
	public static String getAppVersionValue(Context context) {
		return FAppUtil.getMetaData(context, "APP_VERSION");
	}

	// 編集アプリが minVersionCode 以上で入っているか; 無い/古い場合はストアへの案内を出す
	public static boolean checkSolvalixPSVersion(final Activity activity, int minVersionCode) {
		int msg;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(SOLVALIX_PS_PACKAGE, 0);
			// A version code equal to minVersionCode passes. Only a lower code or a missing
			// package leads to the store dialog, with a message chosen for each case.
			if (info.versionCode >= minVersionCode) {
				return true;
			}
			msg = R.string.fotolrps_version_not_uptodate;
		} catch (PackageManager.NameNotFoundException e) {
			msg = R.string.fotolrps_not_installed_msg;
		}
		// show does not block, so false is returned at once whatever the user picks. The store
		// link opens only if some app handles market: links; otherwise the error is logged.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.fotolrps)
				.setMessage(msg)
				.setPositiveButton(R.string.goto_store, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + SOLVALIX_PS_PACKAGE)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		return false;
	}

	// 編集アプリで写真を開く
	public static void callSolvalixPSToEditPhoto(Activity activity, String srcPath, String previewPath,
			String editPath) {
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setPackage(SOLVALIX_PS_PACKAGE);
		// The source file is always sent with the type image/jpeg, whatever its real format.
		intent.setDataAndType(Uri.fromFile(new File(srcPath)), "image/jpeg");
		intent.putExtra("preview-path", previewPath);
		intent.putExtra("edit-path", editPath);
		activity.startActivity(intent);
	}
}
