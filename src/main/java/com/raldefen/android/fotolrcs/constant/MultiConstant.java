package com.raldefen.android.fotolrcs.constant;

import android.os.Environment;

/**
 * PHOTO_RESULT is a bare file name. Every reader and writer joins it to SDCARD_TEMP_FOLDER_NAME.
 */
public class MultiConstant {
	// work folder of the multi-lens camera, ends with "/"
	public static final String SDCARD_TEMP_FOLDER_NAME = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Solvalix/MULTILENS/.Temp/";
	// composed result of the last scene
	public static final String PHOTO_RESULT = "collage_result.jpg";
}
