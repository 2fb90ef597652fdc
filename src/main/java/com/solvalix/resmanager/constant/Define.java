package com.solvalix.resmanager.constant;

import android.content.Context;
import android.content.pm.PackageManager;

public class Define {
	public enum ResType {
		JIGFREE, JIGTEMP, JIGPRO
	}

	public static final String RES_TYPE_KEY = "RES_TYPE_KEY";
	public static final String RES_SERVER_KEY = "RES_SERVER_URL";

	/**
	 * Base address of the resource server, ending with "/": the system property RES_SERVER_URL
	 * wins over the manifest meta-data of the same name.
	 */
	public static String getServerUrl(Context context) {
		String url = System.getProperty(RES_SERVER_KEY);
		if (url == null) {
			try {
				url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).metaData.getString(RES_SERVER_KEY);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return url.endsWith("/") ? url : url + "/";
	}
}
