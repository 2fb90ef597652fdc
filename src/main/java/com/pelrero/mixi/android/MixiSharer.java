package com.pelrero.mixi.android;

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

import org.json.JSONObject;

/**
 * mixi sharer: OAuth 2 login in an SHAuthDialog (an authorization code in the redirect, traded
 * for a token), then the photo as the body of a mediaItems post and voice statuses.
 */
public class MixiSharer extends AbstractPelreRoImpl {
	private final int PHOTO_UPLOAD = 10001;
	private final int STATUS_UPLOAD = 10002;
	private final int LOGIN = 10003;
	private String CALLBACKURL = "mixi-connect://success";
	private String mApiUrl;
	private String mConsumerKey;
	private String mConsumerSecret;
	private String mAccessToken;
	private boolean isSendConfiged;
	private ShareHandler handler;

	public MixiSharer(Context context, PelreRoCallback callback) {
		super(context, callback);
		mConsumerKey = FAppUtil.getMetaData(context, "MIXI_CONSUMER_KEY");
		mConsumerSecret = FAppUtil.getMetaData(context, "MIXI_CONSUMER_SECRET");
		CALLBACKURL = FAppUtil.getMetaData(context, "MIXI_CALLBACK_URL");
		mApiUrl = SHHttpUtil.getBaseUrl(context, "MIXI_API_URL");
		isSendConfiged = MixiSessionStore.getSend(mContext);
		if (!didConfiguration()) {
			isSendConfiged = false;
			MixiSessionStore.setSend(mContext, isSendConfiged);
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
		String url = mApiUrl + "connect_authorize?client_id=" + SHHttpUtil.encode(mConsumerKey)
				+ "&response_type=code&display=touch&scope=r_profile%20w_photo%20w_voice";
		new SHAuthDialog(mContext, R.style.Theme_MixiDialogTheme, 0, url, CALLBACKURL,
				new SHAuthDialog.AuthListener() {
					@Override
					public void onComplete(Uri uri) {
						final String authCode = uri.getQueryParameter("code");
						if (authCode == null) {
							callback.onLoginComplete(1, "MIXI", null);
							return;
						}
						new Thread() {
							public void run() {
								Bundle params = new Bundle();
								int code = 0;
								try {
									Bundle request = new Bundle();
									request.putString("grant_type", "authorization_code");
									request.putString("client_id", mConsumerKey);
									request.putString("client_secret", mConsumerSecret);
									request.putString("code", authCode);
									request.putString("redirect_uri", CALLBACKURL);
									String token = new JSONObject(SHHttpUtil.post(mApiUrl + "token", request, null))
											.getString("access_token");
									JSONObject me = new JSONObject(SHHttpUtil.get(mApiUrl + "people/@me/@self",
											"OAuth " + token)).getJSONObject("entry");
									MixiSessionStore.save(token, null, me.getString("displayName"), mContext);
									params.putString("account", me.getString("id"));
									params.putString("name", me.getString("displayName"));
									params.putString("communityID", "SHKMixi");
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
						callback.onLoginComplete(1, "MIXI", null);
					}
				}).show();
	}

	@Override
	public boolean logout(Context context) {
		MixiSessionStore.clear(mContext);
		CookieSyncManager.createInstance(mContext);
		CookieManager.getInstance().removeSessionCookie();
		callback.onLogoutComplete(0, "MIXI");
		return true;
	}

	@Override
	public boolean didConfiguration() {
		mAccessToken = MixiSessionStore.restore(mContext);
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
		return mContext.getString(R.string.mixi);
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

	/** The picture is the request body, the message its title; PNG files go as image/png. */
	@Override
	public boolean sendPhoto(final String image, final String message) {
		new Thread() {
			public void run() {
				int code = 0;
				try {
					SHHttpUtil.request("POST", mApiUrl + "photo/mediaItems/@me/@self/@default?title="
							+ SHHttpUtil.encode(message), SHHttpUtil.readFile(image),
							image.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg", "OAuth " + mAccessToken);
				} catch (IOException e) {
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
					SHHttpUtil.post(mApiUrl + "voice/statuses", params, "OAuth " + mAccessToken);
				} catch (IOException e) {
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
					MixiSessionStore.setSend(mContext, true);
				}
				callback.onLoginComplete(msg.arg1, "MIXI", (Bundle) msg.obj);
			} else if (msg.what == PHOTO_UPLOAD) {
				callback.onUploadComplete("", "MIXI", msg.arg1);
			} else if (msg.what == STATUS_UPLOAD) {
				callback.onUploadStatus("", "MIXI", msg.arg1);
			}
		}
	}
}
