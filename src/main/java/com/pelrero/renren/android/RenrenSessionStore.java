package com.pelrero.renren.android;

import com.pelrero.diguo.SHSessionStore;

/**
 * Keeps the Renren session in the "renren-session" preferences.
 */
public class RenrenSessionStore extends SHSessionStore {

	public RenrenSessionStore() {
		// Each service passes its own preferences name, so saved sessions never overwrite one
		// another.
		super("renren-session");
	}
}
