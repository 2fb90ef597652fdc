package com.pelrero.diguo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.app.FAppUtil;

/**
 * Shows a network's authorization page from the "url" extra; the redirect to the callback URL (the
 * meta-data under callbackKey) goes to the network's SHOauthCallbackActivity, which stores it in the
 * preferences file; on resume the stored callback URI is handed back as the activity result under
 * "URI".
 */
public abstract class SHOauthWebActivity extends FActivity {
	private final int mLayout;
	private final int mWebView;
	private final String mCallbackKey;
	private final Class<?> mCallbackActivity;
	private final String mPrefs;
	private final String mUriVal;

	public SHOauthWebActivity(int layout, int webView, String callbackKey, Class<?> callbackActivity,
			String prefs, String uriVal) {
		mLayout = layout;
		mWebView = webView;
		mCallbackKey = callbackKey;
		mCallbackActivity = callbackActivity;
		mPrefs = prefs;
		mUriVal = uriVal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mLayout);
		WebView webView = (WebView) findViewById(mWebView);
		String url = getIntent().getStringExtra("url");
		// Without a url extra the page stays blank; only a stored callback URI finishes the
		// activity.
		if (url != null) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView v, String url) {
					// The callback goes to the callback activity instead of loading here; that
					// activity stores it and finishes, which resumes this one.
					if (url.startsWith(FAppUtil.getMetaData(SHOauthWebActivity.this, mCallbackKey))) {
						Intent intent = new Intent(SHOauthWebActivity.this, mCallbackActivity);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						return true;
					}
					return false;
				}
			});
			webView.loadUrl(url);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences preferences = getSharedPreferences(mPrefs, Context.MODE_PRIVATE);
		// Runs on every resume, the first one included; a value found ends the login.
		String uriVal = preferences.getString(mUriVal, null);
		if (uriVal != null) {
			// The result reuses the starting intent, so its "url" extra comes back next to "URI".
			setResult(Activity.RESULT_OK, getIntent().putExtra("URI", uriVal));
			// Empties the whole preferences file, so the next login starts with no stored URI.
			preferences.edit().clear().commit();
			finish();
		}
	}
}
