package com.pelrero.sina.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvalix.lib.sharekit.R;
import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.app.FAppUtil;

/**
 * Shows the Sina Weibo authorization page from the "url" extra and hands the callback URI back as an
 * activity result under "URI".
 */
public class SHSinaOauthActivity extends FActivity {
	private final static String KEY = "sinauri";
	private final static String URIVAL = "sinaurival";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sina_web);
		WebView webView = (WebView) findViewById(R.id.WebView_sina);
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView v, String url) {
					// the callback URL goes to SHSinaCallbackActivity, which stores it
					if (url.startsWith(FAppUtil.getMetaData(SHSinaOauthActivity.this, "SINA_WEIBO_CALLBACK_URL"))) {
						Intent intent = new Intent(SHSinaOauthActivity.this, SHSinaCallbackActivity.class);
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
		SharedPreferences preferences = getSharedPreferences(KEY, Context.MODE_PRIVATE);
		String uriVal = preferences.getString(URIVAL, null);
		if (uriVal != null) {
			setResult(Activity.RESULT_OK, getIntent().putExtra("URI", uriVal));
			preferences.edit().clear().commit();
			finish();
		}
	}
}
