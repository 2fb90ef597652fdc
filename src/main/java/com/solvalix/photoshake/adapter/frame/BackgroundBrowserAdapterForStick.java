/*
 * Supplies the sticker-frame thumbnails for a grid or list. The constructor filters the static
 * catalog into stickList, dropping in-app-purchase entries when billing is unsupported. getView
 * hands out 145dp square ImageViews tagged with their position and, unless mBusy is set, loads
 * each thumbnail on its own thread. Locked purchase items get a lock overlay, and the result is
 * posted back to a Handler on the calling thread. setImages loads the visible children that still
 * carry a tag and then clears those tags, so mBusy and setImages together let loading be held back
 * and resumed.
 */
package com.solvalix.photoshake.adapter.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.blundell.test.BillingHelper;
import com.solvalix.photoshake.data.FrameManager;
import com.solvalix.photoshake.data.StickFrame;
import com.github.droidfu.support.DisplaySupport;
import com.raldefen.android.ipfpro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackgroundBrowserAdapterForStick extends BaseAdapter {
	
	/**
	 * Used for resources, dp-to-pixel conversion and thumbnail loading, including from the worker
	 * threads.
	 */
	Context context = null;
	ImageView dlButton = null;
	/**
	 * Public flag: while true, neither getView nor setImages starts a loading thread, so new cells
	 * keep the gray placeholder.
	 */
	public boolean mBusy = false;
	private BitmapDrawable lockDrawable;

	public BackgroundBrowserAdapterForStick(Context context) {
		this.context = context;
		
		// Loaded once and reused as the overlay for every locked thumbnail.
		lockDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.jm_stxic);
		
		stickList = new ArrayList<StickFrame>();
		
		// Billing support is checked once here, so stickList does not change if billing support
		// changes later.
		boolean bIapSupported = BillingHelper.isBillingSupported();
		
		// without billing support only the non-IAP frames are listed
		for(int i=0; i< dataList.length; i++) {
			if(bIapSupported) {
				stickList.add(dataList[i]);
			}else {
				if(!dataList[i].isbIap()) {
					stickList.add(dataList[i]);
				}
			}
		}
		
	}

	/**
	 * Shared static catalog in display order; this adapter only reads each entry's isbIap() and
	 * getThumb().
	 */
	public static StickFrame[] dataList = {
	new StickFrame("1",false,"",-1,"0001000111111111.png",false),
	new StickFrame("2",false,"",-1,"0002000111111111.png",false),
	new StickFrame("3",false,"",-1,"0003000111111111.png",false),
	new StickFrame("7",false,"",-1,"0007000111111111.png",false),
	new StickFrame("13",false,"",-1,"0013000111111111.png",false),	
	new StickFrame("20",false,"",-1,"0020000111111111.png",false),
	new StickFrame("1",true,"1",-1,"1001001111111111.png",true),
	new StickFrame("2",true,"2",-1,"1002002111111111.png",false),
	new StickFrame("5",true,"5",-1,"1005005111111111.png",false),	
	new StickFrame("6",true,"6",-1,"1006006111111111.png",false),
	new StickFrame("9",true,"9",-1,"1009009111111111.png",false),
	new StickFrame("13",true,"13",-1,"1013013111111111.png",false),
	new StickFrame("17",true,"17",-1,"1017017111111111.png",true),
	new StickFrame("18",true,"18",-1,"1018018111111111.png",false),	
	new StickFrame("20",true,"20",-1,"1020020111111111.png",true),	
	new StickFrame("22",true,"22",-1,"1022022111111111.png",false),	
	new StickFrame("2",true,"24",-1,"1002024111111111.png",false),
	new StickFrame("3",true,"25",-1,"1003025111111111.png",false),	
	new StickFrame("4",true,"26",-1,"1004026111111111.png",true),	
	new StickFrame("5",true,"27",-1,"1005027111111111.png",false),	
	new StickFrame("7",true,"29",-1,"1007029111111111.png",true),
	new StickFrame("8",true,"30",-1,"1008030111111111.png",false),
	new StickFrame("10",true,"32",-1,"1010032111111111.png",false),
	new StickFrame("11",true,"33",-1,"1011033111111111.png",true),
	new StickFrame("13",true,"35",-1,"1013035111111111.png",false),
	new StickFrame("14",true,"36",-1,"1014036111111111.png",false),	
	new StickFrame("18",true,"40",-1,"1018040111111111.png",false),	
	new StickFrame("19",true,"41",-1,"1019041111111111.png",false),	
	new StickFrame("20",true,"42",-1,"1020042111111111.png",true),	
	new StickFrame("21",true,"43",-1,"1021043111111111.png",false),
	};
	
	/**
	 * Filtered copy of dataList; every position given to getView or setImages indexes this list,
	 * not dataList.
	 */
	List<StickFrame> stickList;

	@Override
	public int getCount() {
		return stickList==null?0:stickList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the StickFrame.
		return position;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final int pos = position;
		
		final ImageView imageView;
		
		// A new view is built when there is nothing to recycle or when the offered view is
		// dlButton.
		if(convertView == null || convertView == dlButton){
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(DisplaySupport.dipToPx(context, 145), 
					DisplaySupport.dipToPx(context, 145)));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}else{
			imageView = (ImageView)convertView;
		}
		
		// The gray background and cleared image stop a recycled view from showing its previous
		// thumbnail while the new one loads.
		imageView.setBackgroundColor(Color.GRAY);
		imageView.setImageBitmap(null);
		// A Handler created here binds to the calling thread's looper, so handleMessage runs on
		// the thread that called getView and may touch the view.
		final Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				// arg1 is the position the worker loaded, compared with the tag set on the view
				// below.
				int pos = msg.arg1;
				// a view given another position meanwhile keeps that position's thumbnail
				if(!Integer.valueOf(pos).equals(imageView.getTag())) return;
				
				imageView.setBackgroundColor(0);
				imageView.setImageDrawable((Drawable)msg.obj);
			}
		};
		if(!mBusy) {// skip thumbnail loading while busy
			Thread thread = new Thread(){
				@Override
				public void run() {		
					StickFrame iFrame = stickList.get(pos);
					try{
						Message message = handler.obtainMessage();
						// If an IOException is thrown, no message is sent and the cell stays gray.
						Drawable d = new BitmapDrawable(FrameManager.getInstance().getFrameThumb(context, "background/stick_icon/" + iFrame.getThumb()));
						if(iFrame.isbIap()) {
							// Locked items get the overlay until the purchase check succeeds;
							// unlocked and free items use the plain thumbnail.
							if(!BillingHelper.didPurchased(context, "solvalix.ipf.photoshake.edit")) {
								Drawable d2 = createLockedDrawable((BitmapDrawable)d, lockDrawable);
								message.obj=d2;
							}else {
								message.obj=d;
							}
						}else {
							message.obj=d;
						}
						
						message.arg1 = pos;
						handler.sendMessage(message);
					}catch(IOException e){
						e.printStackTrace();
		            }
				}
			};
			thread.start();
		}
		// The tag is set after the thread starts but before any message can be handled, because
		// the handler runs on this same thread only after getView returns.
		imageView.setTag(pos);
		return (View)imageView;
	}
	
	/**
	 * Starts a load for every visible child whose tag is not null, then sets its tag to null.
	 */
	public void setImages(AbsListView view) {
		final int count = view.getChildCount();
		
		for(int i=0;i<count;i++) {
			final ImageView imageView = (ImageView)view.getChildAt(i);
			if(imageView.getTag()==null) continue;
			// The tag is the Integer set in getView, read back through its string form.
			final int pos = Integer.parseInt(imageView.getTag().toString());
			
			final Handler handler=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// tagged again: getView has given the view another position meanwhile
					if(imageView.getTag()!=null) return;
					imageView.setImageDrawable((Drawable)msg.obj);
					imageView.setBackgroundColor(0);
				}
			};
			if(!mBusy) {// skip thumbnail loading while busy
				Thread thread = new Thread(){
					@Override
					public void run() {		
						StickFrame iFrame = stickList.get(pos);
						final Message message = handler.obtainMessage();
						try{
							Drawable d = new BitmapDrawable(FrameManager.getInstance().getFrameThumb(context, "background/stick_icon/" + iFrame.getThumb()));
							if(iFrame.isbIap()) {
								if(!BillingHelper.didPurchased(context, "solvalix.ipf.photoshake.edit")) {
									Drawable d2 = createLockedDrawable((BitmapDrawable)d, lockDrawable);
									message.obj=d2;
								}else {
									message.obj=d;
								}
							}else {
								message.obj=d;
							}
						}catch(IOException e){
							e.printStackTrace();
			            }
						// Unlike getView, the message is sent even after an IOException, with obj
						// still null, so the view receives a null drawable.
						message.arg1 = pos;
						handler.sendMessage(message);
					}
				};
				thread.start();
			}
			// The handler above applies its result only while this tag stays null; a getView call
			// that reuses the view sets a new tag first.
			imageView.setTag(null);
		}
	}
	
	// draws the lock icon over the top-right quarter of the thumbnail
	private Drawable createLockedDrawable(BitmapDrawable origin, BitmapDrawable lock) {
		
		// The bitmap is a fixed 145dp square, the same as the cell size in getView. For example,
		// if dipToPx gives 290 px, the thumbnail fills 0..290 and the lock fills x 145..290, y
		// 0..145.
		int contentSize = 145;
		
		int w = DisplaySupport.dipToPx(context, contentSize);
		int h = DisplaySupport.dipToPx(context, contentSize);
		
		RectF src = new RectF(0,0,w,h);
		RectF dst = new RectF(w/2.0f,0,w,h/2.0f);
		
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bitmap);
		
		if(origin!=null) {
			// A null source rect draws the whole thumbnail, scaled into the full canvas.
			cv.drawBitmap(origin.getBitmap(), null, src, null);
		}
		
		Paint paint = new Paint();
		// SRC_ATOP keeps the lock only where the thumbnail already has alpha, so the lock does not
		// appear over transparent parts of the thumbnail.
		paint.setXfermode(sMode);
		
		if(lock != null) {
			cv.drawBitmap(lock.getBitmap(), null, dst, paint);
		}
		
		BitmapDrawable bmpDrawable = new BitmapDrawable(bitmap);
		
		return bmpDrawable;
	}
	
	/**
	 * One shared Xfermode instance serves every overlay drawn by any adapter.
	 */
	private static final Xfermode sMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

}
