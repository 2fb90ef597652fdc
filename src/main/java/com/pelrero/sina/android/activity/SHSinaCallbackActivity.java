package com.pelrero.sina.android.activity;

import com.pelrero.diguo.SHOauthCallbackActivity;

/**
 * Finishing point for the Sina Weibo redirect: stores the callback URI for SHSinaOauthActivity.
 */
public class SHSinaCallbackActivity extends SHOauthCallbackActivity {

	public SHSinaCallbackActivity() {
		// These three names must equal those SHSinaOauthActivity passes.
		super("SINA_WEIBO_CALLBACK_URL", "sinauri", "sinaurival");
	}
}
