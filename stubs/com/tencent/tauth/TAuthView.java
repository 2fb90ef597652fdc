/*
 * Stand-in for com.tencent.tauth.TAuthView (Tencent Open API SDK): the QQ login page in a WebView.
 * When the page goes on to the "callback" URL it broadcasts com.tencent.auth.BROWSER (to this app
 * only) with access_token, expires_in, error and error_description from that URL, and closes.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TAuthView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent in = getIntent();
		final String callback = in.getStringExtra("callback");
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(callback)) {
					return false;
				}
				// the values come in the fragment, e.g. ...#access_token=..&expires_in=..
				Uri values = Uri.parse("x://x?" + url.substring(Math.max(url.indexOf('#'), url.indexOf('?')) + 1));
				Intent result = new Intent("com.tencent.auth.BROWSER");
				result.setPackage(getPackageName());
				for (String key : new String[] { "access_token", "expires_in", "error", "error_description" }) {
					result.putExtra(key, values.getQueryParameter(key));
				}
				sendBroadcast(result);
				finish();
				return true;
			}
		});
		webView.loadUrl(TencentOpenAPI.baseURL() + "/oauth2.0/authorize?response_type=token&client_id="
				+ Uri.encode(in.getStringExtra("client_id")) + "&scope=" + Uri.encode(in.getStringExtra("scope"))
				+ "&redirect_uri=" + Uri.encode(callback));
	}
}
