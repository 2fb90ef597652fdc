/*
 * Persists the Sina Weibo login in the private "sina-session" preferences through static methods
 * that reopen the preferences from the given Context on every call. save writes verifier, token
 * and secret in one commit, while uid, user name and the send flag each have their own call.
 * restore loads the token into an OAuthConstant. clear removes every key, after which restore
 * returns null and getSend returns false.
 */
package com.pelrero.sina.android;

import android.content.Context;
import android.content.SharedPreferences;

import weibo4andriod.http.AccessToken;

/**
 * Keeps the Sina Weibo session (verifier, access token, user, send flag) in SharedPreferences.
 */
public class SinaSessionStore {
	private static final String KEY = "sina-session";
	private static final String VERIFIER = "verifier";
	private static final String TOKEN = "token";
	private static final String SECRET = "secret";
	private static final String UID = "uid";
	private static final String UNAME = "uname";
	private static final String SEND = "send";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}

	/** Puts the saved access token in oauth; returns the saved verifier, or null when logged out. */
	public static String restore(OAuthConstant oauth, Context context) {
		SharedPreferences prefs = prefs(context);
		String token = prefs.getString(TOKEN, null);
		String secret = prefs.getString(SECRET, null);
		// The token is installed only when both token and secret were saved, so a half-saved
		// session leaves the holder's current token unchanged. The verifier is returned whatever
		// the check decided.
		if (token != null && secret != null) {
			oauth.setAccessToken(new AccessToken(token, secret));
		}
		return prefs.getString(VERIFIER, null);
	}

	public static void save(String verifier, String token, String secret, Context context) {
		prefs(context).edit().putString(VERIFIER, verifier).putString(TOKEN, token).putString(SECRET, secret).commit();
	}

	public static void saveUid(String uid, Context context) {
		prefs(context).edit().putString(UID, uid).commit();
	}

	public static void saveUName(String name, Context context) {
		prefs(context).edit().putString(UNAME, name).commit();
	}

	public static boolean getSend(Context context) {
		return prefs(context).getBoolean(SEND, false);
	}

	public static void setSend(Context context, boolean send) {
		prefs(context).edit().putBoolean(SEND, send).commit();
	}

	public static void clear(Context context) {
		prefs(context).edit().clear().commit();
	}
}
