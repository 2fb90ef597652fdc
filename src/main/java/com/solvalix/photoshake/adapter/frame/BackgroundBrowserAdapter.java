/*
 * Feeds a grid of background thumbnails in which position 0 is a fixed download-button image and
 * positions 1 to n show the entries of dataList at index position - 1. Each thumbnail cell starts
 * gray and gets its image from a new thread that calls FrameManager.getFrameThumb and posts the
 * drawable back through a Handler made on the calling thread. A cell's tag holds its position, and
 * each handler checks the tag before applying the image. When mBusy is true, neither getView nor
 * setImages starts any loads. setImages later loads the visible cells that still carry a tag and
 * then clears those tags.
 */
package com.solvalix.photoshake.adapter.frame;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.solvalix.photoshake.data.FrameManager;
import com.github.droidfu.support.DisplaySupport;

import java.io.IOException;
import java.util.List;

import kankan.wheel.R;

public class BackgroundBrowserAdapter extends BaseAdapter
{
	/**
	 * Frame paths shown after the button cell; null is treated as empty, leaving only the button.
	 */
	List<String> dataList = null;
	
	Context context = null;
	/**
	 * Built once and returned for every position-0 request.
	 */
	ImageView dlButton = null;
	
	public boolean mBusy = false;
	
	public BackgroundBrowserAdapter(Context ctx, List<String> data){
		context = ctx;
		dataList = data;
	}
	
	public void setDataList(List<String> data){
		dataList = data;
	}
	
	@Override
	public int getCount()
	{
		// One extra cell for the button, e.g. 3 paths give 4 cells.
		if (dataList == null)
		{
			return 1;
		}
		
		return dataList.size() + 1;
	}

	@Override
	public Object getItem (int position)
	{
		return position;
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		if (position == 0){
			if (dlButton == null)
			{
				dlButton = new ImageView(context);
				dlButton.setScaleType(ScaleType.CENTER_CROP);
				dlButton.setBackgroundResource(R.drawable.xz_ic);
				dlButton.setLayoutParams(new AbsListView.LayoutParams(DisplaySupport.dipToPx(context, 145), 
						DisplaySupport.dipToPx(context, 145)));
			}
			return dlButton;
		}
		else
		{
			ImageView imageView;
	
			// A recycled button view is not reused here, because it is the shared dlButton
			// instance that position 0 still returns.
			if(convertView == null || convertView == dlButton)
			{
				imageView = new ImageView(context);
				
				imageView.setLayoutParams(new AbsListView.LayoutParams(DisplaySupport.dipToPx(context, 145), 
						DisplaySupport.dipToPx(context, 145)));
				imageView.setScaleType(ScaleType.CENTER_CROP);
			}
			else
			{
				imageView = (ImageView) convertView;
			}
			
			// A recycled cell is cleared first so its previous thumbnail does not show while the
			// new one loads.
			imageView.setBackgroundColor(Color.GRAY);
			imageView.setImageBitmap(null);
	
			final Integer pos = position;
			final ImageView imageViewCache = imageView;
			
			// A Handler built without a Looper binds to the current thread's Looper, so
			// handleMessage runs on the thread that called getView, not on the loader thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage (Message msg) {
					super.handleMessage(msg);
					// A cell given another position meanwhile keeps that position's content.
					if (!pos.equals(imageViewCache.getTag()))
						return;
					imageViewCache.setBackgroundColor(Color.TRANSPARENT);
					imageViewCache.setImageDrawable((Drawable)msg.obj);
				}
			};
			
			if (!mBusy)
			{
				Thread imageLoadThread = new Thread() {
					@Override
					public void run() {
						Drawable drawable = null;
						try
						{
							// Position 1 maps to dataList index 0. On IOException the null
							// drawable is still posted, so the cell turns transparent with no
							// image.
							drawable = new BitmapDrawable(FrameManager.getInstance().getFrameThumb(context, dataList.get(pos - 1)));
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						
						Message message = handler.obtainMessage();
						message.obj = drawable;
						handler.sendMessage(message);
					}
				};
				
				imageLoadThread.start();
			}
	
			// The handler's message is handled only after this method returns, so the tag is
			// already set when it is compared.
			imageView.setTag(pos);
			
			return imageView;
		}
	}
	
	/**
	 * Children without a tag are skipped, including the button and cells already handled by an
	 * earlier call.
	 */
	public void setImages(AbsListView list) {
		ImageView imageViewCache;
		int len = list.getChildCount();
		
		for (int i = 0; i < len; i++)
		{
			imageViewCache = (ImageView)list.getChildAt(i);
			if(imageViewCache.getTag() == null)
				continue;
			
			// The tag is the Integer position set by getView, read back through its text.
			int p = Integer.parseInt(imageViewCache.getTag().toString());
			final ImageView imageView = imageViewCache;
			
			final int pos = p;
			final Handler handler = new Handler() {
				@Override
				public void handleMessage (Message msg) {
					super.handleMessage(msg);
					// Tagged again means getView has given the cell another position meanwhile.
					if (imageView.getTag() != null)
						return;
					imageView.setImageDrawable((Drawable)msg.obj);
				}
			};
			
			if (!mBusy)
			{
				Thread imageLoadThread = new Thread() {
					@Override
					public void run() {
						Drawable drawable = null;
						try
						{
							drawable = new BitmapDrawable(FrameManager.getInstance().getFrameThumb(context, dataList.get(pos - 1)));
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						
						Message message = handler.obtainMessage();
						message.obj = drawable;
						handler.sendMessage(message);
					}
				};
				
				imageLoadThread.start();
			}
			
			// The tag is cleared even when mBusy is true and no load started, so a later call
			// skips this cell.
			imageViewCache.setTag(null);
		}
	}
}
