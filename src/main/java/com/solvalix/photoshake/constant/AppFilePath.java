/*
 * Builds file paths under an app root folder named after the app_name string resource. The root is
 * on external storage when it is mounted and under the app's internal files directory otherwise.
 * Each method recomputes the path on every call, so the result follows the current storage state.
 */
package com.solvalix.photoshake.constant;

import android.content.Context;
import android.os.Environment;

import kankan.wheel.R;

public class AppFilePath
{
	public static final String EXPORT_IMAGE_TYPE = "image/png";
	public static final String EXPORT_IMAGE_EXT = ".png";
	
	public static String APP_PATH(Context context){
		String appPath = null;
		if (isExternalStorageAvailable())
		{
			// With storage mounted and an app name of "X", this gives "<external root>/X".
			appPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name);
		}
		else
		{
			appPath = context.getFilesDir().getAbsolutePath() + "/" + context.getString(R.string.app_name);
		}
		
		return appPath;
	}
	
	public static String FRAME_THUMB_FOLDER(Context context){
		// The thumbnail cache folder, read by FrameManager when it looks for saved thumbnails.
		String thumbFolder = APP_PATH(context) + "/.framethumb";
		return thumbFolder;
	}
	
	public static boolean isExternalStorageAvailable(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static final String EXPORT_IMAGE_TMP_PATH(Context context){
		return APP_PATH(context) + "/.export/export.png";
	}
	
	public static final String ICON_IMAGE_TMP_PATH(Context context){
		return APP_PATH(context) + "/.export/icon.png";
	}
	
	public static final String EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(Context context){
		return APP_PATH(context) + "/.export/export_instagram.png";
	}
}
