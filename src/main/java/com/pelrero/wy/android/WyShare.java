package com.pelrero.wy.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.AbstractPelreRoImpl;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.SHHttpUtil;
import com.pelrero.wy.android.activity.SHWyOauthActivity;
import com.raldefen.android.common.app.FAppUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * NetEase Weibo sharer: OAuth 1 login through SHWyOauthActivity (the browser's redirect comes back
 * through SHWyCallbackActivity), then signed posts to statuses/upload and statuses/update on worker
 * threads, results through a Handler.
 */
public class WyShare extends AbstractPelreRoImpl {
	private final int PHOTO_UPLOAD = 10001;
	private final int STATUS_UPLOAD = 10002;
	private final int LOGIN = 10003;
	private final int AUTHORIZE = 10004;
	private String CALLBACKURL = "shwy:///";
	private String mApiUrl;
	private String CONSUMERKEY;
	private String CONSUMERSECRET;
	private String mToken;
	private String requestToken;
	private String requestTokenSecret;
	private boolean isSendConfiged;
	private ShareHandler handler;

	public WyShare(Context context, PelreRoCallback callback) {
		super(context, callback);
		CONSUMERKEY = FAppUtil.getMetaData(context, "NETEASE_WEIBO_CONSUMER_KEY");
		CONSUMERSECRET = FAppUtil.getMetaData(context, "NETEASE_WEIBO_CONSUMER_SECRET");
		CALLBACKURL = FAppUtil.getMetaData(context, "NETEASE_WEIBO_CALLBACK_URL");
		mApiUrl = SHHttpUtil.getBaseUrl(context, "NETEASE_WEIBO_API_URL");
		isSendConfiged = WySessionStore.getSend(mContext);
		if (!didConfiguration()) {
			isSendConfiged = false;
			WySessionStore.setSend(mContext, isSendConfiged);
		}
		handler = new ShareHandler();
	}

	/** Fetches a request token on a worker thread; the handler then opens the authorize page. */
	@Override
	public boolean login(Context context) {
		new Thread() {
			public void run() {
				int code = 0;
				try {
					String url = mApiUrl + "oauth/request_token";
					Bundle oauth = new Bundle();
					oauth.putString("oauth_callback", CALLBACKURL);
					Map<String, String> answer = SHHttpUtil.parseQuery(SHHttpUtil.get(url,
							SHHttpUtil.oauthHeader("GET", url, null, oauth, CONSUMERKEY, CONSUMERSECRET, null, null)));
					requestToken = answer.get("oauth_token");
					requestTokenSecret = answer.get("oauth_token_secret");
				} catch (Exception e) {
					e.printStackTrace();
					code = 1;
				}
				handler.obtainMessage(AUTHORIZE, code, 0).sendToTarget();
			}
		}.start();
		return true;
	}

	@Override
	public boolean logout(Context context) {
		WySessionStore.clear(mContext);
		CookieSyncManager.createInstance(mContext);
		CookieManager.getInstance().removeSessionCookie();
		callback.onLogoutComplete(0, "WANGYI");
		return true;
	}

	@Override
	public boolean didConfiguration() {
		mToken = WySessionStore.restore(mContext);
		return mToken != null;
	}

	@Override
	public boolean didSendConfiguration() {
		return isSendConfiged;
	}

	@Override
	public void setSendConfiguration(boolean isSend) {
		isSendConfiged = isSend;
	}

	/** Exchanges the verifier in the returned "URI" for the access token, on a worker thread. */
	@Override
	public boolean authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			callback.onLoginComplete(1, "WANGYI", null);
			return false;
		}
		final Uri uri = Uri.parse(data.getExtras().get("URI").toString());
		if (!uri.toString().startsWith(CALLBACKURL)) {
			return true;
		}
		new Thread() {
			public void run() {
				Bundle params = new Bundle();
				int code = 0;
				try {
					String url = mApiUrl + "oauth/access_token";
					Bundle oauth = new Bundle();
					oauth.putString("oauth_verifier", uri.getQueryParameter("oauth_verifier"));
					Map<String, String> answer = SHHttpUtil.parseQuery(SHHttpUtil.get(url, SHHttpUtil.oauthHeader(
							"GET", url, null, oauth, CONSUMERKEY, CONSUMERSECRET, requestToken, requestTokenSecret)));
					String token = answer.get("oauth_token");
					String secret = answer.get("oauth_token_secret");
					url = mApiUrl + "account/verify_credentials.json";
					JSONObject user = new JSONObject(SHHttpUtil.get(url, SHHttpUtil.oauthHeader("GET", url, null, null,
							CONSUMERKEY, CONSUMERSECRET, token, secret)));
					WySessionStore.save(token, secret, user.getString("screen_name"), mContext);
					params.putString("account", user.getString("id"));
					params.putString("name", user.getString("screen_name"));
					params.putString("communityID", "SHKNetEaseWeibo");
				} catch (Exception e) {
					e.printStackTrace();
					code = 1;
				}
				handler.obtainMessage(LOGIN, code, 0, params).sendToTarget();
			}
		}.start();
		return true;
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.wangyi);
	}

	@Override
	public boolean verifytheNetWork() {
		return true;
	}

	@Override
	public List<String> findFriends() {
		return null;
	}

	@Override
	public void getUserId() {
	}

	/** Posts params to statuses/name.json signed with the saved token. */
	private void post(String name, Bundle params, boolean signForm) throws Exception {
		String url = mApiUrl + "statuses/" + name + ".json";
		SHHttpUtil.post(url, params, SHHttpUtil.oauthHeader("POST", url, signForm ? params : null, null,
				CONSUMERKEY, CONSUMERSECRET, mToken, WySessionStore.getSecret(mContext)));
	}

	@Override
	public boolean sendPhoto(final String image, final String message) {
		new Thread() {
			public void run() {
				int code = 0;
				try {
					Bundle params = new Bundle();
					params.putString("status", message);
					params.putByteArray("pic", SHHttpUtil.readFile(image));
					post("upload", params, false);
				} catch (Exception e) {
					e.printStackTrace();
					code = 1;
				}
				handler.obtainMessage(PHOTO_UPLOAD, code, 0).sendToTarget();
			}
		}.start();
		return true;
	}

	@Override
	public boolean uploadStatus(Context context, final String message) {
		new Thread() {
			public void run() {
				int code = 0;
				try {
					Bundle params = new Bundle();
					params.putString("status", message);
					post("update", params, true);
				} catch (Exception e) {
					e.printStackTrace();
					code = 1;
				}
				handler.obtainMessage(STATUS_UPLOAD, code, 0).sendToTarget();
			}
		}.start();
		return true;
	}

	/** Built in the constructor, so the callbacks run on the constructing thread's Looper. */
	private class ShareHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == AUTHORIZE) {
				if (msg.arg1 != 0) {
					callback.onLoginComplete(1, "WANGYI", null);
					return;
				}
				// Drops a callback URI left from an earlier attempt, which SHWyOauthActivity would return
				// at once.
				mContext.getSharedPreferences("wyuri", 0).edit().clear().commit();
				Intent intent = new Intent(mContext, SHWyOauthActivity.class);
				intent.putExtra("url", mApiUrl + "oauth/authenticate?oauth_token=" + SHHttpUtil.encode(requestToken));
				((Activity) mContext).startActivityForResult(intent, 353637);
			} else if (msg.what == LOGIN) {
				if (msg.arg1 == 0) {
					didConfiguration();
					isSendConfiged = true;
					WySessionStore.setSend(mContext, true);
				}
				callback.onLoginComplete(msg.arg1, "WANGYI", (Bundle) msg.obj);
			} else if (msg.what == PHOTO_UPLOAD) {
				callback.onUploadComplete("", "WANGYI", msg.arg1);
			} else if (msg.what == STATUS_UPLOAD) {
				callback.onUploadStatus("", "WANGYI", msg.arg1);
			}
		}
	}
}
