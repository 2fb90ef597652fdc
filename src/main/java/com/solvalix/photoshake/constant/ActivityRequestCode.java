/*
 * Integer request codes for activity launches: one to begin editing and two for the free and grid
 * background browsers.
 */
package com.solvalix.photoshake.constant;

public class ActivityRequestCode
{
	// Activity 请求码
	public static final int ACTIVITY_REQUEST_CODE_BEGIN_EDIT		  = 1001;
	
	public static final int FREE_BACKGROUND_BROWSER = 2001;
	public static final int GRID_BACKGROUND_BROWSER = 2002;
}
