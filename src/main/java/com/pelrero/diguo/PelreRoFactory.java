/*
 * Turns a share-type string into a concrete PelreRo sharer by comparing it with string resources
 * resolved through the stored Context, so the type must equal the resource text for that Context's
 * locale. The constructor only stores its inputs, and getInstance builds a new sharer on each
 * call, passing it the same Context and callback.
 */
package com.pelrero.diguo;

import android.content.Context;

import com.solvalix.lib.sharekit.R;
import com.pelrero.facebook.android.FacebookShare;
import com.pelrero.flickr.android.FlickrShare;
import com.pelrero.mixi.android.MixiSharer;
import com.pelrero.qq.android.QQShare;
import com.pelrero.qqspace.android.QQSpaceShare;
import com.pelrero.renren.android.RenrenShare;
import com.pelrero.sina.android.SinaShare;
import com.pelrero.tumblr.android.TumblrShare;
import com.pelrero.twitter.android.TwitterShare;
import com.pelrero.wy.android.WyShare;

public class PelreRoFactory {

    private Context mContext;
    private PelreRoCallback callback;
    private String mShareType;

    /**
     * The type is expected to be one of the share-type strings from R.string; the constructor does
     * not check it.
     */
    public PelreRoFactory(Context context, final String type,
            PelreRoCallback cb) {
        mContext = context;
        mShareType = type;
        this.callback = cb;
    }

    /**
     * Compares mShareType with each resource string in turn and builds the first match. When
     * nothing matches, for example a type string from a different locale, it returns null, so
     * callers must check the result. A null mShareType throws NullPointerException at the first
     * equals.
     */
    public PelreRo getInstance() {
        PelreRo st = null;
        if (mShareType.equals(mContext.getString(R.string.facebook))) {
            st = new FacebookShare(mContext, callback);
        } else if (mShareType.equals(mContext.getString(R.string.twitter))) {
            st = new TwitterShare(mContext, callback);
        } else if (mShareType.equals(mContext.getString(R.string.sina_weibo))) {
            st = new SinaShare(mContext, callback);
        } else if (mShareType.equals(mContext.getString(R.string.qq_weibo))) {
            st = new QQShare(mContext, callback);
        } else if (mShareType.equals(mContext.getString(R.string.qq_space))) {
            st = new QQSpaceShare(mContext, callback);
        } else if (mShareType.equals(mContext.getString(R.string.renren))) {
            st = new RenrenShare(mContext, callback);
        } else if (mShareType.equals(mContext.getString(R.string.wangyi))) {
            st = new WyShare(mContext, callback);
        }else if (mShareType.equals(mContext.getString(R.string.flickr))) {
            st = new FlickrShare(mContext, callback);
        }else if (mShareType.equals(mContext.getString(R.string.tumblr))) {
            st = new TumblrShare(mContext, callback);
        }else if (mShareType.equals(mContext.getString(R.string.mixi))) {
            st = new MixiSharer(mContext, callback);
        }
        return st;
    }
}
