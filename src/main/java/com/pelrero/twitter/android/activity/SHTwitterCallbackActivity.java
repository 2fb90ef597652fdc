package com.pelrero.twitter.android.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.app.FAppUtil;

/**
 * Finishing point for the Twitter redirect (scheme of TWITTER_CALLBACK_URL): stores the callback
 * URI where SHTwitterOauthActivity picks it up when it resumes.
 */
public class SHTwitterCallbackActivity extends FActivity {

	@Override
	public void onResume() {
		super.onResume();
		Uri uri = getIntent().getData();
		if (uri != null && uri.toString().startsWith(FAppUtil.getMetaData(this, "TWITTER_CALLBACK_URL"))) {
			getSharedPreferences("hoculicetwitteruri", Context.MODE_PRIVATE).edit()
					.putString("hoculicetwitterurival", uri.toString()).commit();
		}
		finish();
	}
}
