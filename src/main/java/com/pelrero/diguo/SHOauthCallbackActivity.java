package com.pelrero.diguo;

import android.content.Context;
import android.net.Uri;

import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.app.FAppUtil;

/**
 * Finishing point for a network's redirect (scheme of the meta-data under callbackKey): stores the
 * callback URI in the preferences file where the network's SHOauthWebActivity picks it up when it
 * resumes.
 */
public abstract class SHOauthCallbackActivity extends FActivity {
	private final String mCallbackKey;
	private final String mPrefs;
	private final String mUriVal;

	public SHOauthCallbackActivity(String callbackKey, String prefs, String uriVal) {
		mCallbackKey = callbackKey;
		mPrefs = prefs;
		mUriVal = uriVal;
	}

	@Override
	public void onResume() {
		super.onResume();
		Uri uri = getIntent().getData();
		// Only a URI starting with the configured callback is stored; the activity finishes either
		// way, which brings SHOauthWebActivity back.
		if (uri != null && uri.toString().startsWith(FAppUtil.getMetaData(this, mCallbackKey))) {
			// commit writes synchronously, so the value is in place before SHOauthWebActivity
			// resumes and reads it.
			getSharedPreferences(mPrefs, Context.MODE_PRIVATE).edit().putString(mUriVal, uri.toString()).commit();
		}
		finish();
	}
}
