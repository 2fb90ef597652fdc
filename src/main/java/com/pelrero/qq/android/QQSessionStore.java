package com.pelrero.qq.android;

import com.pelrero.diguo.SHSessionStore;

/**
 * Keeps the QQ Weibo session in the "qqweibo-session" preferences.
 */
public class QQSessionStore extends SHSessionStore {

	public QQSessionStore() {
		// Each service passes its own preferences name, so saved sessions never overwrite one
		// another.
		super("qqweibo-session");
	}
}
