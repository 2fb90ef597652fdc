/*
 * A CacheInfo kept in its own cache_mode preferences file.
 */
package com.solvalix.photoshake.config;

import android.content.Context;

// どのモード・エディタを最後に使ったか
public class CacheMode extends CacheInfo {

	public CacheMode(Context context) {
		super(context, "cache_mode");
	}
}
