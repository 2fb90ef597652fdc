package com.pelrero.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.android.FacebookError;
import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.AbstractPelreRoImpl;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.SHAuthDialog;
import com.pelrero.diguo.SHHttpUtil;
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
public class FacebookShare extends AbstractPelreRoImpl {
	private final int PHOTO_UPLOAD = 10001;
	private final int STATUS_UPLOAD = 10002;
	private final int LOGIN = 10003;
	private String CALLBACKURL = "fbconnect://success";
	private String mGraphUrl;
	private String mAppId;
	private String mAccessToken;
	private boolean isSendConfiged;
	private ShareHandler handler;

	public FacebookShare(Context context, PelreRoCallback callback) {
		super(context, callback);
		mAppId = FAppUtil.getMetaData(context, "FACEBOOK_APP_ID");
		CALLBACKURL = FAppUtil.getMetaData(context, "FACEBOOK_CALLBACK_URL");
		mGraphUrl = SHHttpUtil.getBaseUrl(context, "FACEBOOK_GRAPH_URL");
		isSendConfiged = FacebookSessionStore.getSend(mContext);
		if (!didConfiguration()) {
			isSendConfiged = false;
			FacebookSessionStore.setSend(mContext, isSendConfiged);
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
		String url = mGraphUrl + "dialog/oauth?client_id=" + SHHttpUtil.encode(mAppId) + "&redirect_uri="
				+ SHHttpUtil.encode(CALLBACKURL) + "&type=user_agent&display=touch&scope=publish_stream";
		new SHAuthDialog(mContext, 0, R.drawable.facebook_icon, url, CALLBACKURL,
				new SHAuthDialog.AuthListener() {
					@Override
					public void onComplete(Uri uri) {
						String fragment = uri.getEncodedFragment();
						final String token = fragment == null ? null
								: SHHttpUtil.parseQuery(fragment).get("access_token");
						if (token == null) {
							callback.onLoginComplete(1, "FACEBOOK", null);
							return;
						}
						new Thread() {
							public void run() {
								Bundle params = new Bundle();
								int code = 0;
								try {
									JSONObject me = new JSONObject(SHHttpUtil.get(mGraphUrl + "me?access_token="
											+ SHHttpUtil.encode(token), null));
									FacebookSessionStore.save(token, null, me.getString("name"), mContext);
									params.putString("account", me.getString("id"));
									params.putString("name", me.getString("name"));
									params.putString("communityID", "SHKFacebook");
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
						callback.onLoginComplete(1, "FACEBOOK", null);
					}
				}).show();
	}

	@Override
	public boolean logout(Context context) {
		FacebookSessionStore.clear(mContext);
		CookieSyncManager.createInstance(mContext);
		CookieManager.getInstance().removeSessionCookie();
		callback.onLogoutComplete(0, "FACEBOOK");
		return true;
	}

	@Override
	public boolean didConfiguration() {
		mAccessToken = FacebookSessionStore.restore(mContext);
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
		return mContext.getString(R.string.facebook);
	}

	@Override
	public boolean verifytheNetWork() {
		return true;
	}

	/** Ids of the user's friends; an error answer from the Graph API throws FacebookError. */
	@Override
	public List<String> findFriends() throws IOException, JSONException, FacebookError {
		JSONObject answer;
		try {
			answer = new JSONObject(SHHttpUtil.get(mGraphUrl + "me/friends?access_token="
					+ SHHttpUtil.encode(mAccessToken), null));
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
	public void getUserId() {
	}

	@Override
	public boolean sendPhoto(final String image, final String message) {
		new Thread() {
			public void run() {
				int code = 0;
				try {
					Bundle params = new Bundle();
					params.putString("access_token", mAccessToken);
					params.putString("message", message);
					params.putByteArray("source", SHHttpUtil.readFile(image));
					SHHttpUtil.post(mGraphUrl + "me/photos", params, null);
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
					params.putString("access_token", mAccessToken);
					params.putString("message", message);
					SHHttpUtil.post(mGraphUrl + "me/feed", params, null);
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
					FacebookSessionStore.setSend(mContext, true);
				}
				callback.onLoginComplete(msg.arg1, "FACEBOOK", (Bundle) msg.obj);
			} else if (msg.what == PHOTO_UPLOAD) {
				callback.onUploadComplete("", "FACEBOOK", msg.arg1);
			} else if (msg.what == STATUS_UPLOAD) {
				callback.onUploadStatus("", "FACEBOOK", msg.arg1);
			}
		}
	}
}
