package com.pelrero.diguo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a network's session (access token, token secret, user name) and the send flag in the
 * private preferences file named by the service's store.
 */
public class SHSessionStore {
	private static final String TOKEN = "token";
	private static final String SECRET = "secret";
	private static final String UNAME = "uname";
	private static final String SEND = "send";

	private final String mName;

	public SHSessionStore(String name) {
		mName = name;
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(mName, Context.MODE_PRIVATE);
	}

	public void save(String token, String secret, String uName, Context context) {
		// All three are written in one commit; putString with null removes that key, so a null
		// secret leaves none stored.
		prefs(context).edit().putString(TOKEN, token).putString(SECRET, secret).putString(UNAME, uName).commit();
	}

	/** The saved access token, or null when logged out. */
	public String restore(Context context) {
		// The presence of this token is what didConfiguration reports as logged in.
		return prefs(context).getString(TOKEN, null);
	}

	public String getSecret(Context context) {
		return prefs(context).getString(SECRET, null);
	}

	public String getUName(Context context) {
		return prefs(context).getString(UNAME, null);
	}

	public void clear(Context context) {
		// Removes the send flag too, as it lives in the same file.
		prefs(context).edit().clear().commit();
	}

	public boolean getSend(Context context) {
		return prefs(context).getBoolean(SEND, false);
	}

	public void setSend(Context context, boolean isSend) {
		// commit writes synchronously before returning.
		prefs(context).edit().putBoolean(SEND, isSend).commit();
	}
}
