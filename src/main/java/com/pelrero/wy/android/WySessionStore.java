package com.pelrero.wy.android;

import com.pelrero.diguo.SHSessionStore;

/**
 * Keeps the NetEase Weibo session in the "wy-session" preferences.
 */
public class WySessionStore extends SHSessionStore {

	public WySessionStore() {
		// Each service passes its own preferences name, so saved sessions never overwrite one
		// another.
		super("wy-session");
	}
}
