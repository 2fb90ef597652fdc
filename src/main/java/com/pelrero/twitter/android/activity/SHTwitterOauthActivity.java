package com.pelrero.twitter.android.activity;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.SHOauthWebActivity;

/**
 * Shows the Twitter authorization page; the callback URI comes back through SHTwitterCallbackActivity.
 */
public class SHTwitterOauthActivity extends SHOauthWebActivity {

	public SHTwitterOauthActivity() {
		// The last three arguments must equal SHTwitterCallbackActivity's; both activities meet on
		// those names.
		super(R.layout.twitter_web, R.id.WebView_twitter, "TWITTER_CALLBACK_URL", SHTwitterCallbackActivity.class,
				"hoculicetwitteruri", "hoculicetwitterurival");
	}
}
