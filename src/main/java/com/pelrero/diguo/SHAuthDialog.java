/*
 * Shows a web login page inside a dialog and watches each navigation in the page. The first
 * address that starts with the callback URL is not loaded: the dialog closes and the parsed URI
 * goes to the listener's onComplete. Backing out of the dialog reports onCancel instead. A
 * progress indicator and its label show while a page loads.
 */
package com.pelrero.diguo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvalix.lib.sharekit.R;

/**
 * In-app web login (layout client_authentication_dialog): shows the network's authorization page
 * and hands the redirect to the callback URL to the listener instead of loading it.
 */
public class SHAuthDialog extends Dialog {

	public interface AuthListener {
		void onComplete(Uri uri);

		void onCancel();
	}

	private String mUrl;
	private String mCallbackUrl;
	private int mIcon;
	private AuthListener mListener;

	/** icon is shown left of the title (0 for none). */
	public SHAuthDialog(Context context, int theme, int icon, String url, String callbackUrl,
			AuthListener listener) {
		super(context, theme);
		mIcon = icon;
		mUrl = url;
		mCallbackUrl = callbackUrl;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android needs requestWindowFeature to run before setContentView, so the icon check is
		// split around the layout call; an icon of 0 asks for no left-icon feature at all.
		if (mIcon != 0) {
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
		setContentView(R.layout.client_authentication_dialog);
		if (mIcon != 0) {
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, mIcon);
		}
		final View progress = findViewById(R.id.progress);
		final View progressLabel = findViewById(R.id.progressLabel);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The match is by prefix, so the callback address followed by a query or fragment
				// also counts. dismiss() runs before onComplete, and returning true stops the
				// WebView from loading the callback address.
				if (url.startsWith(mCallbackUrl)) {
					dismiss();
					mListener.onComplete(Uri.parse(url));
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
				progressLabel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				progressLabel.setVisibility(View.GONE);
			}
		});
		// This fires only on a cancel, such as the back key, and not on the dismiss() above, so a
		// finished login does not also report a cancel.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mListener.onCancel();
			}
		});
		// The load starts only after the client is set, so the first redirect is already watched.
		webView.loadUrl(mUrl);
	}
}
