package com.pelrero.diguo;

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

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Base of the sharers that speak HTTP themselves and keep their session in an SHSessionStore:
 * network work on worker threads, results through a Handler built in the constructor (so on the
 * constructing thread's Looper), the send flag persisted on login and reset when no session is
 * stored. Also the steps of an OAuth 1 login through a login screen.
 */
public abstract class SHSessionPelreRo extends AbstractPelreRoImpl {
	/**
	 * These are the message codes of the handler; AUTHORIZE is sent only by requestToken.
	 */
	protected static final int PHOTO_UPLOAD = 10001;
	protected static final int STATUS_UPLOAD = 10002;
	protected static final int LOGIN = 10003;
	private static final int AUTHORIZE = 10004;

	/** Work for a worker thread; it may put login details in result. */
	protected interface Job {
		void run(Bundle result) throws Exception;
	}

	/** Login work for a worker thread with the value the login dialog returned. */
	protected interface LoginJob {
		void run(String value, Bundle result) throws Exception;
	}

	/** The network's name in the callbacks, e.g. "FACEBOOK". */
	private final String mTag;
	protected final SHSessionStore mStore;
	/** The saved access token, null when logged out. */
	protected String mToken;
	protected String mApiUrl;
	protected String mCallbackUrl;
	protected String mConsumerKey;
	protected String mConsumerSecret;
	private boolean isSendConfiged;
	private ShareHandler handler;
	private String requestToken;
	private String requestTokenSecret;
	private String authorizeUrl;
	private Class<?> loginScreen;
	private int loginRequestCode;
	private String verifier;

	public SHSessionPelreRo(Context context, PelreRoCallback callback, String tag, SHSessionStore store) {
		super(context, callback);
		mTag = tag;
		mStore = store;
		// A send flag left on from an earlier session is reset when no token is stored, so a
		// logged-out network starts unselected.
		isSendConfiged = mStore.getSend(mContext);
		if (!didConfiguration()) {
			isSendConfiged = false;
			mStore.setSend(mContext, isSendConfiged);
		}
		// new Handler() binds to the current thread's Looper and throws on a thread without one.
		handler = new ShareHandler();
	}

	/** The share screen calls this from a worker thread; the login dialog is shown on the UI thread. */
	@Override
	public boolean login(Context context) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				showLoginDialog();
			}
		});
		// true only means the dialog was queued; the outcome arrives through onLoginComplete.
		return true;
	}

	/** The network's login dialog; sharers with a login screen of their own override login instead. */
	protected void showLoginDialog() {
	}

	/**
	 * Listens to a login dialog: the value of name in the redirect's fragment (inFragment, an OAuth 2
	 * token) or query goes to job on a worker thread; no value, or a cancel, is a failed login.
	 */
	protected SHAuthDialog.AuthListener loginListener(final String name, final boolean inFragment,
			final LoginJob job) {
		return new SHAuthDialog.AuthListener() {
			@Override
			public void onComplete(Uri uri) {
				// Uri gives query parameters only from the query, so the fragment is parsed with
				// parseQuery.
				String fragment = uri.getEncodedFragment();
				final String value = !inFragment ? uri.getQueryParameter(name)
						: fragment == null ? null : SHHttpUtil.parseQuery(fragment).get(name);
				// A redirect without the value fails the login at once, with no worker thread.
				if (value == null) {
					loginFailed();
					return;
				}
				inBackground(LOGIN, new Job() {
					public void run(Bundle result) throws Exception {
						job.run(value, result);
					}
				});
			}

			@Override
			public void onCancel() {
				loginFailed();
			}
		};
	}

	protected void loginFailed() {
		callback.onLoginComplete(1, mTag, null);
	}

	/** Runs job on a worker thread; the handler gets what with 0 (done) or 1 (failed) and the result. */
	protected void inBackground(final int what, final Job job) {
		new Thread() {
			public void run() {
				// A fresh Bundle per job; it reaches the handler as msg.obj even on failure,
				// possibly half filled.
				Bundle result = new Bundle();
				int code = 0;
				try {
					job.run(result);
				} catch (Exception e) {
					e.printStackTrace();
					code = 1;
				}
				// arg1 carries the code, and handleMessage runs on the constructing thread.
				handler.obtainMessage(what, code, 0, result).sendToTarget();
			}
		}.start();
	}

	@Override
	public boolean logout(Context context) {
		// Also drops the stored send flag, which lives in the same preferences file.
		mStore.clear(mContext);
		// CookieSyncManager has to exist before CookieManager is used on older Android.
		CookieSyncManager.createInstance(mContext);
		CookieManager.getInstance().removeSessionCookie();
		callback.onLogoutComplete(0, mTag);
		return true;
	}

	@Override
	public boolean didConfiguration() {
		// Also reloads mToken from the store; LOGIN handling calls this to pick up the token the
		// job saved.
		mToken = mStore.restore(mContext);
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
	public boolean verifytheNetWork() {
		return true;
	}

	/** None by default. */
	@Override
	public List<String> findFriends() throws IOException, JSONException, FacebookError {
		// null, not an empty list, when the network has no friend lookup.
		return null;
	}

	@Override
	public void getUserId() {
	}

	/** The OAuth 1 header for a call signed with the consumer key and the saved token; form is signed too. */
	protected String signedHeader(String method, String url, Bundle form) {
		// The token secret is read from the store on each call; FacebookShare saves none.
		return SHHttpUtil.oauthHeader(method, url, form, null, mConsumerKey, mConsumerSecret, mToken,
				mStore.getSecret(mContext));
	}

	/** A GET signed with the consumer key (oauth: extra oauth_* values), its form answer as a map. */
	protected Map<String, String> oauthGet(String url, Bundle oauth, String token, String tokenSecret)
			throws IOException {
		return SHHttpUtil.parseQuery(SHHttpUtil.get(url, SHHttpUtil.oauthHeader("GET", url, null, oauth,
				mConsumerKey, mConsumerSecret, token, tokenSecret)));
	}

	/**
	 * OAuth 1 login: fetches a request token from url on a worker thread, then opens screen with
	 * authorizeUrl plus the token as "url" (for result requestCode).
	 */
	protected void requestToken(final String url, String authorizeUrl, Class<?> screen, int requestCode) {
		// Kept for the AUTHORIZE message, which opens the login screen once the request token has
		// arrived.
		this.authorizeUrl = authorizeUrl;
		loginScreen = screen;
		loginRequestCode = requestCode;
		inBackground(AUTHORIZE, new Job() {
			public void run(Bundle result) throws Exception {
				Bundle oauth = new Bundle();
				oauth.putString("oauth_callback", mCallbackUrl);
				// No token yet, so the signing key is the consumer secret followed by '&'.
				Map<String, String> answer = oauthGet(url, oauth, null, null);
				requestToken = answer.get("oauth_token");
				requestTokenSecret = answer.get("oauth_token_secret");
			}
		});
	}

	/**
	 * OAuth 1 login's end: takes the login screen's result; when its "URI" is the callback, job (on a
	 * worker thread) trades the verifier for the access token (accessToken) and saves the session.
	 */
	protected boolean loginScreenResult(int resultCode, Intent data, Job job) {
		// A cancelled login screen, or one closed without data, reports a failed login.
		if (resultCode != Activity.RESULT_OK || data == null) {
			loginFailed();
			return false;
		}
		// The "URI" extra is the one SHOauthWebActivity copied from the preferences.
		Uri uri = Uri.parse(data.getExtras().get("URI").toString());
		// Any other URI ends here with no onLoginComplete.
		if (!uri.toString().startsWith(mCallbackUrl)) {
			return true;
		}
		// Kept in a field for accessToken, which the job calls on its worker thread.
		verifier = uri.getQueryParameter("oauth_verifier");
		inBackground(LOGIN, job);
		return true;
	}

	/** The access token answer of url for the request token and the verifier of the callback. */
	protected Map<String, String> accessToken(String url) throws IOException {
		Bundle oauth = new Bundle();
		oauth.putString("oauth_verifier", verifier);
		return oauthGet(url, oauth, requestToken, requestTokenSecret);
	}

	/** Built in the constructor, so the callbacks run on the constructing thread's Looper. */
	private class ShareHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == AUTHORIZE) {
				// A failed request-token fetch reports a failed login and never opens the login
				// screen.
				if (msg.arg1 != 0) {
					loginFailed();
					return;
				}
				Intent intent = new Intent(mContext, loginScreen);
				// authorizeUrl must end where the token goes, e.g. "...authorize?oauth_token="
				// followed by the token.
				intent.putExtra("url", authorizeUrl + SHHttpUtil.encode(requestToken));
				((Activity) mContext).startActivityForResult(intent, loginRequestCode);
			} else if (msg.what == LOGIN) {
				if (msg.arg1 == 0) {
					// The token the job saved is loaded before the callback runs; a successful
					// login also turns sending on and stores it.
					didConfiguration();
					isSendConfiged = true;
					mStore.setSend(mContext, true);
				}
				// On failure the Bundle is passed too, possibly empty or half filled.
				callback.onLoginComplete(msg.arg1, mTag, (Bundle) msg.obj);
			} else if (msg.what == PHOTO_UPLOAD) {
				// Upload callbacks carry an empty string and the code, 0 or 1.
				callback.onUploadComplete("", mTag, msg.arg1);
			} else if (msg.what == STATUS_UPLOAD) {
				callback.onUploadStatus("", mTag, msg.arg1);
			}
		}
	}
}
