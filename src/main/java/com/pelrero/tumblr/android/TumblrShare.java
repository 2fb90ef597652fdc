/*
 * Signs a user in to Tumblr with user name and password, then posts photos and text to that user's
 * blog. showLoginDialog shows tumblr_dialog; its positive button checks both fields and queues a
 * LOGIN job. That job trades the credentials for a token and secret, looks up the user's name, and
 * saves all three in TumblrSessionStore. post builds the blog URL from the saved name, so posting
 * depends on a completed login. Photo and text posts each run as an inBackground job.
 */
package com.pelrero.tumblr.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.SHHttpUtil;
import com.pelrero.diguo.SHSessionPelreRo;
import com.raldefen.android.common.app.FAppUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Tumblr sharer: user name and password login (xAuth) in the tumblr_dialog, then signed photo and
 * text posts to the user's blog on worker threads, results through a Handler.
 */
public class TumblrShare extends SHSessionPelreRo {

	public TumblrShare(Context context, PelreRoCallback callback) {
		super(context, callback, "TUMBLR", new TumblrSessionStore());
		mConsumerKey = FAppUtil.getMetaData(context, "TUMBLR_CONSUMER_KEY");
		mConsumerSecret = FAppUtil.getMetaData(context, "TUMBLR_CONSUMER_SECRET");
		// No callback URL is read, because this login never goes through a redirect.
		mApiUrl = SHHttpUtil.getBaseUrl(context, "TUMBLR_API_URL");
	}

	/** Asks for user name and password (tumblr_dialog) and trades them for a token (xAuth). */
	@Override
	protected void showLoginDialog() {
		final View view = LayoutInflater.from(mContext).inflate(R.layout.tumblr_dialog, null);
		new AlertDialog.Builder(mContext).setTitle(R.string.tumblr).setView(view)
				.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String username = ((EditText) view.findViewById(R.id.Tumblr_EditText_username)).getText()
								.toString();
						final String password = ((EditText) view.findViewById(R.id.Tumblr_EditTexts_userpwd)).getText()
								.toString();
						// Empty fields stop the login before any request is made. The toast names
						// the first missing field, user name before password, and loginFailed is
						// called instead of starting the job.
						if (username.length() == 0 || password.length() == 0) {
							Toast.makeText(mContext, username.length() == 0 ? R.string.pls_input_username
									: R.string.pls_input_password, Toast.LENGTH_SHORT).show();
							loginFailed();
							return;
						}
						inBackground(LOGIN, new Job() {
							public void run(Bundle result) throws Exception {
								String url = mApiUrl + "oauth/access_token";
								Bundle form = new Bundle();
								form.putString("x_auth_username", username);
								form.putString("x_auth_password", password);
								form.putString("x_auth_mode", "client_auth");
								// The form is handed to oauthHeader together with the consumer key
								// and secret, and with a null token and secret. The answer is a
								// query string parsed into a map:
								// oauth_token=a&oauth_token_secret=b gives a and b.
								Map<String, String> answer = SHHttpUtil.parseQuery(SHHttpUtil.post(url, form,
										SHHttpUtil.oauthHeader("POST", url, form, null, mConsumerKey, mConsumerSecret,
												null, null)));
								String token = answer.get("oauth_token");
								String secret = answer.get("oauth_token_secret");
								url = mApiUrl + "v2/user/info";
								// This second call is signed with the new token and secret. The
								// name read here is saved, returned as account and name, and later
								// becomes the blog host used by post.
								JSONObject user = new JSONObject(SHHttpUtil.get(url, SHHttpUtil.oauthHeader("GET", url,
										null, null, mConsumerKey, mConsumerSecret, token, secret)))
										.getJSONObject("response").getJSONObject("user");
								mStore.save(token, secret, user.getString("name"), mContext);
								result.putString("account", user.getString("name"));
								result.putString("name", user.getString("name"));
								result.putString("communityID", "SHKTumblr");
							}
						});
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loginFailed();
					}
				}).show();
	}

	/** No web login: no cookies to clear. */
	@Override
	public boolean logout(Context context) {
		// The session is cleared and completion is reported with code 0 at once, without any
		// server request.
		mStore.clear(mContext);
		callback.onLogoutComplete(0, "TUMBLR");
		return true;
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.tumblr);
	}

	/** Posts params as a new post of the user's blog, signed with the saved token. */
	private void post(Bundle params, boolean signForm) throws Exception {
		// With a saved name of jo, the target is v2/blog/jo.tumblr.com/post under mApiUrl.
		String url = mApiUrl + "v2/blog/" + mStore.getUName(mContext) + ".tumblr.com/post";
		// The answer is not inspected, so the job fails only if this call throws.
		SHHttpUtil.post(url, params, signedHeader("POST", url, signForm ? params : null));
	}

	@Override
	public boolean sendPhoto(final String image, final String message) {
		inBackground(PHOTO_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle params = new Bundle();
				params.putString("type", "photo");
				params.putString("caption", message);
				params.putByteArray("data", SHHttpUtil.readFile(image));
				// The photo form is not passed for signing (signForm false), while the text post
				// below passes its form.
				post(params, false);
			}
		});
		return true;
	}

	@Override
	public boolean uploadStatus(Context context, final String message) {
		inBackground(STATUS_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle params = new Bundle();
				params.putString("type", "text");
				params.putString("body", message);
				post(params, true);
			}
		});
		return true;
	}
}
