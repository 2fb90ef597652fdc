/*
 * Receives the OAuth callback URI as intent data, stores it in private shared preferences for
 * SHFlickrOauthActivity to pick up, and then closes itself at once.
 */
package com.pelrero.flickr.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.solvalix.lib.sharekit.R;
import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.app.FAppUtil;

public class SHFlickrCallbackActivity extends FActivity {
	
	/**
	 * The preference file name and key are also used by SHFlickrOauthActivity, and both files must
	 * use the same values for the handoff to work.
	 */
	private final static String KEY="flickruri";
	private final static String FLICKRURIVAL="flickrurival";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.flickr_web);
    }
	
	@Override
    public void onResume() {
        super.onResume();
        
        Uri uri=getIntent().getData();
        String CALLBACKURL=FAppUtil.getMetaData(this,"FLICKR_CALLBACK_URL");
        // A URI that is missing or does not begin with the configured callback URL is dropped, and
        // the activity still finishes.
        if (uri!=null && uri.toString().startsWith(CALLBACKURL)) {
		    SharedPreferences preferences = getSharedPreferences(KEY, Context.MODE_PRIVATE);
		    SharedPreferences.Editor ed=preferences.edit();
		    ed.putString(FLICKRURIVAL, uri.toString());
		    ed.commit();
		    
		}
        finish();
	}
	
	 @Override
    public void onStart() {
        super.onStart();
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

}
