package com.pelrero.diguo;

import android.content.Context;
import android.content.Intent;

import com.aetrion.flickr.FlickrException;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;
import org.xml.sax.SAXException;

import twitter4j.TwitterException;

/**
 * One social network as the share screens see it: login state, the send tick, login/logout and
 * sending; results arrive through the PelreRoCallback given to the sharer.
 */
public interface PelreRo {

	/**
	 * SHSessionPelreRo returns true at once and reports the outcome later through onLoginComplete.
	 */
	boolean login(Context context);

	/**
	 * SHSessionPelreRo clears the stored session and the WebView session cookies, then reports
	 * through onLogoutComplete.
	 */
	boolean logout(Context context);

	/** True when a stored session exists. */
	boolean didConfiguration();

	/** True when the share screen should send to this network. */
	boolean didSendConfiguration();

	/**
	 * SHSessionPelreRo keeps this only in memory; the stored flag is written on a successful login
	 * and at construction.
	 */
	void setSendConfiguration(boolean isSend);

	/** Takes the result of the login activity (extra "URI" holds the callback URI). */
	boolean authorizeCallback(int requestCode, int resultCode, Intent data);

	/**
	 * FacebookShare returns a name from the app's resources.
	 */
	String getShareType();

	boolean verifytheNetWork();

	List<String> findFriends() throws MalformedURLException, IOException, JSONException,
			FacebookError, TwitterException, SAXException, FlickrException;

	void getUserId() throws MalformedURLException, IOException, JSONException, FacebookError;

	/** Sends the picture at the path with the message; the result comes through the callback. */
	boolean sendPhoto(String image, String message);

	boolean uploadStatus(Context context, String message);

	/** Called when the share screen goes away. */
	void doSomethingLast();
}
