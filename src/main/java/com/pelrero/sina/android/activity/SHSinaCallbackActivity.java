package com.pelrero.sina.android.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.app.FAppUtil;

/**
 * Finishing point for the Sina Weibo redirect (scheme of SINA_WEIBO_CALLBACK_URL): stores the callback
 * URI where SHSinaOauthActivity picks it up when it resumes.
 */
public class SHSinaCallbackActivity extends FActivity {

	@Override
	public void onResume() {
		super.onResume();
		Uri uri = getIntent().getData();
		if (uri != null && uri.toString().startsWith(FAppUtil.getMetaData(this, "SINA_WEIBO_CALLBACK_URL"))) {
			getSharedPreferences("sinauri", Context.MODE_PRIVATE).edit()
					.putString("sinaurival", uri.toString()).commit();
		}
		finish();
	}
}
