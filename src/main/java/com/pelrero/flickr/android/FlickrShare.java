/*
 * Shares photos and comments to Flickr through the flickrj client and keeps the auth token in
 * FlickrSessionStore. login gets a frob, builds a WRITE-permission authentication URL and opens
 * SHFlickrOauthActivity; authorizeCallback trades the frob returned in the URI for a token, saves
 * the session and reports to the callback. sendPhoto and uploadStatus store their inputs in fields
 * and run a shared Runnable on a new Thread. Each Runnable sets a result flag and posts a message
 * to its Handler, which reports to the callback with 0 for success and 1 for failure.
 */
package com.pelrero.flickr.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.FlickrException;
import com.aetrion.flickr.RequestContext;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.Permission;
import com.aetrion.flickr.contacts.Contact;
import com.aetrion.flickr.people.User;
import com.aetrion.flickr.uploader.UploadMetaData;
import com.facebook.android.FacebookError;
import com.solvalix.lib.sharekit.R;
import com.pelrero.diguo.AbstractPelreRoImpl;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.flickr.android.activity.SHFlickrOauthActivity;
import com.raldefen.android.common.app.FAppUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

import twitter4j.TwitterException;

/*
 * Implementation of Flickr Share Interface
 */

public class FlickrShare extends AbstractPelreRoImpl {

    /**
     * Shared holder that builds the Flickr client from the consumer credentials and receives the
     * token after login.
     */
    private OAuthConstant oauth;
    //is write setup
    private boolean isSendConfiged;
    private Flickr mFlickr;
    private Context mContext;
    /**
     * Cached Auth: null until authorizeCallback or isAuthenticated fills it, and reset to null by
     * logout.
     */
    private Auth auth;
    private String authToken;

    /**
     * Set by sendPhoto just before the upload thread starts and read on that worker thread.
     */
    private String uploadImage;
    
    private String uploadMessage;
    
    /**
     * Written by the upload thread and read by PhotoUploadHandler once the PHOTO_UPLOAD message
     * arrives.
     */
    private boolean isUploadSuccess;
    
    /**
     * uploadStatus presets this to true, and the status thread only sets it false when it catches
     * an exception.
     */
    private boolean isStatusUploadSuccess;
    
    /**
     * Value of Message.what that each handler checks before it reports.
     */
    private final int PHOTO_UPLOAD = 10001;

    private final int STATUS_UPLOAD = 10002;

    private StatusUploadHandler statusUploadHandler;
    
    private StatusUploadThread statusUploadThread;
    

    private PhotoUploadHandler uploadHandler;
    private PhotoUploadThread uploadThread;
    /**
     * One instance is reused for every sendPhoto call, each run on a fresh Thread. It posts
     * PHOTO_UPLOAD whether the upload succeeded or not, so the callback always gets a result.
     */
    class PhotoUploadThread implements Runnable {

        public void run() {
            try {
                // Restores and checks the token first. Its IOException, SAXException or
                // FlickrException lands in the catches below and marks the upload as failed.
                isAuthenticated();
                // Index 1 is the image path and index 2 the message.
                isUploadSuccess = upload(mFlickr, new String[]{ "IMG_LY", uploadImage, uploadMessage, "" });
            } catch (IOException e) {
                e.printStackTrace();
                isUploadSuccess = false;
            } catch (SAXException e) {
                e.printStackTrace();
                isUploadSuccess = false;
            } catch (FlickrException e) {
                e.printStackTrace();
                isUploadSuccess = false;
            }
            // Moves the result off the worker thread. handleMessage runs on the Looper the handler
            // was bound to in the constructor.
            Message msg = new Message();
            msg.what = PHOTO_UPLOAD;
            uploadHandler.sendMessage(msg);
        }
    }

    

    /**
     * Set by upload from Flickr's response. The status thread comments on this photo, so
     * uploadStatus targets the most recent successful upload; before any upload it is still null.
     */
    private String photoId;
    
    private String statusMessage;
    
    /**
     * Posts statusMessage as a comment on photoId rather than as a standalone status, then always
     * posts STATUS_UPLOAD.
     */
    class StatusUploadThread implements Runnable {

        public void run() {
            try {
                isAuthenticated();
                mFlickr.getCommentsInterface().addComment(photoId , statusMessage);
            } catch (FlickrException e) {
                e.printStackTrace();
                isStatusUploadSuccess = false;
            } catch (IOException e) {
                e.printStackTrace();
                isStatusUploadSuccess = false;
            } catch (SAXException e) {
                e.printStackTrace();
                isStatusUploadSuccess = false;
            }
            Message msg = new Message();
            msg.what = STATUS_UPLOAD;
            statusUploadHandler.sendMessage(msg);
        }
    }
    
    /**
     * Turns isStatusUploadSuccess into callback code 0 or 1, with an empty first argument.
     */
    private class StatusUploadHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == STATUS_UPLOAD) {
                if (isStatusUploadSuccess) {
                    callback.onUploadStatus("", "FLICKR", 0);
                } else {
                    callback.onUploadStatus("", "FLICKR", 1);
                }
            }
        }
    }
    
    

    private class PhotoUploadHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == PHOTO_UPLOAD) {
                if (isUploadSuccess) {
                    callback.onUploadComplete("", "FLICKR", 0);
                } else {
                    callback.onUploadComplete("", "FLICKR", 1);
                }
            }
        }
    }
    
    
    /**
     * Reads the consumer key, secret and callback URL from manifest metadata. A
     * ParserConfigurationException from getFlickr is only logged, which leaves mFlickr null. It
     * then restores any saved token; when none is stored, it forces the send flag false and
     * persists that.
     */
    public FlickrShare(Context context, PelreRoCallback callback) {
        super(context, callback);
        oauth = OAuthConstant.getInstance();
        try {
            String CONSUMERKEY = FAppUtil.getMetaData(context, "FLICKR_CONSUMER_KEY");
            String CONSUMERSECRET = FAppUtil.getMetaData(context, "FLICKR_CONSUMER_SECRET");
            CALLBACKURL = FAppUtil.getMetaData(context, "FLICKR_CALLBACK_URL");
            mFlickr = oauth.getFlickr(CONSUMERKEY ,CONSUMERSECRET );
        } catch (ParserConfigurationException e) {
           e.printStackTrace();
        }
        this.mContext = context;
        this.authToken = FlickrSessionStore.restore(mFlickr, mContext);
        // read from cache
        isSendConfiged = FlickrSessionStore.getSend(mContext);

        if (!didConfiguration()) {
            isSendConfiged = false;
            FlickrSessionStore.setSend(mContext, isSendConfiged);
        }
        
        isUploadSuccess = false;
        
        // Handlers made with the no-argument constructor bind to the constructing thread's Looper,
        // so the callbacks run there. This thread must have a Looper.
        uploadHandler = new PhotoUploadHandler();
        uploadThread = new PhotoUploadThread();
        
        statusUploadHandler = new StatusUploadHandler();
        statusUploadThread = new StatusUploadThread();
    }

    /**
     * Prefix that authorizeCallback requires on the returned URI before it reads the frob.
     */
    String CALLBACKURL = "shflickr:///";

    @Override
    public boolean login(Context context) {
        try {
            String frob = mFlickr.getAuthInterface().getFrob();
            URL authUrl = mFlickr.getAuthInterface().buildAuthenticationUrl(
                    Permission.WRITE, frob);
            String url = authUrl.toString();
            Log.d("flickruri=", url);
            Bundle b = new Bundle();
            b.putString("url", url);
            Intent intent = new Intent(mContext, SHFlickrOauthActivity.class);
            intent.putExtras(b);
            ((Activity) mContext).startActivityForResult(intent, 363738);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (FlickrException e) {
            e.printStackTrace();
        }
        // Returns false when building the URL failed and nothing was started.
        return false;
    }

    @Override
    public boolean logout(final Context context) {
        // Clears the stored session, drops the cached Auth and always reports success with code 0.
        FlickrSessionStore.clear(mContext);
        this.auth = null;
        callback.onLogoutComplete(0, "FLICKR");
        return true;
    }



    @Override
    public boolean didConfiguration() {
        // Returns true exactly when FlickrSessionStore.restore gives a non-null token, and
        // refreshes authToken as a side effect.
        this.authToken = FlickrSessionStore.restore(mFlickr, mContext);
        boolean ret = false;
        if(authToken != null){
            ret = true;
        }
        return ret;
    }

    @Override
    public boolean didSendConfiguration() {
        return isSendConfiged;
    }

    @Override
    public void setSendConfiguration(boolean isSend) {
        // Changes only the in-memory flag; unlike authorizeCallback and the constructor, it does
        // not call FlickrSessionStore.setSend.
        this.isSendConfiged = isSend;
    }

    @Override
    public boolean authorizeCallback(int requestCode, int resultCode, Intent data) {
        Uri uri = Uri.parse(data.getExtras().get("URI").toString());
        Bundle params = new Bundle();
        if(uri != null && uri.toString().startsWith(CALLBACKURL)){
            String frob = uri.getQueryParameter("frob");
            Auth auth;

            try {
                // getToken trades the frob for a token. checkToken then returns the Auth with user
                // and permission, and setting it on mFlickr lets save and getAuth below see it.
                auth = mFlickr.getAuthInterface().getToken(frob);

                String authToken = auth.getToken();

                oauth.setToken(authToken);
                this.auth = mFlickr.getAuthInterface().checkToken(authToken);

                mFlickr.setAuth(this.auth);
            } catch (IOException e) {
                e.printStackTrace();
                callback.onLoginComplete(1, "FLICKR", params);
                return false;
            } catch (SAXException e) {
                e.printStackTrace();
                callback.onLoginComplete(1, "FLICKR", params);
                return false;
            } catch (FlickrException e) {
                e.printStackTrace();
                callback.onLoginComplete(1, "FLICKR", params);
                return false;
            }
            // Reached only after the token exchange worked. The user id and name are stored,
            // returned under the keys account and name, and the send flag is turned on.
            FlickrSessionStore.save(mFlickr, mContext);
            User user = mFlickr.getAuth().getUser();
            String uId = user.getId();
            String uName = user.getUsername();
            FlickrSessionStore.saveUid(uId, mContext);
            FlickrSessionStore.saveUName(uName, mContext);
            params.putString("account", uId);
            params.putString("name", uName);
            params.putString("communityID", "SHKFlickr");
            FlickrSessionStore.setSend(mContext, true);
            callback.onLoginComplete(0, "FLICKR", params);
        }
        return true;
    }

    @Override
    public String getShareType() {
        return mContext.getString(R.string.flickr);
    }

    @Override
    public boolean verifytheNetWork() {
        return true;
    }

    @Override
    public List<String> findFriends() throws MalformedURLException, IOException, JSONException,
            FacebookError, TwitterException, SAXException, FlickrException {
        // Calls isAuthenticated first, and any of its exceptions reach the caller. Returns the ids
        // of the authenticated user's contacts.
        List<String> retList = new ArrayList<String>();
        this.isAuthenticated();
        Permission perm = mFlickr.getAuth().getPermission();
        String per = perm.toString();
        Log.d("FlickrPermission", per);
        // The raw cast takes it as given that getList holds Contact objects; any other element
        // fails in the loop with ClassCastException.
        List<Contact> contacts = (List) mFlickr.getContactsInterface().getList();
        List<String> idList = new ArrayList<String>();
        for(Contact contact : contacts){
            idList.add(contact.getId());
        }
        return idList;
    }

    @Override
    public void getUserId() throws MalformedURLException, IOException, JSONException {

    }

    @Override
    public boolean sendPhoto(String image, String message) {
        // Returns true at once; the real result comes later through onUploadComplete. A second
        // call made before the thread reads these fields replaces what it uploads.
        this.uploadImage = image;
        this.uploadMessage = message;
        (new Thread(uploadThread)).start();
        return true;
    }

    @Override
    public boolean uploadStatus(Context context, String message) {
        this.statusMessage = message;
        // Preset so the comment counts as sent unless the worker thread catches an exception.
        isStatusUploadSuccess = true;
        (new Thread(statusUploadThread)).start();
        return true;
    }

    /**
     * On first use, restores the stored token and checks it against Flickr; after that it reuses
     * the cached Auth. It sets the Auth on both mFlickr and the RequestContext, and both Runnables
     * call it on their own thread before any API call. It returns true or throws.
     */
    public boolean isAuthenticated() throws IOException, SAXException, FlickrException {
        if (auth == null) {
            String token = FlickrSessionStore.restore(mFlickr, mContext);
            this.auth = mFlickr.getAuthInterface().checkToken(token);
        }
        mFlickr.setAuth(auth);
        RequestContext requestContext = RequestContext.getRequestContext();
        requestContext.setAuth(auth);
        return true;
    }

    /**
     * Reads only vars[1], the image path, and vars[2], the description. An empty path skips the
     * upload but still returns true. Otherwise it decodes the file, compresses it to JPEG at
     * quality 50, uploads the bytes and records the new photoId.
     */
    public boolean upload(Flickr mflickr, String[] vars) {
        boolean success = false;
        int var_len = vars[1].length(); // size of imagepath
        try {
            if (var_len > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap bitmap = null;

                // retry decoding with a larger sample size after running out of memory
                for (int i = 0; i < 3; i++) {
                    System.out.println("i:" + i);
                    try {
                        bitmap = BitmapFactory.decodeFile(vars[1], options);
                        break;
                    } catch (OutOfMemoryError e) {
                        options.inSampleSize++;
                        System.gc(); // ヒーブ領域にある未使用メモリを開放
                        if (i != 2) {
                            continue;
                        }
                        return success;
                    }
                }
                // decodeFile returns null for a file that is missing or not an image, and that
                // counts as a failure.
                if (bitmap == null) {
                    return success;
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                byte[] data = bos.toByteArray();
                // The compressed bytes are already copied into data, so the bitmap's memory can be
                // freed before the network call.
                bitmap.recycle();
                UploadMetaData metaData = new UploadMetaData();
                metaData.setDescription(vars[2]);
                photoId = mflickr.getUploader().upload(data, metaData);
            }
            success = true; // 成功

        } catch (FlickrException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return success;
    }

}
