package com.pelrero.tumblr.android;

import com.pelrero.diguo.SHSessionStore;

/**
 * Keeps the Tumblr session in the "tumblr-session" preferences.
 */
public class TumblrSessionStore extends SHSessionStore {

	public TumblrSessionStore() {
		// Each service passes its own preferences name, so saved sessions never overwrite one
		// another.
		super("tumblr-session");
	}
}
