package com.pelrero.sina.android.activity;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.SHOauthWebActivity;

/**
 * Shows the Sina Weibo authorization page; the callback URI comes back through SHSinaCallbackActivity.
 */
public class SHSinaOauthActivity extends SHOauthWebActivity {

	public SHSinaOauthActivity() {
		// The last three arguments must equal SHSinaCallbackActivity's; both activities meet on
		// those names.
		super(R.layout.sina_web, R.id.WebView_sina, "SINA_WEIBO_CALLBACK_URL", SHSinaCallbackActivity.class,
				"sinauri", "sinaurival");
	}
}
