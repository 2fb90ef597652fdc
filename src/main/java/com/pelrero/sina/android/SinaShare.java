/*
 * Connects the app to Sina Weibo through the weibo4andriod client using OAuth request and access
 * tokens. login fetches a request token and opens SHSinaOauthActivity for a result.
 * authorizeCallback then exchanges the returned verifier for an access token, saves it in
 * SinaSessionStore and reports the account, while the upload paths take the access token from the
 * OAuthConstant instance. Photo and status uploads run on worker threads that store their outcome
 * in fields and post a message to a Handler, which reports it through the callback. requestToken
 * is shared state and must come from the same login whose result authorizeCallback receives.
 */
package com.pelrero.sina.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.AbstractPelreRoImpl;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.sina.android.activity.SHSinaOauthActivity;
import com.raldefen.android.common.app.FAppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import weibo4andriod.IDs;
import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;
import weibo4andriod.http.AccessToken;
import weibo4andriod.http.ImageItem;
import weibo4andriod.http.RequestToken;

public class SinaShare extends AbstractPelreRoImpl{
	
	/**
	 * Replaced in the constructor by the SINA_WEIBO_CALLBACK_URL meta-data; authorizeCallback
	 * matches returned URIs against it.
	 */
	private String CALLBACKURL="shsina:///";
	private String uploadImage;
	private String uploadMessage;
	private String statusMessage;
	/**
	 * Written by the worker threads and read by the handlers after the message arrives.
	 */
	private boolean isUploadSuccess;
	private boolean isStatusUploadSuccess;
	private PhotoUploadHandler uploadHandler;
	private PhotoUploadThread uploadThread;
	private StatusUploadHandler statusUploadHandler;
	private StatusUploadThread statusUploadThread;
	/**
	 * Message codes that the handlers check before reporting.
	 */
	private final int PHOTO_UPLOAD = 10001;
	private final int STATUS_UPLOAD = 10002;
	
	private Weibo mSina;
	private String oauthVerifier;
	private Context mContext;
	private boolean isSendConfiged;
	/**
	 * Supplies the access token for the photo, status and friend calls, and is passed to
	 * SinaSessionStore.restore when the session is read.
	 */
	private OAuthConstant oauth = OAuthConstant.getInstance();;
	private RequestToken requestToken;
	
	public SinaShare(Context context,PelreRoCallback callback) {
		super(context, callback);
		
		mSina = new Weibo();

		final String CONSUMERKEY = FAppUtil.getMetaData(context, "SINA_WEIBO_CONSUMER_KEY");
        final String CONSUMERSECRET = FAppUtil.getMetaData(context, "SINA_WEIBO_CONSUMER_SECRET");
        CALLBACKURL = FAppUtil.getMetaData(context, "SINA_WEIBO_CALLBACK_URL");
        mSina.setOAuthConsumer(CONSUMERKEY, CONSUMERSECRET);
        
        mContext=context;
		oauthVerifier=SinaSessionStore.restore(oauth, mContext);
		isSendConfiged=SinaSessionStore.getSend(mContext);
		// A send flag without a saved session is switched off and persisted, so a stored flag
		// cannot stay on at start while logged out.
		if (!didConfiguration()) {
			isSendConfiged=false;
			SinaSessionStore.setSend(mContext, isSendConfiged);
		}
		isUploadSuccess=false;
		// The handlers bind to the Looper of the thread that builds this object, so that thread
		// needs a Looper and the callbacks arrive on it.
		uploadHandler=new PhotoUploadHandler();
		uploadThread=new PhotoUploadThread();
		
		statusUploadHandler = new StatusUploadHandler();
		statusUploadThread = new StatusUploadThread();
	}
	
	public boolean login(Context context) {
		try {
			// Each login builds a fresh client, and the request token kept in requestToken is
			// exchanged later in authorizeCallback.
			mSina =new Weibo();
	        String CONSUMERKEY = FAppUtil.getMetaData(context, "SINA_WEIBO_CONSUMER_KEY");
	        String CONSUMERSECRET = FAppUtil.getMetaData(context, "SINA_WEIBO_CONSUMER_SECRET");
	        mSina.setOAuthConsumer(CONSUMERKEY, CONSUMERSECRET);
			requestToken = mSina.getOAuthRequestToken(CALLBACKURL);
			
			Uri uri=Uri.parse(requestToken.getAuthenticationURL());
			String url=uri.toString()+"&display=mobile";
			Bundle b = new Bundle();
			b.putString("url", url);
			// Starting an activity for a result needs mContext to be an Activity, and the result
			// should be passed on to authorizeCallback.
			Intent i = new Intent(mContext,SHSinaOauthActivity.class);
			i.putExtras(b);
			
			// request code for the Sina OAuth activity result
			((Activity)mContext).startActivityForResult(i, 363738);
    		return true;
		} catch (WeiboException e) {
			e.printStackTrace();
		}
		// Returns false only when no request token could be obtained.
		return false;
	}

	public boolean logout(Context context) {
		SinaSessionStore.clear(mContext);
		isSendConfiged=false;
		
		CookieSyncManager.createInstance(mContext);   
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
 
		callback.onLogoutComplete(0,"SINA");
		return true;
	}

	public boolean didConfiguration() {
		// Re-reads the store on each call, so a login or logout made through another instance is
		// seen here.
		oauthVerifier=SinaSessionStore.restore(oauth, mContext);
		if (oauthVerifier==null) 
			return false;
		return true;
	}

	
	public boolean sendPhoto(String image,String message){
		this.uploadImage=image;
		this.uploadMessage=message;
		
		// Returns at once; the outcome reaches onUploadComplete through PhotoUploadHandler.
		new Thread(uploadThread).start();
		
		return true;
	}
	
	/**
	 * Expects the "URI" extra that the OAuth activity returns; a login screen left without a result
	 * is reported as a failed login.
	 */
	public boolean authorizeCallback(int requestCode,int resultCode, Intent data){
		if (resultCode!=Activity.RESULT_OK || data==null) {
			callback.onLoginComplete(1, "SINA",new Bundle());
			return false;
		}
		Uri uri=Uri.parse(data.getExtras().get("URI").toString());
		System.out.println(uri);
		// A URI that does not contain the callback URL returns true without any callback.
		if (uri!=null && uri.toString().contains(CALLBACKURL)) {
			Bundle params=new Bundle();
			try {
				String oauthVerifier = uri.getQueryParameter("oauth_verifier");
				// Uses the request token from the most recent login or verifytheNetWork call.
				AccessToken accessToken = requestToken.getAccessToken(oauthVerifier);
				SinaSessionStore.save(oauthVerifier, accessToken.getToken(), accessToken.getTokenSecret(), mContext);
				String uId=String.valueOf(accessToken.getUserId());
				// The user id from the token is used to look up the display name, and both are
				// stored and returned in params.
				String uName=mSina.showUser(uId).getName();
				SinaSessionStore.saveUid(uId, mContext);
				SinaSessionStore.saveUName(uName, mContext);
				params.putString("account",uId);
				params.putString("name",uName);
			} catch (WeiboException e) {
				e.printStackTrace();
				callback.onLoginComplete(1, "SINA",params);
				return false;
			}
			params.putString("communityID", "SHKSinaWeibo");
			// A successful login turns sharing on and persists the setting.
			SinaSessionStore.setSend(mContext, true);
			callback.onLoginComplete(0, "SINA",params);
		}
		return true;
	}
	public String getOauthVerifier() {
		return oauthVerifier;
	}
	public void setOauthVerifier(String oauthVerifier) {
		this.oauthVerifier = oauthVerifier;
	}
	
	public String getExtension(File f) {
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		// For example, "photo.PNG" gives index 5 and "png", while ".profile" (dot at 0) and
		// "file." (dot last) give an empty string.
		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		if (ext == null) {
			ext = "";
		}
		return ext;
	}
	
	private boolean upload(Weibo mSina,String[] params) {
		System.out.println("Sina:");
		// An empty image path skips the upload and still returns true.
		if (params[1].length() > 0) {
			try {
				AccessToken accessToken = oauth.getAccessToken();
				mSina.setOAuthAccessToken(accessToken);

				Bitmap bitmap = null;
				// Retry decoding with a larger sample size when memory runs out
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;

				// Sample sizes 1, 2 and 3 are tried. Each OutOfMemoryError raises the size by one,
				// and a third failure gives up with false.
				for (int i = 0; i < 3; i++) {
					try {
						bitmap = BitmapFactory.decodeFile(params[1],
								opts);
						break;
					} catch (OutOfMemoryError e) {
						opts.inSampleSize++;
						System.gc();

						if (i == 2) {
							return false;
						}
					}
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Compress the bitmap
				File file = new File(params[1]);
				// PNG files stay PNG at full quality; any other extension is re-encoded as JPEG at
				// quality 80.
				if ("png".equals(getExtension(file).toLowerCase())) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
				}

				byte[] imgData = baos.toByteArray();

				// Recycle the bitmap, much of the memory consumed by image. This will decrease the heap size of VM.
				bitmap.recycle();
				
				ImageItem pic = new ImageItem("pic", imgData);
				
				// URL-encode the status message
				mSina.uploadStatus(URLEncoder.encode(params[2], "UTF-8"), pic);
			} catch (WeiboException e) {
				e.printStackTrace();
				return false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	@Override
	public boolean didSendConfiguration() {
		return isSendConfiged;
	}
	@Override
	public void setSendConfiguration(boolean isSend) {
		isSendConfiged=isSend;
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.sina_weibo);
	}

	@Override
	public boolean verifytheNetWork() {
		try {
			mSina =new Weibo();
	        String CONSUMERKEY = FAppUtil.getMetaData(mContext, "SINA_WEIBO_CONSUMER_KEY");
	        String CONSUMERSECRET = FAppUtil.getMetaData(mContext, "SINA_WEIBO_CONSUMER_SECRET");
	        mSina.setOAuthConsumer(CONSUMERKEY, CONSUMERSECRET);
			// Reachability is tested by fetching a request token. This replaces mSina and
			// requestToken, so a call between login and authorizeCallback changes the token
			// exchanged there.
			requestToken = mSina.getOAuthRequestToken(CALLBACKURL);
			return true;
		} catch (WeiboException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public List<String> findFriends() {
		List<String> idList = new ArrayList<String>();
		AccessToken accessToken = oauth.getAccessToken();
		mSina.setOAuthAccessToken(accessToken);
		// Starts at -1 and follows each next cursor until it is 0, collecting the ids from every
		// page.
		long cursor = -1l;
		try {
			IDs ids;
			do {
				ids=mSina.getFriendsIDs(cursor);
				long[] friendsIds = ids.getIDs();
				for (int i = 0; i < friendsIds.length; i++) {
					idList.add(String.valueOf(friendsIds[i]));
				}
				cursor = ids.getNextCursor();
			} while (cursor != 0l);
			return idList;
		} catch (WeiboException e) {
			e.printStackTrace();
		}
		// On an error, the ids gathered before it are returned.
		return idList;
	}

	@Override
	public void getUserId() {
		
	}
	
	@Override
	public boolean uploadStatus(Context context,String message){
		statusMessage=message;
		// Starts as true; the worker sets it to false only if updateStatus throws.
		isStatusUploadSuccess=true;
		
		new Thread(statusUploadThread).start();
		
		return true;
	}
	
	
	class PhotoUploadThread implements Runnable{

		@Override
		public void run() {
			// Slot 1 holds the image path and slot 2 the message; upload does not read the other
			// slots.
			isUploadSuccess=upload(mSina,new String[]{"",uploadImage,uploadMessage,""});
			Message msg=new Message();
			msg.what=PHOTO_UPLOAD;
			uploadHandler.sendMessage(msg);
		}
		
	}
	
	class StatusUploadThread implements Runnable{

		@Override
		public void run() {
			try {
				AccessToken accessToken = oauth.getAccessToken();
				mSina.setOAuthAccessToken(accessToken);
				mSina.updateStatus(statusMessage);
			} catch (WeiboException e) {
				e.printStackTrace();
				isStatusUploadSuccess = false;
			}
			Message msg=new Message();
			msg.what=STATUS_UPLOAD;
			statusUploadHandler.sendMessage(msg);
		}
		
	}
	
	private class PhotoUploadHandler extends Handler{
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// The callback gets 0 for success and 1 for failure.
			if (msg.what==PHOTO_UPLOAD) {
				if (isUploadSuccess) {
					callback.onUploadComplete("",
							"SINA",0);
				}else {
					callback.onUploadComplete("",
							"SINA",1);
				}
			}
		}
	}
	
	private class StatusUploadHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reports through onUploadStatus, whereas photo uploads use onUploadComplete.
			if (msg.what == STATUS_UPLOAD) {
				if (isStatusUploadSuccess) {
					callback.onUploadStatus("",
							"SINA",0);
				} else {
					callback.onUploadStatus("",
							"SINA",1);
				}
			}
		}
	}
}
