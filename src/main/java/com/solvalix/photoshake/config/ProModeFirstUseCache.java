/*
 * A CacheInfo kept in its own pro_mode_first_use preferences file, apart from every other cache.
 */
package com.solvalix.photoshake.config;

import android.content.Context;

// Pro モード初回利用フラグ (ProModeCache.clear で消えない)
public class ProModeFirstUseCache extends CacheInfo {

	public ProModeFirstUseCache(Context context) {
		super(context, "pro_mode_first_use");
	}
}
