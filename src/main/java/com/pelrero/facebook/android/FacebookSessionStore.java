package com.pelrero.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Facebook access token, the user name and the send flag in private preferences.
 */
public class FacebookSessionStore {
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "token";
	private static final String SECRET = "secret";
	private static final String UNAME = "uname";
	private static final String SEND = "send";

	public static void save(String token, String secret, String uName, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, token);
		editor.putString(SECRET, secret);
		editor.putString(UNAME, uName);
		editor.commit();
	}

	/** The saved access token, or null when logged out. */
	public static String restore(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(TOKEN, null);
	}

	public static void clear(Context context) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static boolean getSend(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getBoolean(SEND, false);
	}

	public static void setSend(Context context, boolean isSend) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putBoolean(SEND, isSend).commit();
	}
}
