/*
 * String constants for the collage feature: parameter keys, camera cache names and modes, collage
 * cache modes, a fixed temporary folder, and the keys for the free-collage page cache.
 */
package com.solvalix.photoshake.constant;

public class CollageConstant
{
	// 参数常量
	public static final String COLLAGE_EDIT_MODEL_SELECT_BACKGROUND_PATH = "collage-edit-model-select-background-path";
	public static final String COLLAGE_EDIT_MODEL_SELECT_INDEX           = "collage-edit-model-select-index";
	
	public static final String COLLAGE_EDIT_FREE_SELECT_BACKGROUND_PATH = "collage-edit-model-select-background-path";
	public static final String COLLAGE_EDIT_FREE_SELECT_INDEX           = "collage-edit-free-select-index";
	
	/**
	 * Key for the index of the selected frame.
	 */
	public static final String EXTRA_SELECTED_FRAME_INDEX = "extra-selected-frame-index";
	
	// 相机缓存参数常量
	public static String CAMERA_PHOTO_CACHE_NAME = "camera-photo-cache-collage";
	/**
	 * Key whose expected values are the mode constants that follow it.
	 */
	public static String CAMERA_PHOTO_CACHE_MODE = "photo-cache-mode";
	public static String CAMERA_PHOTO_CACHE_MODE_COLLAGE = "photo-cache-mode-collage";
	public static String CAMERA_PHOTO_CACHE_MODE_MULTILENS = "photo-cache-mode-multilens";
	public static String CAMERA_PRO_CACHE_MODE_FRAME = "photo-cache-mode-pro-frame";
	public static String CAMERA_PRO_CACHE_MODE_EDIT = "photo-cache-mode-pro-edit";
	public static String CAMERA_PHOTO_CACHE_EXIT_NOCREATE = "photo-cache-exit-no-create";
	
	/**
	 * Key paired with the two collage cache mode values below it, model and free.
	 */
	public static String COLLAGE_CACHE_MODE_MODEL = "collage-cache-mode";
	public static String COLLAGE_CACHE_MODE_MODEL_MODEL = "collage-cache-mode-model";
	public static String COLLAGE_CACHE_MODE_MODEL_FREE = "collage-cache-mode-free";
		
	/**
	 * Absolute path ending in a slash, so a file name can be appended directly.
	 */
	public static String SDCARD_COLLAGE_LASTOPR_TEMP_FOLDER_NAME = "/sdcard/Solvalix/PHOTOSHAKE/COLLAGE/.Temp/";
	
	// 自由拼接页面缓存参数
	public static final String PRO_CACHE_FIRST_SETUPED = "pro_cache_first_setuped";
	public static final String PRO_CACHE_FRAME = "pro_cache_frame";
	public static final String PRO_CACHE_GRID_PICTURES = "pro_cache_grid_pictures";
	public static final String PRO_CACHE_RATIO = "pro_cache_ratio";
	public static final String PRO_CACHE_BACK_COLOR = "pro_cache_back_color";
	public static final String PRO_CACHE_PAINT_WIDTH = "pro_cache_paint_width";
	public static final String PRO_CACHE_PAINT_CORNER = "pro_cache_paint_corner";
	public static final String PRO_CACHE_BACK_PICTURE = "pro_cache_back_picture";
}
