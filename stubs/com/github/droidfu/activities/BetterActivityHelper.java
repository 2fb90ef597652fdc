// Stand-in for droid-fu's BetterActivityHelper (library not on Maven Central): only the member the app calls.
package com.github.droidfu.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class BetterActivityHelper {

	// a Yes/No dialog, built but not shown; both buttons call the listener
	public static AlertDialog newYesNoDialog(Context context, String title, String message, int iconResId,
			DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(iconResId)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener).create();
	}
}
