package com.pelrero.qq.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.SHHttpUtil;
import com.pelrero.diguo.SHSessionPelreRo;
import com.pelrero.qq.android.activity.SHQQOauthActivity;
import com.raldefen.android.common.app.FAppUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * QQ Weibo (Tencent) sharer: OAuth 1 login through SHQQOauthActivity, then signed posts to t/add_pic
 * and t/add on worker threads, results through a Handler.
 */
public class QQShare extends SHSessionPelreRo {

	public QQShare(Context context, PelreRoCallback callback) {
		super(context, callback, "QQWEIBO", new QQSessionStore());
		mConsumerKey = FAppUtil.getMetaData(context, "QQ_WEIBO_CONSUMER_KEY");
		mConsumerSecret = FAppUtil.getMetaData(context, "QQ_WEIBO_CONSUMER_SECRET");
		mCallbackUrl = FAppUtil.getMetaData(context, "QQ_WEIBO_CALLBACK_URL");
		mApiUrl = SHHttpUtil.getBaseUrl(context, "QQ_WEIBO_API_URL");
	}

	/** Fetches a request token on a worker thread, then opens the authorize page. */
	@Override
	public boolean login(Context context) {
		requestToken(mApiUrl + "cgi-bin/request_token", mApiUrl + "cgi-bin/authorize?oauth_token=",
				SHQQOauthActivity.class, 373839);
		return true;
	}

	/** Exchanges the verifier in the returned "URI" for the access token, on a worker thread. */
	@Override
	public boolean authorizeCallback(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked; any result passed here is treated as this login's.
		return loginScreenResult(resultCode, data, new Job() {
			public void run(Bundle result) throws Exception {
				Map<String, String> answer = accessToken(mApiUrl + "cgi-bin/access_token");
				// A field missing from the answer is null here, and reaches the store and the
				// result as null.
				mStore.save(answer.get("oauth_token"), answer.get("oauth_token_secret"), answer.get("name"), mContext);
				// The name serves as both account and display name; no separate id is fetched.
				result.putString("account", answer.get("name"));
				result.putString("name", answer.get("name"));
				result.putString("communityID", "SHKQQWeibo");
			}
		});
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.qq_weibo);
	}

	/** Posts params to api/t/name signed with the saved token; fails unless the answer's ret is 0. */
	private void post(String name, Bundle params, boolean signForm) throws Exception {
		String url = mApiUrl + "api/t/" + name;
		// Added before signedHeader runs, so a signed form includes format=json too.
		params.putString("format", "json");
		String answer = SHHttpUtil.post(url, params, signedHeader("POST", url, signForm ? params : null));
		// ret must be 0. Any other value throws with the whole answer as message; a missing ret
		// throws JSONException.
		if (new JSONObject(answer).getInt("ret") != 0) {
			throw new Exception(answer);
		}
	}

	@Override
	public boolean sendPhoto(final String image, final String message) {
		inBackground(PHOTO_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle params = new Bundle();
				params.putString("content", message);
				params.putByteArray("pic", SHHttpUtil.readFile(image));
				// False: the form holds the picture bytes and is left out of the signature.
				post("add_pic", params, false);
			}
		});
		return true;
	}

	@Override
	public boolean uploadStatus(Context context, final String message) {
		inBackground(STATUS_UPLOAD, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle params = new Bundle();
				params.putString("content", message);
				// True: the text-only form is signed along with the URL.
				post("add", params, true);
			}
		});
		return true;
	}
}
