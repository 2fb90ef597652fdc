package com.pelrero.mixi.android;

import com.pelrero.diguo.SHSessionStore;

/**
 * Keeps the mixi session in the "mixi-session" preferences.
 */
public class MixiSessionStore extends SHSessionStore {

	public MixiSessionStore() {
		// Each service passes its own preferences name, so saved sessions never overwrite one
		// another.
		super("mixi-session");
	}
}
