/*
 * A CacheInfo kept in its own iap_download_cache preferences file, apart from the others.
 */
package com.solvalix.photoshake.config;

import android.content.Context;

// 課金リソースのダウンロード状態
public class IapDownloadCacheInfo extends CacheInfo {

	public IapDownloadCacheInfo(Context context) {
		super(context, "iap_download_cache");
	}
}
