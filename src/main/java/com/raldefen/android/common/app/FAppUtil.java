/*
 * Reads application meta-data values from the manifest as text, with one package lookup per call.
 */
package com.raldefen.android.common.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class FAppUtil {

	// manifest の <meta-data> の値 (無い場合は null)
	public static String getMetaData(Context ctx, String key) {
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle data = info.metaData;
			// A key that is absent and a key mapped to null both give null.
			if (data == null || data.get(key) == null) {
				return null;
			}
			// aapt stores numeric values as Integer
			return String.valueOf(data.get(key));
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package is not found, the error is logged and null is returned, as
			// for an absent key.
			e.printStackTrace();
			return null;
		}
	}
}
