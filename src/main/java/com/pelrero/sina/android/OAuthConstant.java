/*
 * Single process-wide holder of a Sina Weibo AccessToken. getInstance creates it lazily under the
 * class lock; the token field is null until set and is accessed without synchronization.
 */
package com.pelrero.sina.android;

import weibo4andriod.http.AccessToken;

/**
 * Holds the Sina Weibo access token that SinaSessionStore.restore loads.
 */
public class OAuthConstant {
	private static OAuthConstant instance;
	private AccessToken accessToken;

	public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
