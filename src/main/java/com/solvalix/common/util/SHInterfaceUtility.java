/*
 * Static UI helpers for window flags, dialogs, toasts and a view hit test. showMessage hands its
 * toast to the main looper so it works from worker threads.
 */
package com.solvalix.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class SHInterfaceUtility {

	public static void setToFullScreen(Activity activity) {
		// The no-title request comes first because requestWindowFeature must run before the
		// activity's content is set.
		setActivityNoTittle(activity);
		setActivityFullScreen(activity);
	}

	public static void setActivityFullScreen(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void setActivityNoTittle(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static ProgressDialog showProgressDialog(Context context, String title, String message) {
		// The true makes the dialog indeterminate, a spinner with no progress value.
		return ProgressDialog.show(context, title, message, true);
	}

	public static void simpleDialog(Context context, String title, String message) {
		// The OK button has a null listener, so pressing it only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void simpleToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	// どのスレッドからでも呼べる
	public static void showMessage(final Context context, final String message) {
		// Posting to the main looper runs the toast on the UI thread whatever thread calls this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				simpleToast(context, message);
			}
		});
	}

	public static boolean isPointInView(float x, float y, View v) {
		// Coordinates are local to the view; all four edges count as inside.
		return x >= 0 && x <= v.getWidth() && y >= 0 && y <= v.getHeight();
	}
}
