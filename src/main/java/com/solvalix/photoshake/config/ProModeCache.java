/*
 * A CacheInfo kept in its own pro_mode_cache preferences file.
 */
package com.solvalix.photoshake.config;

import android.content.Context;

// Pro エディタの前回のセッション
public class ProModeCache extends CacheInfo {

	public ProModeCache(Context context) {
		super(context, "pro_mode_cache");
	}
}
