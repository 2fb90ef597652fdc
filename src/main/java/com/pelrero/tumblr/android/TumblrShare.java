package com.pelrero.tumblr.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.AbstractPelreRoImpl;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.SHHttpUtil;
import com.raldefen.android.common.app.FAppUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Tumblr sharer: user name and password login (xAuth) in the tumblr_dialog, then signed photo and
 * text posts to the user's blog on worker threads, results through a Handler.
 */
public class TumblrShare extends AbstractPelreRoImpl {
	private final int PHOTO_UPLOAD = 10001;
	private final int STATUS_UPLOAD = 10002;
	private final int LOGIN = 10003;
	private String mApiUrl;
	private String CONSUMERKEY;
	private String CONSUMERSECRET;
	private String mToken;
	private boolean isSendConfiged;
	private ShareHandler handler;

	public TumblrShare(Context context, PelreRoCallback callback) {
		super(context, callback);
		CONSUMERKEY = FAppUtil.getMetaData(context, "TUMBLR_CONSUMER_KEY");
		CONSUMERSECRET = FAppUtil.getMetaData(context, "TUMBLR_CONSUMER_SECRET");
		mApiUrl = SHHttpUtil.getBaseUrl(context, "TUMBLR_API_URL");
		isSendConfiged = TumblrSessionStore.getSend(mContext);
		if (!didConfiguration()) {
			isSendConfiged = false;
			TumblrSessionStore.setSend(mContext, isSendConfiged);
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

	/** Asks for user name and password (tumblr_dialog) and trades them for a token (xAuth). */
	private void showLoginDialog() {
		final View view = LayoutInflater.from(mContext).inflate(R.layout.tumblr_dialog, null);
		new AlertDialog.Builder(mContext).setTitle(R.string.tumblr).setView(view)
				.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String username = ((EditText) view.findViewById(R.id.Tumblr_EditText_username)).getText()
								.toString();
						final String password = ((EditText) view.findViewById(R.id.Tumblr_EditTexts_userpwd)).getText()
								.toString();
						if (username.length() == 0 || password.length() == 0) {
							Toast.makeText(mContext, username.length() == 0 ? R.string.pls_input_username
									: R.string.pls_input_password, Toast.LENGTH_SHORT).show();
							callback.onLoginComplete(1, "TUMBLR", null);
							return;
						}
						new Thread() {
							public void run() {
								Bundle params = new Bundle();
								int code = 0;
								try {
									String url = mApiUrl + "oauth/access_token";
									Bundle form = new Bundle();
									form.putString("x_auth_username", username);
									form.putString("x_auth_password", password);
									form.putString("x_auth_mode", "client_auth");
									Map<String, String> answer = SHHttpUtil.parseQuery(SHHttpUtil.post(url, form,
											SHHttpUtil.oauthHeader("POST", url, form, null, CONSUMERKEY, CONSUMERSECRET,
													null, null)));
									String token = answer.get("oauth_token");
									String secret = answer.get("oauth_token_secret");
									url = mApiUrl + "v2/user/info";
									JSONObject user = new JSONObject(SHHttpUtil.get(url, SHHttpUtil.oauthHeader("GET", url,
											null, null, CONSUMERKEY, CONSUMERSECRET, token, secret)))
											.getJSONObject("response").getJSONObject("user");
									TumblrSessionStore.save(token, secret, user.getString("name"), mContext);
									params.putString("account", user.getString("name"));
									params.putString("name", user.getString("name"));
									params.putString("communityID", "SHKTumblr");
								} catch (Exception e) {
									e.printStackTrace();
									code = 1;
								}
								handler.obtainMessage(LOGIN, code, 0, params).sendToTarget();
							}
						}.start();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onLoginComplete(1, "TUMBLR", null);
					}
				}).show();
	}

	@Override
	public boolean logout(Context context) {
		TumblrSessionStore.clear(mContext);
		callback.onLogoutComplete(0, "TUMBLR");
		return true;
	}

	@Override
	public boolean didConfiguration() {
		mToken = TumblrSessionStore.restore(mContext);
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

	/** The login dialog delivers its result itself. */
	@Override
	public boolean authorizeCallback(int requestCode, int resultCode, Intent data) {
		return true;
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.tumblr);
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

	/** Posts params as a new post of the user's blog, signed with the saved token. */
	private void post(Bundle params, boolean signForm) throws Exception {
		String url = mApiUrl + "v2/blog/" + TumblrSessionStore.getUName(mContext) + ".tumblr.com/post";
		SHHttpUtil.post(url, params, SHHttpUtil.oauthHeader("POST", url, signForm ? params : null, null,
				CONSUMERKEY, CONSUMERSECRET, mToken, TumblrSessionStore.getSecret(mContext)));
	}

	@Override
	public boolean sendPhoto(final String image, final String message) {
		new Thread() {
			public void run() {
				int code = 0;
				try {
					Bundle params = new Bundle();
					params.putString("type", "photo");
					params.putString("caption", message);
					params.putByteArray("data", SHHttpUtil.readFile(image));
					post(params, false);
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
					params.putString("type", "text");
					params.putString("body", message);
					post(params, true);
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
					TumblrSessionStore.setSend(mContext, true);
				}
				callback.onLoginComplete(msg.arg1, "TUMBLR", (Bundle) msg.obj);
			} else if (msg.what == PHOTO_UPLOAD) {
				callback.onUploadComplete("", "TUMBLR", msg.arg1);
			} else if (msg.what == STATUS_UPLOAD) {
				callback.onUploadStatus("", "TUMBLR", msg.arg1);
			}
		}
	}
}
