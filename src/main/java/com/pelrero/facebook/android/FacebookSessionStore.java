package com.pelrero.facebook.android;

import com.pelrero.diguo.SHSessionStore;

/**
 * Keeps the Facebook session in the "facebook-session" preferences.
 */
public class FacebookSessionStore extends SHSessionStore {

	public FacebookSessionStore() {
		// Name of the preferences file; changing it loses stored sessions.
		super("facebook-session");
	}
}
