/*
 * Signs a user in to mixi by OAuth 2, then posts photos and voice statuses with the saved token.
 * showLoginDialog opens the authorize page in an SHAuthDialog. Its LoginJob trades the code for an
 * access token, reads the user's own profile, saves the token and display name in the
 * MixiSessionStore, and fills result with account, name and communityID. sendPhoto and
 * uploadStatus each hand a Job to inBackground and return a constant true, so the outcome of the
 * post is never carried by the return value.
 */
package com.pelrero.mixi.android;

import android.content.Context;
import android.os.Bundle;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.SHAuthDialog;
import com.pelrero.diguo.SHHttpUtil;
import com.pelrero.diguo.SHSessionPelreRo;
import com.raldefen.android.common.app.FAppUtil;

import org.json.JSONObject;

/**
 * mixi sharer: OAuth 2 login in an SHAuthDialog (an authorization code in the redirect, traded
 * for a token), then the photo as the body of a mediaItems post and voice statuses.
 */
public class MixiSharer extends SHSessionPelreRo {

	public MixiSharer(Context context, PelreRoCallback callback) {
		super(context, callback, "MIXI", new MixiSessionStore());
		// Each of these values comes from the app manifest's meta-data through FAppUtil, which
		// gives null when a key is absent.
		mConsumerKey = FAppUtil.getMetaData(context, "MIXI_CONSUMER_KEY");
		mConsumerSecret = FAppUtil.getMetaData(context, "MIXI_CONSUMER_SECRET");
		mCallbackUrl = FAppUtil.getMetaData(context, "MIXI_CALLBACK_URL");
		mApiUrl = SHHttpUtil.getBaseUrl(context, "MIXI_API_URL");
	}

	@Override
	protected void showLoginDialog() {
		// The scope asks for profile read plus photo and voice write, one for each endpoint this
		// class calls. %20 is the already-encoded space between scopes.
		String url = mApiUrl + "connect_authorize?client_id=" + SHHttpUtil.encode(mConsumerKey)
				+ "&response_type=code&display=touch&scope=r_profile%20w_photo%20w_voice";
		new SHAuthDialog(mContext, R.style.Theme_MixiDialogTheme, 0, url, mCallbackUrl,
				loginListener("code", false, new LoginJob() {
					public void run(String authCode, Bundle result) throws Exception {
						Bundle request = new Bundle();
						request.putString("grant_type", "authorization_code");
						request.putString("client_id", mConsumerKey);
						request.putString("client_secret", mConsumerSecret);
						request.putString("code", authCode);
						request.putString("redirect_uri", mCallbackUrl);
						// The token must come first, because the profile call authenticates with
						// an "OAuth <token>" header. An answer without access_token makes
						// getString throw JSONException out of the job.
						String token = new JSONObject(SHHttpUtil.post(mApiUrl + "token", request, null))
								.getString("access_token");
						JSONObject me = new JSONObject(SHHttpUtil.get(mApiUrl + "people/@me/@self",
								"OAuth " + token)).getJSONObject("entry");
						// The token is saved with a null secret, since this OAuth 2 flow yields
						// none. The display name is stored as the user name, while account in the
						// result gets the profile id.
						mStore.save(token, null, me.getString("displayName"), mContext);
						result.putString("account", me.getString("id"));
						result.putString("name", me.getString("displayName"));
						result.putString("communityID", "SHKMixi");
					}
				})).show();
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.mixi);
	}

	/** The picture is the request body, the message its title; PNG files go as image/png. */
	@Override
	public boolean sendPhoto(final String image, final String message) {
		inBackground(PHOTO_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				// The file bytes are the whole request body, and the message travels in the query
				// as the title. The content type depends only on the extension: "a.PNG" lowercases
				// to "a.png" and goes as image/png, while "a.gif" goes as image/jpeg.
				SHHttpUtil.request("POST", mApiUrl + "photo/mediaItems/@me/@self/@default?title="
						+ SHHttpUtil.encode(message), SHHttpUtil.readFile(image),
						image.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", "OAuth " + mToken);
			}
		});
		return true;
	}

	@Override
	public boolean uploadStatus(Context context, final String message) {
		inBackground(STATUS_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle params = new Bundle();
				params.putString("status", message);
				// The form holds the single status field and is authenticated with the same "OAuth
				// <token>" header form as the photo post.
				SHHttpUtil.post(mApiUrl + "voice/statuses", params, "OAuth " + mToken);
			}
		});
		return true;
	}
}
