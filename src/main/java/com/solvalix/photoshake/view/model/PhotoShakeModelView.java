/*
 * Hosts a drag layer of STapView slots that places photos into the polygon regions of a template
 * over a background frame, and lets the user swap photos between slots by dragging. The
 * constructor wires a drag listener, loads a random frame and builds one STapView per photo;
 * randomPosition and setFrame rebuild the slots or the frame later. During a drag, the slot under
 * the pointer is highlighted. On drop, the dragged slot index, decoded from its tag, is swapped
 * with the slot under the drop point. getEditImage and getIConEditImage render the frame and every
 * slot into a new bitmap.
 */
package com.solvalix.photoshake.view.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.blahti.example.drag.DragController;
import com.blahti.example.drag.DragSource;
import com.solvalix.common.util.MathUtility;
import com.solvalix.photoshake.data.FrameManager;
import com.solvalix.photoshake.data.PhotoFM;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.solvalix.photoshake.widget.STapView;
import com.solvalix.photoshake.widget.STapViewManageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

public class PhotoShakeModelView extends LinearLayout
{

	protected List<PhotoFM> photos = null;
	protected Bitmap frameBitmap = null;
	
	protected RelativeLayout displayView;
	public boolean mLongClickStartsDrag = false;

	PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	
	/**
	 * Layout index currently shown; randomPosition uses it to avoid picking the same layout twice
	 * in a row.
	 */
	int prePosIndex = 0;
	
	public STapViewManageView mDragLayer;
	private Context mContext;
	public DragController mDragController;
	/**
	 * Index of the slot highlighted during the current drag, or -1 when none is.
	 */
	private int lastIndex;

	public PhotoShakeModelView(Context context) {
		super(context);
		
	    mDragLayer= new STapViewManageView(context);
		mContext=context;
		this.mDragController = new DragController(context);
		
		if(mDragLayer != null){
			mDragController.setDragListener(new DragController.DragListener() {

				@Override
				public void onDragStart(DragSource source, Object info,
						int dragAction) {
					
					lastIndex=-1;
					
				}

				@Override
				public void onDragEnd(View v, float x, float y) {
					// A drop only counts if onDragMove highlighted some slot; a drag that never
					// crossed a slot leaves lastIndex at -1 and does nothing.
					if(lastIndex != -1){
						
						mDragLayer.changeBg(lastIndex, false);
					
					if(mDragLayer != null){
						
						// view tags are the photo index offset by 10000
						int selectIndex=Integer.parseInt(v.getTag().toString())%10000;

						for(int i=0;i<mDragLayer.getChildCount();i++)
						{
							final STapView tmpView = mDragLayer.getChild(i);
							
							// The dragged slot itself is skipped so it is never swapped with
							// itself.
							if(tmpView.getTag().equals(v.getTag()))
								continue;
							
							
							List<PointF> tmpPointLst = tmpView.getPoints();
							
						// Only the first other slot containing the drop point is used; for
						// example, tag 10002 dropped on child 0 swaps child 0 with slot 2.
						if( MathUtility.isPointInPolygon(x, y - mPaddingTop, tmpPointLst)){
								mDragLayer.swap(i, selectIndex, photos);
								break;
							}
						}
					}
					lastIndex=-1;
					}
				}
				@Override
				public void onDragMove(View v, float x, float y) {
					if(mDragLayer != null){
						
						for(int i=0;i<mDragLayer.getChildCount();i++)
						{
							final STapView tmpView = mDragLayer.getChild(i);
							List<PointF> tmpPointLst = tmpView.getPoints();
							// The drag y is shifted up by the parent's top offset before the
							// polygon test.
							if( MathUtility.isPointInPolygon(x, y - mPaddingTop, tmpPointLst)){
								// The highlight changes only when the pointer enters a different
								// slot; moving outside every slot keeps the last highlight.
								if(i!=lastIndex){
									if(lastIndex !=-1){
										mDragLayer.changeBg(lastIndex, false);
									}
								lastIndex = i;
								mDragLayer.changeBg(lastIndex, true);
								}
								break;
							}	
						}
						
					}
				}

				
			});
			
			// The listener reads the mDragLayer field when it runs, so it works on this instance,
			// which is the one added to the layout.
			mDragLayer= new STapViewManageView(context);
			mDragLayer.setDragController(mDragController);
			mDragController.addDropTarget(mDragLayer);
			mDragLayer.type = STapViewManageView.TYPE_MOVE;
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			addView(mDragLayer, lp);	
			try {
				// A frame that fails to load is only printed; the photo slots are still built.
				randomFrame();
			} catch (IOException e) {
				e.printStackTrace();
			}
			initPhotos();
		}

	}

	private int mPaddingTop;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The parent must be a LinearLayout, or this cast throws; its top is kept as the y offset
		// the drag listener subtracts.
		mPaddingTop=((LinearLayout) this.getParent()).getTop();
		if(photos!=null&&mDragLayer!=null){
			if(mDragLayer.getListCount()>0){
			// Integer division: a left of 0 and a right of 1081 give an x of 540. This replaces
			// the centers set before layout and relies on the layer holding one element per photo.
			PointF center = new PointF((this.getLeft() + this.getRight()) / 2,
					(this.getTop() + this.getBottom()) / 2);
			int size=photos.size();
			for (int index = 0; index < size; index++) {
				mDragLayer.getElement(index).setBorderCenter(center);
			}
			}
		}

	}

	public void initPhotos() {
		// Runs only while photos is null, that is, before the first build or after releasePhotos,
		// resetPhotos or clearContainer.
		if(photos==null){
		PhotoPickManager dm =  PhotoPickManager.getInstance();
		photos = dm
				.createModelMakePhotos(displayView, this.getContext());
		prePosIndex = dm.modelPosIndex;
		
		// When this is called from the constructor the view has no layout yet, so this center is
		// provisional until onLayout replaces it.
		PointF center = new PointF((this.getLeft() + this.getRight()) / 2,
				(this.getTop() + this.getBottom()) / 2);
		
		if (photos != null) {
			int errorNum = 0;
			List<PhotoFM> errorList = new ArrayList<PhotoFM>();
			int size=photos.size();
			for(int index=0;index<size;index++)
			{
				PhotoFM photo=photos.get(index);
				if (photo.getPhoto() != null) {
					List<PointF> list = photo.getPoints();
					// Bounding box of the slot polygon, truncated to int; points (10.7,20),
					// (50,5.9) and (30,60) give left 10, top 5, right 50 and bottom 60.
					int left = 0, right = 0, top = 0, bottom = 0;
					for (int i = 0; i < list.size(); i++) {
						PointF p = list.get(i);
						if (i == 0) {
							left = (int) p.x;
							right = (int) p.x;
							top = (int) p.y;
							bottom = (int) p.y;
						}
						if (p.x < left) {
							left = (int) p.x;
						}
						if (p.x > right) {
							right = (int) p.x;
						}
						if (p.y < top) {
							top = (int) p.y;
						}
						if (p.y > bottom) {
							bottom = (int) p.y;
						}
					}
					Rect clip = new Rect(left, top, right, bottom);

					STapView stapView = new STapView(mContext, null,
							photo.getPhoto(), R.drawable.rotate, null, center,
							 list, clip);
					// Tags are the slot's position, failed photos skipped, plus 10000; onDragEnd
					// reverses this with modulo 10000.
					stapView.setTag(index-errorNum+10000);
					mDragLayer.addStapView(stapView,	clip);
					
					} 
				else {
					// Photos whose bitmap failed to load get no view, and errorNum counts them for
					// the tags and for the alert.
					errorNum++;
					errorList.add(photo);
					}
				
			}
				if (errorList.size() > 0) {
					for (PhotoFM pfm : errorList) {
						// Failed photos are dropped from the picker and from photos, so photos
						// stays index-aligned with the layer's views.
						dm.removePickedPhoto(pfm.getFilePath());
					}
					photos.removeAll(errorList);
					
					AlertDialog objAlert = new AlertDialog.Builder(getContext())
							.create();
					String str = mContext.getString(R.string.photos_import_fail);
					str = String.format(str,
							errorNum);
					objAlert.setButton(mContext.getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface,
										int i) {
									dialogInterface.dismiss();
								}
							});
					objAlert.setTitle(str);
					objAlert.show();
				}
			
		
		
		}
		}
	}
	
	public void releasePhotos(){
		// Layer views are cleared first; then every photo bitmap is recycled and unlinked, and the
		// list is dropped so initPhotos can build again.
		mDragLayer.clearAllElements();
		mDragLayer.setBackgroundFrame(null);
		if(photos!=null){
			for(PhotoFM f:photos)
			{
				if(f.getPhoto()!=null&&!f.getPhoto().isRecycled()){
					f.getPhoto().recycle();
				}
				f.setPhoto(null);
			}
			photos.clear();
			photos = null;
		}
		System.gc();
		Runtime.getRuntime().gc();
	}
	/**
	 * Unlike releasePhotos, this leaves the bitmaps unrecycled and the layer's views in place.
	 */
	public void resetPhotos(){
		if(photos!=null)
			{
			photos.clear();
			photos = null;
			}
		
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	public void clearSelected(){
	}
	public Bitmap getEditImage(){
		Bitmap orginPicture = mDragLayer.getBackgroundFrame();
		// The output has the frame bitmap's own pixel size, not the view's.
		Bitmap resBitmap = Bitmap.createBitmap(orginPicture.getWidth(),
				orginPicture.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas resCanvas = new Canvas(resBitmap);
		resCanvas.setDrawFilter(pfd);
		resCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Rect drawRect = new Rect(0, 0, orginPicture.getWidth(),
				orginPicture.getHeight());
		resCanvas.drawBitmap(orginPicture, null, drawRect, null);
		int itemCount = mDragLayer.getChildNum();
		// Scale from view to frame pixels: a 1080-wide frame in a 540-wide view gives 2.0, so each
		// slot draws twice as large over the frame.
		float ssf = (float) orginPicture.getWidth() / this.getWidth();
		for (int i = 0; i < itemCount; i++) {
			final STapView stapview = mDragLayer.getChild(i);
			stapview.createResultPic(ssf, resCanvas);

		}
		return resBitmap;
	}

	public Bitmap getIConEditImage(){
		Bitmap orginPicture = mDragLayer.getBackgroundFrame();
		// Fixed 48 by 72 icon; scaling by width only keeps the aspect, so content is cut off
		// unless the view is in the same 2:3 ratio. The frame is scaled by its own width.
		Bitmap resBitmap = Bitmap.createBitmap(48,
				72, Bitmap.Config.ARGB_8888);
		Canvas resCanvas = new Canvas(resBitmap);
		resCanvas.setDrawFilter(pfd);
		Matrix matrix = new Matrix();
		float ssf = 48f / this.getWidth();
		matrix.postScale(48f / orginPicture.getWidth(), 48f / orginPicture.getWidth());
		resCanvas.drawBitmap(orginPicture, matrix, null);
		int itemCount = mDragLayer.getChildNum();
		for (int i = 0; i < itemCount; i++) {
			final STapView stapview = mDragLayer.getChild(i);
			stapview.createIconResultPic(ssf, resCanvas);
		}
		return resBitmap;
	}
	
	
	public void random() throws IOException{
		randomFrame();
		randomPosition();
	}
	
	protected void randomFrame() throws IOException{
		AssetManager assetManager = getContext().getAssets();
		try {
			
			List<String> frameList = FrameManager.getInstance().getModelFrameList(getContext(),false);
			// With no frames listed, the current frame stays.
			if(frameList.size()>0){
				// A number from 0 to 999 taken modulo the list size; a random value of 0.4567
				// gives 456, which selects index 1 out of 5 frames.
				int randomNumber = (int) (Math.random()*1000);
				int index = randomNumber%frameList.size();
				String assetPath = frameList.get(index);
				InputStream is;
				// Paths under the /.FotoShakeRes folder are read from storage; everything else is
				// opened from the app's assets.
				if (assetPath.contains("/.FotoShakeRes")) {
					is = new FileInputStream(assetPath);
				} else {
					is = assetManager.open(assetPath);
				}
				
				// The previous frame is recycled before the new one is decoded, and the layer is
				// then pointed at the new bitmap.
				if(frameBitmap!=null){
					frameBitmap.recycle();
				}
				frameBitmap = BitmapFactory.decodeStream(is);
				mDragLayer.setBackgroundFrame(frameBitmap);
				Log.i("Solvalix_PhotoShake", "模版拼图随机背景");
				is.close();
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	public void randomPosition(){
		if(photos!=null){
			int posIndex;
			// pick a layout different from the current one
			while(true){
				PhotoPickManager pm = PhotoPickManager.getInstance();
				posIndex = pm.randomModelPosition(photos,getContext());
				if(posIndex!=prePosIndex)
					break;
			}
			prePosIndex=posIndex;
			photos.clear();
			// Photos are rebuilt for the new layout, and then every slot view is recreated from
			// scratch.
			photos=PhotoPickManager.getInstance().createModelMakePhotos(displayView, this.getContext(),prePosIndex);
			mDragLayer.clearAllElements();
			PointF center = new PointF((this.getLeft() + this.getRight()) / 2,
					(this.getTop() + this.getBottom()) / 2);
			int index = 0;
			for (final PhotoFM photo : photos) {
				List<PointF> list = photo.getPoints();
				int left = 0, right = 0, top = 0, bottom = 0;
				for (int i = 0; i < list.size(); i++) {
					PointF p = list.get(i);
					if (i == 0) {
						left = (int) p.x;
						right = (int) p.x;
						top = (int) p.y;
						bottom = (int) p.y;
					}
					if (p.x < left) {
						left = (int) p.x;
					}
					if (p.x > right) {
						right = (int) p.x;
					}
					if (p.y < top) {
						top = (int) p.y;
					}
					if (p.y > bottom) {
						bottom = (int) p.y;
					}
				}

				Rect clip = new Rect(left, top, right, bottom);

				final STapView stapView = new STapView(mContext, null,
						photo.getPhoto(), R.drawable.rotate, null, center, list,
						clip);
				// No photos are skipped here, so each tag is simply the position plus 10000.
				stapView.setTag(index+10000);
				mDragLayer.addStapView(stapView, clip);

				index++;

			}
		}
			
	}
	
	public void setFrame(String assetPath) throws IOException {
		// The old frame is cleared first, so a bitmap that fails to decode leaves the layer with
		// no frame and its recorded path unchanged.
		mDragLayer.setBackgroundFrame(null);
		AssetManager assetManager = getContext().getAssets();
		try {
			InputStream is;
			if (assetPath.contains("/.FotoShakeRes")) {
				is = new FileInputStream(assetPath);
			} else {
				is = assetManager.open(assetPath);
			}
			Bitmap bg = BitmapFactory.decodeStream(is);
			if (bg != null) {
				mDragLayer.setBackgroundFrame(bg);
				mDragLayer.setAssetPath(assetPath);
			}
			is.close();
		} catch (IOException e) {
			throw e;
		}

	}
	public void setEditType(boolean isEdit)
	{
		
		if(isEdit)
		{
			mDragLayer.type = STapViewManageView.TYPE_EDIT;
			mDragController.setDragable(true);
			// The context must implement View.OnTouchListener, or this cast throws.
			mDragLayer.setEditListener((View.OnTouchListener) mContext);
			// Each slot's current bitmap is saved by index so cancelEdit can restore it; this
			// needs at least as many child views as photos.
			if (mDragLayer.bitmapList == null) {
				mDragLayer.bitmapList = new ArrayList<Bitmap>();
			}else{
				mDragLayer.bitmapList.clear();
			}
			int index = 0;
			for(PhotoFM photo:photos)
			{
				final STapView stapView=mDragLayer.getChild(index);
				Bitmap showBitmap = stapView.getOriBitmap();
				mDragLayer.bitmapList.add(showBitmap);
				
				index++;
			}
		}else{
			mDragLayer.type = STapViewManageView.TYPE_MOVE;
			mDragController.setDragable(false);
			mDragLayer.setMoveListener();
		}
	}

	public void clearAllElements() {
		// All child views, including the drag layer, leave this layout, while the mDragLayer
		// reference is kept.
		removeAllViews();
		mDragLayer.clearAllElements();
	}

	public boolean onTouch(View v, MotionEvent ev) {
		if(!mLongClickStartsDrag) {
			final int action = ev.getAction();
			// A drag starts on touch-down only in edit mode and only when long-click dragging is
			// off.
			if(action == MotionEvent.ACTION_DOWN&&mDragLayer.type == STapViewManageView.TYPE_EDIT){
				return startDrag(v);
			}
		}
		return false;
	}
	public boolean startDrag(View v) {
        // The touched view is passed both as the view to drag and as the drag info, and the event
        // is always consumed.
        mDragController.startDrag (v, mDragLayer, v, DragController.DRAG_ACTION_MOVE);
        return true;
    }
	public void cancelEdit(){
		// This requires setEditType(true) to have filled bitmapList with an entry for each child
		// index.
		for (int i=0;i<mDragLayer.getChildNum();i++) {
			final STapView stapview = mDragLayer.getChild(i);
			Bitmap showBitmap = mDragLayer.bitmapList.get(i);
			if (showBitmap != null) {
				stapview.setOriBitmap(showBitmap);
				stapview.viewResetMatrix();
				stapview.invalidate();
			}
		}
	}
	public void clearContainer(){
		if(mDragLayer!=null){
			// Afterwards mDragLayer is null, and most methods use it without a check, so the view
			// cannot be reused.
			mDragLayer.clearAllElements();
			this.removeView(mDragLayer);
			mDragLayer=null;
			photos=null;
		}
	}
}
