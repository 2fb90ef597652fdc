package com.pelrero.wy.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.SHHttpUtil;
import com.pelrero.diguo.SHSessionPelreRo;
import com.pelrero.wy.android.activity.SHWyOauthActivity;
import com.raldefen.android.common.app.FAppUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * NetEase Weibo sharer: OAuth 1 login through SHWyOauthActivity (the browser's redirect comes back
 * through SHWyCallbackActivity), then signed posts to statuses/upload and statuses/update on worker
 * threads, results through a Handler.
 */
public class WyShare extends SHSessionPelreRo {

	public WyShare(Context context, PelreRoCallback callback) {
		super(context, callback, "WANGYI", new WySessionStore());
		mConsumerKey = FAppUtil.getMetaData(context, "NETEASE_WEIBO_CONSUMER_KEY");
		mConsumerSecret = FAppUtil.getMetaData(context, "NETEASE_WEIBO_CONSUMER_SECRET");
		mCallbackUrl = FAppUtil.getMetaData(context, "NETEASE_WEIBO_CALLBACK_URL");
		mApiUrl = SHHttpUtil.getBaseUrl(context, "NETEASE_WEIBO_API_URL");
	}

	/** Fetches a request token on a worker thread, then opens the authorize page. */
	@Override
	public boolean login(Context context) {
		// Drops a callback URI left from an earlier attempt, which SHWyOauthActivity would return at once.
		mContext.getSharedPreferences("wyuri", Context.MODE_PRIVATE).edit().clear().commit();
		requestToken(mApiUrl + "oauth/request_token", mApiUrl + "oauth/authenticate?oauth_token=",
				SHWyOauthActivity.class, 353637);
		return true;
	}

	/** Exchanges the verifier in the returned "URI" for the access token, on a worker thread. */
	@Override
	public boolean authorizeCallback(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked; any result passed here is treated as this login's.
		return loginScreenResult(resultCode, data, new Job() {
			public void run(Bundle result) throws Exception {
				Map<String, String> answer = accessToken(mApiUrl + "oauth/access_token");
				String token = answer.get("oauth_token");
				String secret = answer.get("oauth_token_secret");
				// Credentials are checked with the new token before anything is stored; a failure
				// here leaves the store untouched.
				String url = mApiUrl + "account/verify_credentials.json";
				JSONObject user = new JSONObject(SHHttpUtil.get(url, SHHttpUtil.oauthHeader("GET", url, null, null,
						mConsumerKey, mConsumerSecret, token, secret)));
				// screen_name is stored and shown; id becomes the account.
				mStore.save(token, secret, user.getString("screen_name"), mContext);
				result.putString("account", user.getString("id"));
				result.putString("name", user.getString("screen_name"));
				result.putString("communityID", "SHKNetEaseWeibo");
			}
		});
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.wangyi);
	}

	/** Posts params to statuses/name.json signed with the saved token. */
	private void post(String name, Bundle params, boolean signForm) throws Exception {
		// E.g. name "update" gives statuses/update.json.
		String url = mApiUrl + "statuses/" + name + ".json";
		// signForm false leaves the parameters out of the signature.
		SHHttpUtil.post(url, params, signedHeader("POST", url, signForm ? params : null));
	}

	@Override
	public boolean sendPhoto(final String image, final String message) {
		inBackground(PHOTO_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle params = new Bundle();
				params.putString("status", message);
				params.putByteArray("pic", SHHttpUtil.readFile(image));
				// False: the form holds the picture bytes and is left out of the signature.
				post("upload", params, false);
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
				// True: the text-only form is signed along with the URL.
				post("update", params, true);
			}
		});
		return true;
	}
}
