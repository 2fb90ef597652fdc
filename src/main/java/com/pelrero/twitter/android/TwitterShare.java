/*
 * Connects a twitter4j client to the shared login, logout, friend-list and posting interface,
 * reporting results through the inherited callback. The constructor sets the consumer credentials
 * from manifest metadata and restores any saved session. Login first needs verifytheNetWork to
 * fetch a request token. login then opens the OAuth screen, and authorizeCallback trades the
 * returned verifier for an access token, which it saves. Photo and status posts run on background
 * threads that record success in fields, then post a message to a Handler that calls the callback.
 */
package com.pelrero.twitter.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.AbstractPelreRoImpl;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.twitter.android.activity.SHTwitterOauthActivity;
import com.raldefen.android.common.app.FAppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterShare extends AbstractPelreRoImpl {
	/**
	 * Message codes each handler checks, so it reacts only to its own kind of upload.
	 */
	private final int PHOTO_UPLOAD = 10001;
	private final int STATUS_UPLOAD = 10002;
	/**
	 * Replaced in the constructor by the TWITTER_CALLBACK_URL metadata value.
	 */
	private String CALLBACKURL = "shtwitter:///";
	private Twitter mTwitter;
	private RequestToken requestToken;
	private Context mContext;
	private String oauthVerifier;

	private PhotoUploadHandler uploadHandler;
	private PhotoUploadThread uploadThread;

	private StatusUploadHandler statusUploadHandler;
	private StatusUploadThread statusUploadThread;

	/**
	 * Whether sending is enabled; mirrored in TwitterSessionStore through setSend.
	 */
	private boolean isSendConfiged;
	/**
	 * Written by the worker thread before it posts its message, then read by the handler.
	 */
	private boolean isUploadSuccess;
	private boolean isStatusUploadSuccess;

	/**
	 * Arguments handed to the worker threads through fields; a second call made before a thread
	 * reads them replaces them.
	 */
	private String uploadImage;
	private String uploadMessage;
	private String statusMessage;

	public TwitterShare(Context context, PelreRoCallback callback) {
		super(context, callback);
		mTwitter = new TwitterFactory().getInstance();
		String twitter_consumer_key = FAppUtil.getMetaData(context, "TWITTER_CONSUMER_KEY");
		String twitter_consumer_secret = FAppUtil.getMetaData(context, "TWITTER_CONSUMER_SECRET");
		CALLBACKURL = FAppUtil.getMetaData(context, "TWITTER_CALLBACK_URL");
		mTwitter.setOAuthConsumer(twitter_consumer_key, twitter_consumer_secret);
		mContext = context;
		oauthVerifier = TwitterSessionStore.restore(mTwitter, mContext);

		isSendConfiged = TwitterSessionStore.getSend(mContext);
		// didConfiguration calls restore again; with no saved session, the send flag is forced off
		// and saved, so it cannot stay enabled without a session.
		if (!didConfiguration()) {
			isSendConfiged = false;
			TwitterSessionStore.setSend(mContext, isSendConfiged);
		}
		isUploadSuccess = false;

		// Handlers made with no Looper argument bind to the Looper of the thread running this
		// constructor, and callbacks are delivered on that thread.
		uploadHandler = new PhotoUploadHandler();
		// One Runnable instance is reused by every new Thread, so each run reads whatever the
		// fields hold at that moment.
		uploadThread = new PhotoUploadThread();

		statusUploadHandler = new StatusUploadHandler();
		statusUploadThread = new StatusUploadThread();
	}

	@Override
	public boolean login(Context context) {
		// Needs requestToken from a successful verifytheNetWork call.
		Uri uri = Uri.parse(requestToken.getAuthenticationURL());
		String url = uri.toString();
		Bundle b = new Bundle();
		b.putString("url", url);

		// Empties the hoculicetwitteruri preferences before the login screen opens; clear() wins
		// over the put in the same commit, so no key remains.
		SharedPreferences prefs = mContext.getSharedPreferences("hoculicetwitteruri", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("hoculicetwitterurival", null);
		editor.clear();
		editor.commit();

		Intent intent = new Intent(mContext, SHTwitterOauthActivity.class);
		intent.putExtras(b);
		((Activity) mContext).startActivityForResult(intent, 383736);
		return true;
	}

	@Override
	public boolean verifytheNetWork() {
		try {
			// On failure, returns false and keeps any earlier request token.
			requestToken = mTwitter.getOAuthRequestToken(CALLBACKURL);
			return true;
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean didConfiguration() {
		// Reloads the store on every call and overwrites the field as a side effect; a null
		// verifier means no saved session.
		oauthVerifier = TwitterSessionStore.restore(mTwitter, mContext);
		if (oauthVerifier == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean didSendConfiguration() {
		return isSendConfiged;
	}

	@Override
	public void setSendConfiguration(boolean isSend) {
		isSendConfiged = isSend;
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.twitter);
	}

	@Override
	public boolean logout(Context context) {
		// Clears the stored session and reports success code 0 before dropping the access token
		// and shutting the client down.
		TwitterSessionStore.clear(mContext);
		callback.onLogoutComplete(0, "TWITTER");
		mTwitter.setOAuthAccessToken(null);
		mTwitter.shutdown();
		return true;
	}

	@Override
	public boolean sendPhoto(String image, String message) {
		uploadImage = image;
		uploadMessage = message;
		// Returns at once; the real outcome arrives later through onUploadComplete.
		new Thread(uploadThread).start();
		return true;
	}

	@Override
	public boolean uploadStatus(Context context, String message) {
		statusMessage = message;
		// Starts as success; the worker sets it false on failure before posting, so the handler
		// reads the final value.
		isStatusUploadSuccess = true;
		new Thread(statusUploadThread).start();
		return true;
	}

	@Override
	public boolean authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.d("hoculice-test", "authorize callback received");
		// Expects an extra named "URI"; a login screen left without a result is reported as a
		// failed login.
		if (resultCode != Activity.RESULT_OK || data == null) {
			callback.onLoginComplete(1, "TWITTER", new Bundle());
			return false;
		}
		// The result must carry a "URI" extra. A URI that does not start with CALLBACKURL skips
		// the token exchange and no callback is made.
		Uri uri = Uri.parse(data.getExtras().get("URI").toString());
		if (uri != null && uri.toString().startsWith(CALLBACKURL)) {
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			Bundle params = new Bundle();
			try {
				// twitter4j stores the exchanged access token on mTwitter, which the no-argument
				// getOAuthAccessToken calls then read back.
				mTwitter.getOAuthAccessToken(requestToken, oauthVerifier);
				TwitterSessionStore.save(oauthVerifier, mTwitter.getOAuthAccessToken().getToken(),
						mTwitter.getOAuthAccessToken().getTokenSecret(), mContext);
				String uId = String.valueOf(mTwitter.getId());
				String uName = mTwitter.getScreenName();
				TwitterSessionStore.saveUid(uId, mContext);
				TwitterSessionStore.saveUName(uName, mContext);
				params.putString("account", uId);
				params.putString("name", uName);
			} catch (TwitterException e) {
				// params may already hold the account and name entries if the failure came after
				// they were added.
				callback.onLoginComplete(1, "TWITTER", params);
				e.printStackTrace();
				return false;
			}
			// Sending is enabled only after a successful login.
			TwitterSessionStore.setSend(mContext, true);
			params.putString("communityID", "SHKTwitter");
			callback.onLoginComplete(0, "TWITTER", params);
		}
		// Also returns true when the URI did not match the callback prefix.
		return true;
	}

	public String getOauthVerifier() {
		return oauthVerifier;
	}

	public void setOauthVerifier(String oauthVerifier) {
		this.oauthVerifier = oauthVerifier;
	}

	@Override
	public void getUserId() {
	}

	/**
	 * Only args[1], the image path, and args[2], the status text, are read.
	 */
	public boolean upload(Twitter twitter, String[] args) {

		MediaProvider mediaprovider = MediaProvider.IMG_LY;
		String url = "";

		BitmapFactory.Options opts = new BitmapFactory.Options();// 实例化一个位图配置
		opts.inSampleSize = 1;
		// Decoding first bails out early when the image does not fit in memory
		try {
			// The decoded bitmap is thrown away; inSampleSize 1 decodes at full size, which is
			// only a memory test.
			BitmapFactory.decodeFile(args[1], opts);
		} catch (OutOfMemoryError e) {
			System.gc();
			return false;
		}
		// With an empty path or a missing file, no image is uploaded and url stays "".
		if (args[1].length() > 0) {
			File imagefile = new File(args[1]);
			if (imagefile.exists()) {
				try {
					// Copies the consumer and access credentials into a new configuration for the
					// image uploader.
					ConfigurationBuilder configurationbuilder = new ConfigurationBuilder().setOAuthConsumerKey(
							twitter.getConfiguration().getOAuthConsumerKey()).setOAuthConsumerSecret(
							twitter.getConfiguration().getOAuthConsumerSecret()).setOAuthAccessToken(
							twitter.getOAuthAccessToken().getToken()).setOAuthAccessTokenSecret(
							twitter.getOAuthAccessToken().getTokenSecret());
					ImageUploadFactory imageuploadfactory = new ImageUploadFactory(configurationbuilder.build());
					ImageUpload imageupload = imageuploadfactory.getInstance(mediaprovider, mTwitter.getAuthorization());
					url = imageupload.upload(imagefile);
				} catch (TwitterException e1) {
					e1.printStackTrace();
					return false;
				}
			}
		}

		try {
			// The status text is url + " " + message, so with no image it begins with a space, for
			// example " hello".
			mTwitter.updateStatus(url + " " + args[2]);
		} catch (TwitterException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public List<String> findFriends() throws TwitterException {
		List<String> idList = new ArrayList<String>();
		// -1 asks for the first page, and getNextCursor returns 0 after the last one. For example:
		// -1 gives page A and cursor X, X gives page B and cursor 0, and the loop stops.
		long cursor = -1L;
		try {
			do {
				IDs ids = mTwitter.getFriendsIDs(cursor);
				long[] friendsIds = ids.getIDs();
				for (int i = 0; i < friendsIds.length; i++) {
					idList.add(String.valueOf(friendsIds[i]));
				}
				cursor = ids.getNextCursor();
			} while (cursor != 0L);
			return idList;
		} catch (TwitterException e) {
			// The exception is caught here, so the caller gets the IDs gathered before the
			// failure.
			e.printStackTrace();
		}
		return idList;
	}

	class PhotoUploadThread implements Runnable {
		public void run() {
			// The array layout matches what upload reads: slot 1 is the path and slot 2 is the
			// message.
			isUploadSuccess = upload(mTwitter, new String[] { "IMG_LY", uploadImage, uploadMessage, "" });
			Message msg = new Message();
			msg.what = PHOTO_UPLOAD;
			uploadHandler.sendMessage(msg);
		}
	};

	private class PhotoUploadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reports code 0 for success and 1 for failure.
			if (msg.what == PHOTO_UPLOAD) {
				if (isUploadSuccess) {
					callback.onUploadComplete("", "TWITTER", 0);
				} else {
					callback.onUploadComplete("", "TWITTER", 1);
				}
			}
		}
	}

	class StatusUploadThread implements Runnable {
		public void run() {
			try {
				// On failure the flag is set false before the message is sent, so the handler sees
				// it.
				mTwitter.updateStatus(statusMessage);
			} catch (TwitterException e) {
				e.printStackTrace();
				isStatusUploadSuccess = false;
			}
			Message msg = new Message();
			msg.what = STATUS_UPLOAD;
			statusUploadHandler.sendMessage(msg);
		}
	};

	private class StatusUploadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == STATUS_UPLOAD) {
				if (isStatusUploadSuccess) {
					callback.onUploadStatus("", "TWITTER", 0);
				} else {
					callback.onUploadStatus("", "TWITTER", 1);
				}
			}
		}
	}

}
