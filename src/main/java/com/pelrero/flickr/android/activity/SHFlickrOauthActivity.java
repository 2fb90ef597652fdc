/*
 * Shows the provider's authorization page in a WebView and returns the callback URI to the
 * activity that started it. When the page navigates to the configured callback URL, the URI goes
 * to SHFlickrCallbackActivity, which stores it in shared preferences. This activity picks the URI
 * up when it resumes, returns it as the "URI" extra with RESULT_OK, clears the store and finishes.
 */
package com.pelrero.flickr.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvalix.lib.sharekit.R;
import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.app.FAppUtil;

public class SHFlickrOauthActivity  extends FActivity{
	private final static String KEY="flickruri";
	private final static String FLICKRURIVAL="flickrurival";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.flickr_web);
        WebView webView=(WebView)findViewById(R.id.WebView_flickr);
        Intent intent=this.getIntent();
        if (intent.equals(null)) {
	    	return;
	    }
        Bundle bundle=intent.getExtras();
        // Without a "url" extra the WebView stays empty and no client is installed.
        if (bundle!=null && bundle.containsKey("url")) {
	    	String url=bundle.getString("url");
	    	System.out.println(url);
	        final WebSettings settings = webView.getSettings();
	        settings.setJavaScriptEnabled(true);
	        settings.setSupportZoom(true);
	        settings.setBuiltInZoomControls(true);
	        webView.loadUrl(url);
	    	
	        webView.setWebViewClient(new WebViewClient(){
	        	@Override
				public boolean shouldOverrideUrlLoading(WebView v,String url){
	        		 String CALLBACKURL=FAppUtil.getMetaData(SHFlickrOauthActivity.this,"FLICKR_CALLBACK_URL");
	        		if (url.startsWith(CALLBACKURL)) {
	        			Uri uri=Uri.parse(url);
	        			Intent intent=new Intent(SHFlickrOauthActivity.this,SHFlickrCallbackActivity.class);
	        			intent.setData(uri);
	        			startActivity(intent);
	        			return true;
	        		}
	        		
	        		v.loadUrl(url);
	        		return true;
	        	}
	        });
	    }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getSharedPreferences(KEY, Context.MODE_PRIVATE);
	    String uriVal=preferences.getString(FLICKRURIVAL, null);
	    // onResume also runs on first start, when nothing is stored yet, so the activity stays
	    // open until a value appears.
	    if (uriVal!=null) {
	    	Bundle bundle = new Bundle();
	    	bundle.putString("URI", uriVal);
	    	this.setResult(Activity.RESULT_OK, getIntent().putExtras(bundle));
	    	// Clearing the file keeps a stale URI from ending the next login at once.
	    	SharedPreferences.Editor editor = getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        	editor.clear();
        	editor.commit();
        	finish();
	    }
        
	}  
}
