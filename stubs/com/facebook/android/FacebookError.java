/*
 * Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK (not on Maven
 * Central): the error a Facebook call raises, named in the sharers' throws clauses.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
