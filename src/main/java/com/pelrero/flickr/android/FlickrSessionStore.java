/*
 * Static helpers over one private preferences file, "flickr-session". Each setter commits only its
 * own key, so saving the token leaves the uid, name and send flag in place.
 */
package com.pelrero.flickr.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.aetrion.flickr.Flickr;

/**
 * Keeps the Flickr session (auth token, user, send flag) in SharedPreferences.
 */
public class FlickrSessionStore {
	private static final String KEY = "flickr-session";
	private static final String TOKEN = "token";
	private static final String UID = "uid";
	private static final String UNAME = "uname";
	private static final String SEND = "send";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}

	/** The saved auth token, or null when logged out. */
	public static String restore(Flickr flickr, Context context) {
		return prefs(context).getString(TOKEN, null);
	}

	public static void save(Flickr flickr, Context context) {
		// The token comes from flickr.getAuth(), so the client's auth must be set before this
		// call.
		prefs(context).edit().putString(TOKEN, flickr.getAuth().getToken()).commit();
	}

	public static void saveUid(String uid, Context context) {
		prefs(context).edit().putString(UID, uid).commit();
	}

	public static void saveUName(String name, Context context) {
		prefs(context).edit().putString(UNAME, name).commit();
	}

	public static boolean getSend(Context context) {
		// This is false when the flag was never written.
		return prefs(context).getBoolean(SEND, false);
	}

	public static void setSend(Context context, boolean send) {
		prefs(context).edit().putBoolean(SEND, send).commit();
	}

	public static void clear(Context context) {
		// This also clears the send flag, so it reads false after a logout.
		prefs(context).edit().clear().commit();
	}
}
