package com.pelrero.renren.android;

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
import com.pelrero.diguo.SHAuthDialog;
import com.pelrero.diguo.SHHttpUtil;
import com.raldefen.android.common.app.FAppUtil;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renren sharer: OAuth 2 login in an SHAuthDialog (token in the redirect's fragment), then calls
 * to the signed REST server (photos.upload, status.set) on worker threads.
 */
public class RenrenShare extends AbstractPelreRoImpl {
	private final int PHOTO_UPLOAD = 10001;
	private final int STATUS_UPLOAD = 10002;
	private final int LOGIN = 10003;
	private String CALLBACKURL = "rrconnect://success";
	private String mApiUrl;
	private String mApiKey;
	private String mSecret;
	private String mAccessToken;
	private boolean isSendConfiged;
	private ShareHandler handler;

	public RenrenShare(Context context, PelreRoCallback callback) {
		super(context, callback);
		mApiKey = FAppUtil.getMetaData(context, "RENREN_API_KEY");
		mSecret = FAppUtil.getMetaData(context, "RENREN_SECRET");
		CALLBACKURL = FAppUtil.getMetaData(context, "RENREN_CALLBACK_URL");
		mApiUrl = SHHttpUtil.getBaseUrl(context, "RENREN_API_URL");
		isSendConfiged = RenrenSessionStore.getSend(mContext);
		if (!didConfiguration()) {
			isSendConfiged = false;
			RenrenSessionStore.setSend(mContext, isSendConfiged);
		}
		handler = new ShareHandler();
	}

	/** The share screen calls this from a worker thread; the dialog is shown on the UI thread. */
	@Override
	public boolean login(Context context) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				showLoginDialog();
			}
		});
		return true;
	}

	private void showLoginDialog() {
		String url = mApiUrl + "oauth/authorize?client_id=" + SHHttpUtil.encode(mApiKey) + "&redirect_uri="
				+ SHHttpUtil.encode(CALLBACKURL) + "&response_type=token&display=touch"
				+ "&scope=photo_upload%20status_update";
		new SHAuthDialog(mContext, 0, R.drawable.renren_android_title_logo, url, CALLBACKURL,
				new SHAuthDialog.AuthListener() {
					@Override
					public void onComplete(Uri uri) {
						String fragment = uri.getEncodedFragment();
						final String token = fragment == null ? null
								: SHHttpUtil.parseQuery(fragment).get("access_token");
						if (token == null) {
							callback.onLoginComplete(1, "RENREN", null);
							return;
						}
						new Thread() {
							public void run() {
								Bundle params = new Bundle();
								int code = 0;
								try {
									mAccessToken = token;
									Bundle request = new Bundle();
									request.putString("method", "users.getInfo");
									request.putString("fields", "name");
									JSONObject user = new JSONArray(rest(request)).getJSONObject(0);
									RenrenSessionStore.save(token, null, user.getString("name"), mContext);
									params.putString("account", user.getString("uid"));
									params.putString("name", user.getString("name"));
									params.putString("communityID", "SHKRenren");
								} catch (Exception e) {
									e.printStackTrace();
									code = 1;
								}
								handler.obtainMessage(LOGIN, code, 0, params).sendToTarget();
							}
						}.start();
					}

					@Override
					public void onCancel() {
						callback.onLoginComplete(1, "RENREN", null);
					}
				}).show();
	}

	/**
	 * Calls the REST server: adds the common parameters and sig, the MD5 of the sorted
	 * "name=value" text parameters followed by the secret (file parameters are not signed).
	 */
	private String rest(Bundle params) throws IOException, JSONException {
		params.putString("v", "1.0");
		params.putString("format", "JSON");
		params.putString("access_token", mAccessToken);
		params.putString("call_id", String.valueOf(System.currentTimeMillis()));
		StringBuilder sig = new StringBuilder();
		for (String k : new TreeSet<String>(params.keySet())) {
			if (!(params.get(k) instanceof byte[])) {
				sig.append(k).append('=').append(params.getString(k));
			}
		}
		params.putString("sig", SHHttpUtil.md5(sig.append(mSecret).toString()));
		String answer = SHHttpUtil.post(mApiUrl + "restserver.do", params, null);
		if (answer.startsWith("{") && new JSONObject(answer).has("error_code")) {
			throw new IOException(answer);
		}
		return answer;
	}

	@Override
	public boolean logout(Context context) {
		RenrenSessionStore.clear(mContext);
		CookieSyncManager.createInstance(mContext);
		CookieManager.getInstance().removeSessionCookie();
		callback.onLogoutComplete(0, "RENREN");
		return true;
	}

	@Override
	public boolean didConfiguration() {
		mAccessToken = RenrenSessionStore.restore(mContext);
		return mAccessToken != null;
	}

	@Override
	public boolean didSendConfiguration() {
		return isSendConfiged;
	}

	@Override
	public void setSendConfiguration(boolean isSend) {
		isSendConfiged = isSend;
	}

	/** The login dialog delivers its result itself. */
	@Override
	public boolean authorizeCallback(int requestCode, int resultCode, Intent data) {
		return true;
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.renren);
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

	@Override
	public boolean sendPhoto(final String image, final String message) {
		new Thread() {
			public void run() {
				int code = 0;
				try {
					Bundle params = new Bundle();
					params.putString("method", "photos.upload");
					params.putString("caption", message);
					params.putByteArray("upload", SHHttpUtil.readFile(image));
					rest(params);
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
					params.putString("method", "status.set");
					params.putString("status", message);
					rest(params);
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
			if (msg.what == LOGIN) {
				if (msg.arg1 == 0) {
					didConfiguration();
					isSendConfiged = true;
					RenrenSessionStore.setSend(mContext, true);
				}
				callback.onLoginComplete(msg.arg1, "RENREN", (Bundle) msg.obj);
			} else if (msg.what == PHOTO_UPLOAD) {
				callback.onUploadComplete("", "RENREN", msg.arg1);
			} else if (msg.what == STATUS_UPLOAD) {
				callback.onUploadStatus("", "RENREN", msg.arg1);
			}
		}
	}
}
