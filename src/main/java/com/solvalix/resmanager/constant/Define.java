package com.solvalix.resmanager.constant;

import android.content.Context;

import com.raldefen.android.common.app.FAppUtil;

public class Define {
	public enum ResType {
		/**
		 * The names are used in urls, stored rows and folder paths. Renaming one makes valueOf
		 * fail on rows already stored.
		 */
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
			url = FAppUtil.getMetaData(context, RES_SERVER_KEY);
		}
		// The trailing '/' lets callers append paths directly.
		return url.endsWith("/") ? url : url + "/";
	}
}
