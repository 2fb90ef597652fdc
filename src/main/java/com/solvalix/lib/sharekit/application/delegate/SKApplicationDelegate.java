package com.solvalix.lib.sharekit.application.delegate;

import android.graphics.drawable.Drawable;

/**
 * What the share kit asks of the application: its top bar look, main background and whether
 * location may be attached.
 */
public interface SKApplicationDelegate {

	public Drawable getTopbarBGDrawable();

	public Drawable getTopbarRightButtonDrawable();

	public Drawable getTopbarLeftButtonDrawable();

	public Drawable getMainBGDrawable();

	/**
	 * Whether the share kit may attach the device location to a post.
	 */
	public boolean isLocationable();
}
