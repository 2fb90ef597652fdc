/*
 * Handles the redirect sent to the callback URL. If the incoming URI starts with the
 * NETEASE_WEIBO_CALLBACK_URL metadata value, it saves the URI under wyurival in the wyuri
 * preferences, where SHWyOauthActivity picks it up on resume. It always finishes right away.
 */
package com.pelrero.wy.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.solvalix.lib.sharekit.R;
import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.app.FAppUtil;

public class SHWyCallbackActivity extends FActivity {
	private final static String KEY = "wyuri";
	private final static String WYURIVAL = "wyurival";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wy_web);
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent intent = getIntent();
		Uri uri = intent.getData();
		String CALLBACKURL = FAppUtil.getMetaData(this, "NETEASE_WEIBO_CALLBACK_URL");
		if (uri != null && uri.toString().startsWith(CALLBACKURL)) {
			SharedPreferences prefs = getSharedPreferences(KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(WYURIVAL, uri.toString());
			editor.commit();
		}
		// Finishes whether or not a URI was stored, so URIs that don't match are dropped and the
		// screen never stays open.
		finish();
	}

}
