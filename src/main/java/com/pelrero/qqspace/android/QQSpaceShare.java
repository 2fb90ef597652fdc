/*
 * Shares photos to Qzone through the Tencent Open API, with login handled by the TAuthView screen.
 * The constructor restores the access token, open id and send flag from QQSpaceSessionStore and
 * registers AuthReceiver. After login, AuthReceiver gets the token broadcast, looks up the open
 * id, saves both values and reports through the callback. sendPhoto then uploads using the token,
 * the app key and the open id. doSomethingLast unregisters the receiver, so it belongs at the end
 * of the instance's use.
 */
package com.pelrero.qqspace.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.facebook.android.FacebookError;
import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.AbstractPelreRoImpl;
import com.pelrero.diguo.PelreRoCallback;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.raldefen.android.common.app.FAppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;

import org.json.JSONException;

/**
 * QQSpace Class
 */
public class QQSpaceShare extends AbstractPelreRoImpl{

	/**
	 * App key read from the QQ_SPACE_APP_KEY meta-data; it is sent as client_id at login and with
	 * each photo upload.
	 */
	private String key;
	/**
	 * Comma-separated permissions requested on the authorization screen.
	 */
	private String scope = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";
	private AuthReceiver receiver;
	public static final int PROGRESS = 0;

	/**
	 * Whether sharing to this service is turned on; it is restored from QQSpaceSessionStore, and
	 * setSendConfiguration only changes the in-memory value.
	 */
	private boolean isSendConfiged ;

	/* redirect URI for the Tencent auth view */
	private static String CALLBACKURL="tencentauth://auth.qq.com";
	private String mAccessToken;
	private String mOpenId;
	
	/**
	 * Constructor qqSpace class
	 * @param context
	 */
	public QQSpaceShare(Context context,PelreRoCallback callback) {
		super(context, callback);
		key = FAppUtil.getMetaData(context, "QQ_SPACE_APP_KEY");
		mContext = context;
		isSendConfiged = QQSpaceSessionStore.getSend(mContext);
		mAccessToken = QQSpaceSessionStore.getToken(mContext);
        mOpenId = QQSpaceSessionStore.getOpenId(mContext);
		// The receiver stays registered for the lifetime of this object until doSomethingLast
		// unregisters it.
		registerIntentReceivers();
	}

	/**
	 * qq log in method 
	 */
	@Override
	public boolean login(Context context) {
		// Only starts the auth screen, so the true result does not mean login succeeded; the
		// outcome arrives later as a broadcast handled by AuthReceiver.
		Intent intent = new Intent(context, TAuthView.class);
        intent.putExtra("client_id", key);
        intent.putExtra("scope", scope);
        intent.putExtra("target", "_self");
        intent.putExtra("callback", CALLBACKURL);
        context.startActivity(intent);
		return true;
	}

	@Override
	public boolean logout(Context context) {
		QQSpaceSessionStore.clear(mContext);
		mAccessToken = null;
		mOpenId = null;
		// Besides the stored token, the app's WebView databases and session cookies are removed.
		mContext.deleteDatabase("webview.db");
        mContext.deleteDatabase("webviewCache.db");
        
        CookieSyncManager.createInstance(mContext);   
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
 
		callback.onLogoutComplete(PROGRESS,"QQSpace");
		return true;
	}

	@Override
	public boolean didConfiguration() {
		// Uploads need both values, so a missing or empty one counts as not logged in.
		if (mAccessToken==null || mOpenId==null || mAccessToken.equals("") || mOpenId.equals("")) {
            return false;
        }
		return true;
	}

	@Override
	public boolean didSendConfiguration() {
		return isSendConfiged;
	}

	/**
	 * set up send configuration
	 */
	@Override
	public void setSendConfiguration(boolean isSend) {
		isSendConfiged = isSend;
	}

	/**
	 * register the receiver for the auth broadcast
	 */
	private void registerIntentReceivers() {
		receiver = new AuthReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tencent.auth.BROWSER");
		// From Android 13 the receiver is registered as not exported, so only broadcasts from this
		// app or the system reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(receiver, filter);
		}
	}
	
	private void unregisterIntentReceivers() {
		mContext.unregisterReceiver(receiver);
	}
	
	public class AuthReceiver extends BroadcastReceiver {
		private static final String TAG = "AuthReceiver";
		
		/**
		 * login callback to get accesstoken
		 */
		public void onReceive(Context context, Intent intent) {
			Bundle exts = intent.getExtras();
			String access_token = exts.getString("access_token");
			String expires_in = exts.getString("expires_in");
			String error_ret = exts.getString("error");
			String error_des = exts.getString("error_description");
			Log.i(TAG, String.format("access_token received:%s, expires_in:%s",
					access_token != null, expires_in));

			if (access_token != null) {
				mAccessToken = access_token;
				
				// The token alone is not enough: the open id is fetched next, and login is
				// reported only after it arrives.
				TencentOpenAPI.openid(mAccessToken, new Callback(){
					@Override
					public void onSuccess(final Object obj) {
						((Activity)mContext).runOnUiThread(new Runnable(){
							@Override
							public void run() {
								mOpenId = ((OpenId)obj).getOpenId();
								
								// Persisting both values lets a later instance restore the session
								// in its constructor.
								QQSpaceSessionStore.save(mAccessToken, mOpenId, mContext);
								callback.onLoginComplete(0, "QQSPACE", null);
							}
						});
					}

					@Override
					public void onFail(int ret, String msg) {
						((Activity)mContext).runOnUiThread(new Runnable(){
							@Override
							public void run() {
								callback.onLoginComplete(1, "QQSPACE", null);
							}
						});
					}
					
				});
			}
			
			// The error code and description come from the broadcast and are shown to the user as
			// they are.
			if (error_ret != null) {
				Toast.makeText(
						context,
						"获取access token失败\n错误码: " + error_ret + "\n错误信息: "+ error_des,
						Toast.LENGTH_LONG).show();
				callback.onLoginComplete(1, "QQSPACE", null);
			}
		}
	}

	@Override
	public boolean authorizeCallback(int requestCode, int resultCode, Intent data) {
		
		// Login arrives by broadcast rather than as an activity result, so nothing is handled
		// here.
		return true;
	}

	@Override
	public String getShareType() {
		return mContext.getString(R.string.qq_space);
	}

	@Override
	public boolean verifytheNetWork() {
		return true;
	}

	@Override
	public List<String> findFriends() {
		return null;
	}

	@Override
	public void getUserId() throws MalformedURLException, IOException,
			JSONException, FacebookError {
	}

	/**
	 * send photo to QQ
	 */
	@Override
	public boolean sendPhoto(String image, String message) {
		
		Bundle bundle = new Bundle();
        byte[] buff=null;
        
        try {
			// The whole file is read into memory; an IOException is reported as a failed upload.
			InputStream is =new FileInputStream(new File(image));
			ByteArrayOutputStream outSteam= new ByteArrayOutputStream();
			   byte[] buffer=new byte[1024];
			   int len=-1; 
			   while((len=is.read(buffer))!=-1)
			   {
			     outSteam.write(buffer, 0, len);
			   }
			   outSteam.close();
			   is.close();
			   buff=outSteam.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			callback.onUploadComplete("", "QQSPACE",1);
			return false;
		}
        
        // Upload parameters are the raw file bytes, the message as the description, and a title
        // made of the current milliseconds followed by ".png".
        bundle.putByteArray("picture", buff);
        bundle.putString("photodesc", message);
        bundle.putString("title", System.currentTimeMillis()+".png");
        
        // Returns before the upload finishes; code 0 or 1 reaches onUploadComplete from the API
        // callback.
        TencentOpenAPI.uploadPic(mAccessToken, key, mOpenId, bundle,
        		new Callback(){
					@Override
					public void onSuccess(Object obj) {
						callback.onUploadComplete("", "QQSPACE",0);
					}

					@Override
					public void onFail(int ret, String msg) {
						callback.onUploadComplete("", "QQSPACE",1);
					}
        });
		return true;
	}

	@Override
	public boolean uploadStatus(Context context, String message) {
		return false;
	}
	
	@Override
	public void doSomethingLast(){
		super.doSomethingLast();
		// Pairs with the registration made in the constructor.
		unregisterIntentReceivers();
	}
}
