/*
 * Stores a QQ Space access token and open id in the private "qqspace-session" preferences through
 * static methods, each of which reopens the preferences from the given Context. save writes both
 * values and sets the send flag to true in one commit. clear removes every key, after which
 * getSend falls back to false and both getters return null.
 */
package com.pelrero.qqspace.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the QQ Space session (access token, open id) in SharedPreferences; a saved session turns
 * sending on.
 */
public class QQSpaceSessionStore {
	private static final String KEY = "qqspace-session";
	private static final String TOKEN = "token";
	private static final String OPENID = "openid";
	private static final String SEND = "send";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}

	public static String getToken(Context context) {
		return prefs(context).getString(TOKEN, null);
	}

	public static String getOpenId(Context context) {
		return prefs(context).getString(OPENID, null);
	}

	public static boolean getSend(Context context) {
		return prefs(context).getBoolean(SEND, false);
	}

	public static void save(String token, String openId, Context context) {
		prefs(context).edit().putString(TOKEN, token).putString(OPENID, openId).putBoolean(SEND, true).commit();
	}

	public static void clear(Context context) {
		prefs(context).edit().clear().commit();
	}
}
