package com.pelrero.diguo;

import android.os.Bundle;

/**
 * Results of a PelreRo: code 0 is success, 1 failure; type is the sharer's tag (e.g. "TWITTER").
 */
public interface PelreRoCallback {

	/** params holds "account", "name" and "communityID" when known; it may be null. */
	void onLoginComplete(int code, String type, Bundle params);

	/**
	 * code follows the same rule as onLoginComplete: 0 success, 1 failure.
	 */
	void onLogoutComplete(int code, String type);

	/**
	 * SHSessionPelreRo always passes an empty s.
	 */
	void onUploadComplete(String s, String type, int code);

	void onUploadStatus(String s, String type, int code);
}
