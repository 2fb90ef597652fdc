/*
 * Shows the authorization page from the "url" extra in a WebView. Each time it resumes, it checks
 * the wyuri preferences that SHWyCallbackActivity writes. Once a URI is there, it returns it as
 * the "URI" extra with RESULT_OK, clears the preferences and finishes.
 */
package com.pelrero.wy.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.solvalix.lib.sharekit.R;
import com.raldefen.android.common.activity.FActivity;

public class SHWyOauthActivity extends FActivity {
	private final static String KEY = "wyuri";
	private final static String WYURIVAL = "wyurival";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wy_web);
		WebView wv = (WebView) findViewById(R.id.WebView_wy);
		Intent i = getIntent();
		if (!i.equals(null)) {
			Bundle b = i.getExtras();
			// Without a "url" extra the WebView stays empty.
			if (b != null && b.containsKey("url")) {
				String url = b.getString("url");
				// Turns on JavaScript and zoom controls before the page loads.
				wv.getSettings().setJavaScriptEnabled(true);
				wv.getSettings().setSupportZoom(true);
				wv.getSettings().setBuiltInZoomControls(true);
				wv.loadUrl(url);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences prefs = getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// Null until the callback activity has stored a redirect, so the screen stays open.
		String uri = prefs.getString(WYURIVAL, null);
		if (uri != null) {
			Bundle bundle = new Bundle();
			bundle.putString("URI", uri);
			setResult(Activity.RESULT_OK, getIntent().putExtras(bundle));

			prefs = getSharedPreferences(KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Clears the stored URI so a later login does not return at once with an old value.
			editor.clear();
			editor.commit();

			finish();
		}

	}

}
