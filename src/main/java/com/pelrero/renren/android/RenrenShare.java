/*
 * Signs a user in to Renren with an OAuth 2 token taken from the redirect, then uploads photos and
 * sets statuses through the REST server. The LoginJob in showLoginDialog sets mToken first, then
 * fetches the user's name through users.getInfo and saves it. Every server call goes through rest,
 * which adds the common fields, computes sig, posts, and turns an answer carrying error_code into
 * an IOException. sendPhoto and uploadStatus build the method-specific fields and run rest inside
 * an inBackground job.
 */
package com.pelrero.renren.android;

import android.content.Context;
import android.os.Bundle;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.SHAuthDialog;
import com.pelrero.diguo.SHHttpUtil;
import com.pelrero.diguo.SHSessionPelreRo;
import com.raldefen.android.common.app.FAppUtil;

import java.io.IOException;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renren sharer: OAuth 2 login in an SHAuthDialog (token in the redirect's fragment), then calls
 * to the signed REST server (photos.upload, status.set) on worker threads.
 */
public class RenrenShare extends SHSessionPelreRo {

	public RenrenShare(Context context, PelreRoCallback callback) {
		super(context, callback, "RENREN", new RenrenSessionStore());
		mConsumerKey = FAppUtil.getMetaData(context, "RENREN_API_KEY");
		mConsumerSecret = FAppUtil.getMetaData(context, "RENREN_SECRET");
		mCallbackUrl = FAppUtil.getMetaData(context, "RENREN_CALLBACK_URL");
		mApiUrl = SHHttpUtil.getBaseUrl(context, "RENREN_API_URL");
	}

	@Override
	protected void showLoginDialog() {
		String url = mApiUrl + "oauth/authorize?client_id=" + SHHttpUtil.encode(mConsumerKey) + "&redirect_uri="
				+ SHHttpUtil.encode(mCallbackUrl) + "&response_type=token&display=touch"
				+ "&scope=photo_upload%20status_update";
		new SHAuthDialog(mContext, 0, R.drawable.renren_android_title_logo, url, mCallbackUrl,
				loginListener("access_token", true, new LoginJob() {
					public void run(String token, Bundle result) throws Exception {
						// This must come before rest below, which sends mToken as access_token.
						// Without it, users.getInfo would go out with whatever token mToken held
						// before.
						mToken = token;
						Bundle request = new Bundle();
						request.putString("method", "users.getInfo");
						request.putString("fields", "name");
						// users.getInfo answers with a JSON array, and only its first element is
						// read. An empty array throws JSONException.
						JSONObject user = new JSONArray(rest(request)).getJSONObject(0);
						mStore.save(token, null, user.getString("name"), mContext);
						result.putString("account", user.getString("uid"));
						result.putString("name", user.getString("name"));
						result.putString("communityID", "SHKRenren");
					}
				})).show();
	}

	/**
	 * Calls the REST server: adds the common parameters and sig, the MD5 of the sorted
	 * "name=value" text parameters followed by the secret (file parameters are not signed).
	 */
	private String rest(Bundle params) throws IOException, JSONException {
		// These fields are put into the caller's own Bundle. A reused Bundle would still hold the
		// old sig, which the loop below would then include in the new signature.
		params.putString("v", "1.0");
		params.putString("format", "JSON");
		params.putString("access_token", mToken);
		params.putString("call_id", String.valueOf(System.currentTimeMillis()));
		StringBuilder sig = new StringBuilder();
		// TreeSet orders the keys by String comparison, and the pairs are joined with no
		// separator. For keys a=1 and b=2 the signed text is "a=1b=2" followed by the secret.
		for (String k : new TreeSet<String>(params.keySet())) {
			// Byte arrays, such as the photo under upload, are left out of the signature but are
			// still posted.
			if (!(params.get(k) instanceof byte[])) {
				sig.append(k).append('=').append(params.getString(k));
			}
		}
		params.putString("sig", SHHttpUtil.md5(sig.append(mConsumerSecret).toString()));
		String answer = SHHttpUtil.post(mApiUrl + "restserver.do", params, null);
		// Only an answer beginning with { is checked for error_code. An array answer, like the one
		// from users.getInfo, passes through unchecked.
		if (answer.startsWith("{") && new JSONObject(answer).has("error_code")) {
			throw new IOException(answer);
		}
		return answer;
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.renren);
	}

	@Override
	public boolean sendPhoto(final String image, final String message) {
		inBackground(PHOTO_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle params = new Bundle();
				params.putString("method", "photos.upload");
				params.putString("caption", message);
				// The image bytes go under upload, which rest leaves unsigned, while the caption
				// is signed.
				params.putByteArray("upload", SHHttpUtil.readFile(image));
				rest(params);
			}
		});
		return true;
	}

	@Override
	public boolean uploadStatus(Context context, final String message) {
		inBackground(STATUS_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle params = new Bundle();
				params.putString("method", "status.set");
				params.putString("status", message);
				rest(params);
			}
		});
		return true;
	}
}
