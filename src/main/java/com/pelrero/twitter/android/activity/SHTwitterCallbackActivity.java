package com.pelrero.twitter.android.activity;

import com.pelrero.diguo.SHOauthCallbackActivity;

/**
 * Finishing point for the Twitter redirect: stores the callback URI for SHTwitterOauthActivity.
 */
public class SHTwitterCallbackActivity extends SHOauthCallbackActivity {

	public SHTwitterCallbackActivity() {
		// These three names must equal those SHTwitterOauthActivity passes.
		super("TWITTER_CALLBACK_URL", "hoculicetwitteruri", "hoculicetwitterurival");
	}
}
