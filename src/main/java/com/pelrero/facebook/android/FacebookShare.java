/*
 * Shares to Facebook over plain HTTP calls to the Graph API. The app id and callback URL come from
 * manifest meta-data, and the Graph base URL from a system property or meta-data. Login opens an
 * SHAuthDialog and reads access_token from the redirect's fragment. A worker thread then asks for
 * "me", saves the token and user name in the store and returns account, name and communityID.
 * Photo and status posts run through inBackground, and their codes reach the callback through the
 * base class's handler.
 */
package com.pelrero.facebook.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.android.FacebookError;
import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.SHAuthDialog;
import com.pelrero.diguo.SHHttpUtil;
import com.pelrero.diguo.SHSessionPelreRo;
import com.raldefen.android.common.app.FAppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook sharer: OAuth 2 login in an SHAuthDialog (the token comes back in the redirect's
 * fragment), photo and status posts to the Graph API on worker threads, results through a Handler.
 */
public class FacebookShare extends SHSessionPelreRo {

	/**
	 * Paths such as "me/photos" are added straight onto mApiUrl, so the configured Graph URL must
	 * end in "/".
	 */
	public FacebookShare(Context context, PelreRoCallback callback) {
		super(context, callback, "FACEBOOK", new FacebookSessionStore());
		mConsumerKey = FAppUtil.getMetaData(context, "FACEBOOK_APP_ID");
		mCallbackUrl = FAppUtil.getMetaData(context, "FACEBOOK_CALLBACK_URL");
		mApiUrl = SHHttpUtil.getBaseUrl(context, "FACEBOOK_GRAPH_URL");
	}

	@Override
	protected void showLoginDialog() {
		// The true passed to loginListener below makes it read the token from the redirect's
		// fragment, not from its query.
		String url = mApiUrl + "dialog/oauth?client_id=" + SHHttpUtil.encode(mConsumerKey) + "&redirect_uri="
				+ SHHttpUtil.encode(mCallbackUrl) + "&type=user_agent&display=touch&scope=publish_stream";
		new SHAuthDialog(mContext, 0, R.drawable.facebook_icon, url, mCallbackUrl,
				loginListener("access_token", true, new LoginJob() {
					public void run(String token, Bundle result) throws Exception {
						JSONObject me = new JSONObject(SHHttpUtil.get(mApiUrl + "me?access_token="
								+ SHHttpUtil.encode(token), null));
						// No secret is stored because calls pass the token as a plain access_token
						// parameter. After this job succeeds, the LOGIN handler calls
						// didConfiguration to load it into mToken.
						mStore.save(token, null, me.getString("name"), mContext);
						result.putString("account", me.getString("id"));
						result.putString("name", me.getString("name"));
						result.putString("communityID", "SHKFacebook");
					}
				})).show();
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.facebook);
	}

	/** Ids of the user's friends; an error answer from the Graph API throws FacebookError. */
	@Override
	public List<String> findFriends() throws IOException, JSONException, FacebookError {
		JSONObject answer;
		try {
			// A status of 300 or more, or a network error, is rethrown as FacebookError with the
			// message "code answer". A malformed answer throws JSONException, and an empty "data"
			// array gives an empty list.
			answer = new JSONObject(SHHttpUtil.get(mApiUrl + "me/friends?access_token="
					+ SHHttpUtil.encode(mToken), null));
		} catch (IOException e) {
			throw new FacebookError(e.getMessage());
		}
		List<String> idList = new ArrayList<String>();
		JSONArray data = answer.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			idList.add(data.getJSONObject(i).getString("id"));
		}
		return idList;
	}

	@Override
	public boolean sendPhoto(final String image, final String message) {
		// This returns true at once. The result comes later through onUploadComplete with code 0,
		// or code 1 when any step throws, including reading a missing file.
		inBackground(PHOTO_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle params = new Bundle();
				params.putString("access_token", mToken);
				params.putString("message", message);
				// A byte[] value makes post send multipart/form-data, with this file as the part
				// "source".
				params.putByteArray("source", SHHttpUtil.readFile(image));
				SHHttpUtil.post(mApiUrl + "me/photos", params, null);
			}
		});
		return true;
	}

	@Override
	public boolean uploadStatus(Context context, final String message) {
		inBackground(STATUS_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle params = new Bundle();
				params.putString("access_token", mToken);
				params.putString("message", message);
				// No byte[] value is present, so the form is sent url-encoded.
				SHHttpUtil.post(mApiUrl + "me/feed", params, null);
			}
		});
		return true;
	}
}
