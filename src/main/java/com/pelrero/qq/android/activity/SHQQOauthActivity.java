package com.pelrero.qq.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvalix.lib.sharekit.R;
import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.app.FAppUtil;

/**
 * Shows the QQ Weibo authorization page from the "url" extra; the redirect to the callback URL is
 * returned as the activity result under "URI" instead of being loaded.
 */
public class SHQQOauthActivity extends FActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qq_web);
		WebView webView = (WebView) findViewById(R.id.WebView_qq);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				// Prefix match: the redirect carries the verifier in its query, so the whole URL
				// is returned.
				if (url.startsWith(FAppUtil.getMetaData(SHQQOauthActivity.this, "QQ_WEIBO_CALLBACK_URL"))) {
					setResult(Activity.RESULT_OK, new Intent().putExtra("URI", url));
					finish();
					return true;
				}
				// Every other URL, the login pages included, loads in this WebView.
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
