/*
 * Shows a photo collage as a grid of picture cells, one STapViewForPro child per rectangle of a
 * FrameData layout, and renders the finished collage to a bitmap. Cell bounds come from shared
 * boundary lines, each a fraction of the display size, inset by the border width, and the same
 * calculation runs when cells are built (initialView) and when they are re-laid out (resetLayout).
 * The main constructor parses saved image info into bitmapList and decodes those files on a worker
 * thread. It then builds the cells on the Handler's thread. bitmapList is indexed like the cells,
 * so a drag that drops one cell onto another swaps their list entries and both cells reload.
 * Background state is either a colour or a tiled picture, and -999999 in colorId marks the picture
 * case.
 */
package com.solvalix.photoshakepro.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.blahti.example.drag.DragController;
import com.blahti.example.drag.DragLayer;
import com.blahti.example.drag.DragSource;
import com.blahti.example.drag.MyAbsoluteLayout;
import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.struct.TPSize;
import com.solvalix.common.util.MathUtility;
import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.photoshake.config.ProModeCache;
import com.solvalix.photoshake.widget.STapViewForPro;
import com.solvalix.photoshake.widget.STapViewManageView;
import com.solvalix.photoshakepro.activity.editor.PhotoShakeProEditorActivity;
import com.google.gson.stream.JsonReader;
import com.raldefen.android.common.support.DisplaySupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kankan.wheel.R;

public class FrameImageView extends DragLayer {
    /**
     * Plain mode values for type; setEditType assigns STapViewManageView's constants to type
     * instead.
     */
    public static int TYPE_MOVE = 0;
    public static int TYPE_EDIT = 1;
    public int type;
    /**
     * Private deep copy of the layout, so changes made here never reach the FrameData the caller
     * passed in; it stays null if copying fails.
     */
    private FrameData frame;
    /**
     * Adds anti-aliasing and bitmap filtering to the export canvases in getEditImage and
     * getEditImageICon.
     */
    PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * Cells in creation order, so position i matches rectangle i of the frame and entry i of
     * bitmapList.
     */
    private List<STapViewForPro> stapviewContainer;
    private int frameWidth;
    /**
     * Screen offset of this view, set in onLayout and subtracted from drag coordinates before
     * hit-testing cell rectangles.
     */
    private int mPaddingLeft;
    private int mPaddingTop;
    private int frameHeight;
    private Paint mPaint = new Paint();
    public String selectedId;
    public boolean dataLoadFiished;

    private Context mContext;
    private boolean bFrameEdit;
    private boolean bChangeing = false;

    public int curFrameSize;
    /**
     * Index of the cell currently highlighted under a drag, or -1 when no cell has been entered
     * since the drag started.
     */
    private int lastIndex = -1;
    public DragController mDragController;
	public boolean mLongClickStartsDrag = false;
	
    public int lastSelectIndex;
	int displayWidth;
	int displayHeight;
	
	public int maxPaintWidth;
	public int maxPaintCorner;
	public float paintWidth;
	public float corner;
	public int	cacheBackColor;
	public String cacheBackPictures = new String();

	
	ProgressDialog progressBar = null;
	/**
	 * Current background colour; -999999 means a tiled picture is the background, and the export
	 * methods switch on that value.
	 */
	public int colorId = Color.WHITE;
	
	/**
	 * One entry per cell, null for a cell with no image; kept at least as long as the cell count
	 * by initialView.
	 */
	public List<CustomBitmap> bitmapList ;
	public String[] imagePathArr = {"","","","",""}; 

	public int importIndex; 
	
	int paddingLeft;
	int paddingRight;
	int paddingTop;
	int paddingBottom;
	
	public static String CAMERA_PATH = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
	
	public int mLeftUpdateImageSize;
	BaseImageService imageService;
	
	/**
	 * Lighter constructor: copies the frame and sets the paint, but creates no drag controller, no
	 * bitmapList and no cells.
	 */
	public FrameImageView(Context context, AttributeSet attrs, FrameData data) {
		super(context, attrs);
		
		try {
			frame = deepcopy(data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		mContext = context;
		
		setBackgroundColor(colorId);
		
		setPaintAtrr();

	}
	
	/**
	 * Main constructor: width and height are the area the cell fractions are scaled against,
	 * cacheImageInfo is the JSON read by getCustomBitmapList, and bmatrixResume is passed on as
	 * initialView's bInitLoad once images have loaded.
	 */
	public FrameImageView(Context context, FrameData data,int width,int height,String cacheImageInfo, boolean bmatrixResume) {
		super(context);
		imageService = new BaseImageService(context);
		try {
			frame = deepcopy(data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		mContext = context;
		
		setStyleColor(colorId);
		displayWidth  = width;
		displayHeight = height;
		
		setPaintAtrr();
		
		// Drag handling highlights the cell under the pointer while moving and swaps images with
		// the cell it is dropped on.
		mDragController = new DragController(context);
		mDragController
		.setDragListener(new DragController.DragListener() {
			
			@Override
			public void onDragStart(DragSource source, Object info,
					int dragAction) {
				// Clears the highlight index so a new drag does not inherit the cell from a
				// previous one.
				lastIndex = -1;
			}

			
			@Override
			public void onDragEnd(View v, float x, float y) {
				
				// A drop that never passed over any cell leaves lastIndex at -1 and does nothing.
				if(lastIndex != -1){
            		changeBg(lastIndex,false);
            		// Cell tags are index + 20000, so the remainder gives back the index; tag
            		// 20003 gives cell 3.
            		int selectIndex = Integer.parseInt(v.getTag().toString()) % 20000;
            		
            		for (int i=0; i<getChildCount(); i++){
                		STapViewForPro tmpView = getChild(i);
                		// Skips the dragged cell itself so dropping it on its own area swaps
                		// nothing.
                		if(!tmpView.getTag().equals(v.getTag())){
                			Rect rect = tmpView.borderRect;
                			// Drag coordinates are converted to this view's space with the offsets
                			// from onLayout before testing each cell's borderRect.
                			if (MathUtility.isPointInRect(x - mPaddingLeft, y - mPaddingTop, rect)){
                				swap(i,selectIndex);
            			
                				break;
                			}
                		}
                	}
            		lastIndex = -1;
				}else {
					return ;
				}
            	
			}

			@Override
			public void onDragMove(View v, float x, float y) {
            	// Highlights only on entering a new cell: moving within the same cell breaks out
            	// early, and moving to another unhighlights the old one first.
            	for (int i=0; i<getChildCount(); i++){
            		STapViewForPro tmpView = getChild(i);
            		Rect rect = tmpView.borderRect;
            		if (MathUtility.isPointInRect(x - mPaddingLeft, y - mPaddingTop, rect)){
            			if(i==lastIndex)
                			break;
                		else{
                			if(lastIndex!=-1)
                				changeBg(lastIndex,false);
                			lastIndex=i;
                			changeBg(lastIndex,true);
                			break;
                		}   
        			}    				
            	}
			}
		});
		setDragController(mDragController);
		mDragController.addDropTarget(this);
		// Dragging starts off; setEditType(true) turns it on.
		mDragController.setDragable(false);
		
		
		bitmapList = new ArrayList<CustomBitmap>();
		// Replaces the empty list just created with the parsed list, which may be empty but is
		// never null.
		bitmapList = getCustomBitmapList(cacheImageInfo);
		// Counts entries that carry a file path; null placeholders from empty paths are not
		// counted.
		int picCount = 0;
		for(int i=0;i<bitmapList.size();i++)
		{
			if(bitmapList.get(i)!=null && bitmapList.get(i).getFilePath()!=null)
				picCount++;
		}
		
		type = TYPE_MOVE;
		
		final boolean bresume = bmatrixResume;
		// With at least one image to load, cells are built only after decoding finishes, with a
		// progress dialog shown meanwhile.
		if(picCount>0)
		{
			// A Handler built with no Looper is bound to the constructing thread, so the cell
			// building and dialog dismissal in handleMessage run there, not on the worker thread.
			final Handler mLoadHandler = new Handler(){
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					// Both branches set the finished flag and build the cells; only the bInitLoad
					// value passed to initialView differs.
					if(bresume)
					{
						dataLoadFiished  = true;
						initialView(mContext,true);
					}
					else {
						dataLoadFiished  = true;
						initialView(mContext,false);
					}
			    	((PhotoShakeProEditorActivity)mContext).setCacheInitialConfig();
					progressBar.dismiss();
				}
			};
			// progressBar is always null at this point in a new instance, so the dialog is created
			// here.
			if(progressBar == null){
				progressBar =  SHInterfaceUtility.showProgressDialog(context, null, context.getString(R.string.processing));				
			}else {
				progressBar.show();
			}
		
			// Decodes each file off the calling thread and writes the result into the shared
			// bitmapList entries, then signals the handler.
			new Thread(new Runnable(){
			
				@Override
				public void run() {
					int size = bitmapList.size();
					for(int i=0;i<size;i++)
					{
						CustomBitmap cBitmap = bitmapList.get(i);
						// Skips empty cells and entries without a path, and skips empty paths.
						if(cBitmap==null || cBitmap.getFilePath() == null)
						{
							continue;
						}					
						String path = cBitmap.getFilePath();
						if(path.equals(""))
							continue;
						// Entries that already hold a bitmap are not decoded again, and their EXIF
						// data is not read.
						if(cBitmap.getBitmap()==null)
						{
							// Asks the image service for a size scaled against 640 and decodes at
							// that size; a missing file is logged and the entry stays without a
							// bitmap.
							TPSize.TPImageSize dsize = imageService.getScaleSize(path, 640);
							if(dsize!=null)
							{
								TPSize tpsize = new TPSize(dsize.width,dsize.height);
								try {
									cBitmap.setBitmap(imageService.decodeImageFile(path,tpsize));
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							else 
							{
								// When no scaled size is available the file is decoded at full
								// size through BitmapDrawable, leaving the entry empty if that
								// also fails.
								if(path==null || path.equals(""))
								{
								}
								else 
								{
									BitmapDrawable drawable = (BitmapDrawable)BitmapDrawable.createFromPath(path);
									if(drawable != null){
										cBitmap.setBitmap(drawable.getBitmap());
									}
								}
							}
							// Stores the EXIF orientation number on the entry when the tag exists;
							// an unreadable file is only logged.
							try {
								ExifInterface exif = new ExifInterface(
										path);
								String orientation = exif
										.getAttribute(ExifInterface.TAG_ORIENTATION);
								if(orientation != null)
									cBitmap.setmOritation(Integer.parseInt(orientation));					
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					// One message for the whole batch; its content is not read by the handler.
					mLoadHandler.sendMessage(new Message());
				}}).start();
		}else {
			// Nothing to load, so cells are built at once and saved border width, corner and
			// background are applied; the asynchronous branch does not call initialViewAttr.
			dataLoadFiished  = true;
			initialView(mContext,false);	
			initialViewAttr();
		}
	}
	
	
	public boolean isFrameEdit()
    {
    	return bFrameEdit;
    }
    
    public void setFrameEdit(boolean bFrameEdit)
    {
    	this.bFrameEdit = bFrameEdit;
    }
    
 
    public void setFrameStyle(int width, int height)
    {
    	
    	displayWidth = width;
    	displayHeight = height;
    }
    
    public float getPaintWidth() {
		return paintWidth;
	}

	/**
	 * Stores the border width and, when attached, redraws the grandparent and re-lays out every
	 * cell, since the insets depend on this width.
	 */
	public void setPaintWidth(float width) {
		paintWidth = width;	
		mPaint.setStrokeWidth(paintWidth);
		if(this.getParent()!=null) {
			((View) this.getParent().getParent()).invalidate();
			this.resetLayout();
		}
	}

	public float getCorner() {
		return corner;
	}

	/**
	 * Invalidates the grandparent with no null check, so it needs the view attached to a parent
	 * that itself has a parent; cells are only redrawn, not moved.
	 */
	public void setCorner(float corner) {
		this.corner = corner;		
		((View) this.getParent().getParent()).invalidate();
		this.refreshLayout();
	}

    /**
     * Restores border width, corner and background from ProModeCache; a stored colour takes
     * priority, then a stored picture path, else the background is white.
     */
    public void initialViewAttr(){
    	//first load from config
 
    	ProModeCache proModeCache = new ProModeCache(mContext);
    	String temp = proModeCache.getString("pro_cache_paint_width");    	
    	// Empty or missing strings keep the defaults from setPaintAtrr.
    	if(temp != null&&!temp.equals(""))
		{
			float paintWidth = Float.valueOf(temp);
			this.setPaintWidth(paintWidth);
			resetLayout();
		}
		
		temp = proModeCache.getString("pro_cache_paint_corner");
		if(temp != null && !temp.equals(""))
		{
			corner = Float.valueOf(temp);
		}
		
		
		// -999999 is the default for a missing key, the same value used as the picture sentinel in
		// colorId.
		int tempInt =  proModeCache.getInt("pro_cache_back_color",-999999);
		if(tempInt != -999999)
		{
			this.setStyleColor(tempInt);
		}
		else 
		{
			String backgroundPath = proModeCache.getString("pro_cache_back_picture");
			if(backgroundPath != null && !backgroundPath.equals("")){						
				AssetManager assetManager = mContext.getAssets();			
				InputStream is = null;
				Bitmap picture = null;
				try {
					// Paths containing this folder name are read from the file system; every other
					// path is opened as an app asset.
					if(backgroundPath.contains("/.FotoShakeRes"))
					{
						//from SDCard res
						is = new FileInputStream(backgroundPath);
					}
					else 
					{
						//from assets
						is = assetManager.open(backgroundPath);
					}
					picture = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}			
				// If the picture could not be read, the plain background colour stays.
				if(picture != null)
					setPicture(new BitmapDrawable(picture),backgroundPath);
			}
			else {
				this.setBackgroundColor(Color.WHITE);
			}
		}
      	
    }
  
	
	/**
	 * Switching to a layout with the same id as the current one is a no-op; otherwise the cells
	 * are removed and rebuilt for the new layout.
	 */
	public void setFrame(FrameData data,int i){
		// The id comparison needs getId() to be non-null for the current frame.
		if((this.frame!=null)&&this.frame.getId().equals(data.getId())) 
			return;
		try {
			frame = deepcopy(data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}		
		
		resetViewContent();
	
		
		lastSelectIndex = i;
		
	}
	
	public FrameData getFrameData(){
		return frame;
	}
	
	/**
	 * Records the laid-out size used by the export scaling, and the offsets used by drag
	 * hit-testing.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if ( right > left) 
			frameWidth  = Math.abs(right - left);
		else
			frameWidth = Math.abs(left-right);
		if ( bottom > top )
			frameHeight = Math.abs(bottom - top);
		else
			frameHeight = Math.abs(top-bottom);
		
		// Adds 50dp to the top offset on top of getTop() when converting drag coordinates.
		mPaddingTop =  this.getTop()+DisplaySupport.dipToPx(mContext, 50);
		mPaddingLeft = this.getLeft();
	}
	
	/**
	 * Switches to a colour background: drops any picture, clears the stored picture path, and
	 * makes colorId and cacheBackColor the colour.
	 */
	public void setStyleColor(int id)
	{
		colorId = id;
		cacheBackColor = colorId;
		setBackgroundDrawable(null);
		setBackgroundColor(colorId);
		cacheBackPictures = "";
		if(this.getParent()!=null)
			((View) this.getParent().getParent()).invalidate();
	}
	
	
	
	/**
	 * Tiles the picture in both directions and stores its path; the drawable must be a
	 * BitmapDrawable or the casts throw.
	 */
	public void setPicture(Drawable drawable,String path) {
		((BitmapDrawable)drawable).setTileModeX(Shader.TileMode.REPEAT);
	    ((BitmapDrawable)drawable).setTileModeY(Shader.TileMode.REPEAT);
		setBackgroundDrawable(drawable);
		cacheBackPictures = path;
		// Marks the picture case so getEditImage draws the background bitmap instead of filling a
		// colour.
		colorId = -999999;
		cacheBackColor = colorId;
		if(this.getParent()!=null)
			((View) this.getParent().getParent()).invalidate();
	}
	

	@Override
	protected void onDraw(Canvas cv) {
		super.onDraw(cv);
		
	
	}
	
	/**
	 * Sets black anti-aliased paint and the defaults: 10dp border, 20dp limits for width and
	 * corner, and zero corner.
	 */
	private void setPaintAtrr() {
		if (mPaint == null)
			mPaint = new Paint();
		mPaint.setColor(Color.BLACK);		
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		maxPaintWidth = DisplaySupport.dipToPx(mContext, 20);
		maxPaintCorner = DisplaySupport.dipToPx(mContext, 20);
		
		// For example, on a screen with density 2 this is 20 pixels, which becomes each cell's
		// inset from the outer edge.
		paintWidth = DisplaySupport.dipToPx(mContext, 10);
		paddingLeft = 5;
		paddingRight = 5;
		paddingTop = 5;
		paddingBottom = 5;
		corner = 0;		
		
		mPaint.setStrokeWidth(paintWidth);
	}

     
//deep copy
	public FrameData deepcopy(FrameData src) throws IOException, ClassNotFoundException{
  	   // Serialises src to an in-memory byte array and reads it back, giving a copy that shares no
  	   // objects with src; FrameData and everything it references must be Serializable or
  	   // writeObject throws.
  	   ByteArrayOutputStream byteout = new ByteArrayOutputStream();
  	   ObjectOutputStream out = new ObjectOutputStream(byteout);
  	   out.writeObject(src);
  	   ByteArrayInputStream bytein = new ByteArrayInputStream(byteout.toByteArray());
  	   ObjectInputStream in = new ObjectInputStream(bytein);
  	   return (FrameData)in.readObject();
  	}

	/**
	 * Discards all cells and builds new ones from the current frame without the initial-load flag.
	 */
	public void resetViewContent(){

		removeAllViews();	
		initialView(mContext,false);
	}
	
    /**
     * Builds one cell per frame rectangle and resets the selection.
     */
    private void initialView(Context context,boolean bInitLoad){
    	selectedId = "";
        STapViewForPro stapView = null;
    	List<FrameRects> rectList = frame.getRectList();
    	List<Boundaries> boundList =  frame.getBoundarList();         
        int size = rectList.size();
        curFrameSize = size;
        // Outside the initial load, bitmapList is compacted and then padded: [A, null, B] with 4
        // rectangles becomes [A, B], then [A, B, null, null]; a compacted list already as long as
        // the cell count is left as is.
        if(bInitLoad == false)
        {
	        int loop = 0;
	        for( ; loop < bitmapList.size(); )
	        {
	        	if(bitmapList.get(loop)==null)
	        		bitmapList.remove(loop);
	        	else 
	        		loop++;
	        }        
	        
	        // loop starts at the compacted length here, so only the shortfall is appended.
	        for( ; loop < size; loop++)
	        {
	        	bitmapList.add(null);        
	        }     
        }

        // Reuses the container across rebuilds so references held elsewhere stay valid.
        if(stapviewContainer == null){
        	stapviewContainer = new ArrayList<STapViewForPro>();
        }else {
        	stapviewContainer.clear();
		}
        
        for(int i = 0; i < size; i++)
        {	
        	
        	String picPath = null;
        	FrameRects rect = rectList.get(i);
        	
        	float left,right,top,bottom;
        	int width = displayWidth;
        	int height = displayHeight;
        	
        	// Edges at 0 or 1 are outer borders and get the full inset; inner edges get half, so
        	// the two cells on a shared line together leave one full width. With width 600 and
        	// paintWidth 10, split 0 gives left 10, split 0.5 gives left 305, and split 1 gives
        	// right 590.
        	if(boundList.get(rect.leftId).splitPercent==0||boundList.get(rect.leftId).splitPercent==1)
        		left = width*boundList.get(rect.leftId).splitPercent+paintWidth;
        	else
        		left = width*boundList.get(rect.leftId).splitPercent+paintWidth/2;
        	if(boundList.get(rect.rightId).splitPercent==0||boundList.get(rect.rightId).splitPercent==1)
        		right = width*boundList.get(rect.rightId).splitPercent-paintWidth;
        	else
        		right =  width*boundList.get(rect.rightId).splitPercent-paintWidth/2;
        	if(boundList.get(rect.topId).splitPercent==0||boundList.get(rect.topId).splitPercent==1)
        		top =  height*boundList.get(rect.topId).splitPercent+paintWidth;
        	else
        		top =  height*boundList.get(rect.topId).splitPercent+paintWidth/2;
        	if(boundList.get(rect.bottomId).splitPercent==0||boundList.get(rect.bottomId).splitPercent==1)
        		bottom =  height*boundList.get(rect.bottomId).splitPercent-paintWidth;
        	else
        		bottom = height*boundList.get(rect.bottomId).splitPercent-paintWidth/2;    		
            
            // Float edges are truncated to whole pixels before becoming the cell's rectangle and
            // absolute layout position.
            Rect viewRect = new Rect((int)left,(int)top, (int)right,(int)bottom);

            MyAbsoluteLayout.LayoutParams lp = new MyAbsoluteLayout.LayoutParams(
            		viewRect.width(),
            		viewRect.height(),
            		viewRect.left,
					viewRect.top);
            
            List<PointF> points = new ArrayList<PointF>();
            
            // Only the first cell gets true as the last argument, and only when the activity's
            // bFirstSetup is false; picPath is always null and the point list is empty.
            if(!((PhotoShakeProEditorActivity)mContext).bFirstSetup && i==0)
       
             stapView = new STapViewForPro(mContext,picPath,R.drawable.rotate,points,viewRect,this,bInitLoad,true);    		
            else
            	stapView = new STapViewForPro(mContext,picPath,R.drawable.rotate,points,viewRect,this,bInitLoad,false);
            
            addView(stapView,lp);

            // The 20000 offset is what the drag end handler and selectedId parsing remove with a
            // remainder of 20000.
            stapView.setTag(i+20000);
         
            
            stapviewContainer.add(stapView);
        }
    }
    
    /**
     * Recomputes every cell's rectangle with the same insets as initialView and moves cells in
     * place without recreating them; the frame must have at least as many rectangles as there are
     * cells.
     */
    public void resetLayout() {
        
    	List<FrameRects> rectList = frame.getRectList();
    	List<Boundaries> boundList = frame.getBoundarList();
        // Iterates the existing cells, so a frame with more rectangles than cells leaves the extra
        // rectangles unused.
        int size = stapviewContainer.size();

    	for(int i = 0; i < size; i++)
        {	
    		FrameRects rect = rectList.get(i);
        	int width = displayWidth;
        	int height = displayHeight;
        	float left,right,top,bottom;        	
        	if(boundList.get(rect.leftId).splitPercent==0||boundList.get(rect.leftId).splitPercent==1)
        		left = width*boundList.get(rect.leftId).splitPercent+paintWidth;
        	else
        		left = width*boundList.get(rect.leftId).splitPercent+paintWidth/2;
        	if(boundList.get(rect.rightId).splitPercent==0||boundList.get(rect.rightId).splitPercent==1)
        		right = width*boundList.get(rect.rightId).splitPercent-paintWidth;
        	else
        		right =  width*boundList.get(rect.rightId).splitPercent-paintWidth/2;
        	if(boundList.get(rect.topId).splitPercent==0||boundList.get(rect.topId).splitPercent==1)
        		top =  height*boundList.get(rect.topId).splitPercent+paintWidth;
        	else
        		top =  height*boundList.get(rect.topId).splitPercent+paintWidth/2;
        	if(boundList.get(rect.bottomId).splitPercent==0||boundList.get(rect.bottomId).splitPercent==1)
        		bottom =  height*boundList.get(rect.bottomId).splitPercent-paintWidth;
        	else
        		bottom = height*boundList.get(rect.bottomId).splitPercent-paintWidth/2;    		
    		
          Rect viewRect = new Rect((int)left,(int)top, (int)right,(int)bottom);
          STapViewForPro view = stapviewContainer.get(i);
          MyAbsoluteLayout.LayoutParams lp = new MyAbsoluteLayout.LayoutParams(
        		viewRect.width(),
        		viewRect.height(),
        		viewRect.left,
				viewRect.top);
          view.borderRect = viewRect;       

          // Shifts the cell's content by half the size change to keep it centred; a cell growing
          // from mFrameWidth 200 to width 220 moves by 10.
          float deltaX = (viewRect.width()-view.mFrameWidth)/2.0F;
          float deltaY = (viewRect.height()-view.mFrameHeight)/2.0F;
          view.moveControlView(deltaX,deltaY);
          
          view.setLayoutParams(lp);
         }
    	this.invalidate();
}
 
    
    //重置View Content 不reCreate
    public void resetViewContentWithoutReCreate(){
    	// Reloads each cell's picture from bitmapList by index while keeping the cell views.
    	int size = stapviewContainer.size();
    	for(int i=0; i<size; i++){
    		STapViewForPro view = stapviewContainer.get(i);
          view.setFileAndLoadPicture(i);
          view.invalidate();
    	}
    
    }
    
    
    /**
     * Only redraws the cells, so changes that affect their size need resetLayout.
     */
    public void refreshLayout(){
    	int size = stapviewContainer.size();          	
        for(int i=0; i<size; i++){
        	STapViewForPro view = stapviewContainer.get(i);
          view.invalidate();
        }
    }
    
    /**
     * Lets every child handle its own touches for moving its picture.
     */
    public void setMoveListener(){	
    	// Each child must be an STapViewForPro, because it is cast to a touch listener for itself.
    	for(int i=0; i<getChildCount(); i++){
    		getChildAt(i).setOnTouchListener((STapViewForPro) getChildAt(i));
		}
    }   
    
    /**
     * Returns null only when there are no cells; an index past the end still throws.
     */
    public STapViewForPro getElement(int index)
	{
		if(stapviewContainer!=null && stapviewContainer.size()>0)
			return stapviewContainer.get(index);
		else
			return null;
	}

    /**
     * when a none edit stap view be onclicked
     * following funtion service for to change show state of rotate button 
     * */
	public void setRotateBtnStatus(String id){
		// Shows the rotate button and selection image on the tapped cell and brings it to front,
		// and hides them on the previously selected cell when a different one is tapped. The id is
		// reduced with a remainder of 10000, so tag 20003 still gives 3.
		int curIndex = Integer.parseInt(id)%10000;
		
		// With no previous selection the tapped cell is simply shown as selected.
		if(selectedId == null || selectedId.trim().equals("")){
			stapviewContainer.get(curIndex).rotateBtn.setVisibility(View.VISIBLE);
			stapviewContainer.get(curIndex).rotateBtn.setEnabled(true);
			stapviewContainer.get(curIndex).bringToFront();
			stapviewContainer.get(curIndex).rotateBtn.bringToFront();
			stapviewContainer.get(curIndex).selectImg.setVisibility(View.VISIBLE);
			stapviewContainer.get(curIndex).selectImg.bringToFront();
			stapviewContainer.get(curIndex).setSelecte(true);
		}else{
			int lastIndex = Integer.parseInt(selectedId)%20000;			
			// A tap on the already selected cell only re-shows its controls when it has been
			// deselected meanwhile.
			if(curIndex==lastIndex){//clicked the same element again                    
				if(!stapviewContainer.get(lastIndex).getSelecte()){
					stapviewContainer.get(lastIndex).rotateBtn.setVisibility(View.VISIBLE);
					stapviewContainer.get(lastIndex).rotateBtn.setEnabled(true);
					stapviewContainer.get(lastIndex).bringToFront();
					stapviewContainer.get(lastIndex).rotateBtn.bringToFront();
					stapviewContainer.get(lastIndex).selectImg.setVisibility(View.VISIBLE);
					stapviewContainer.get(lastIndex).selectImg.bringToFront();
					stapviewContainer.get(lastIndex).setSelecte(true);
				}
			}else{//select another element
				stapviewContainer.get(curIndex).rotateBtn.setVisibility(View.VISIBLE);
				stapviewContainer.get(curIndex).rotateBtn.setEnabled(true);
				stapviewContainer.get(curIndex).bringToFront();
				stapviewContainer.get(curIndex).rotateBtn.bringToFront();
				stapviewContainer.get(curIndex).selectImg.setVisibility(View.VISIBLE);
				stapviewContainer.get(curIndex).selectImg.bringToFront();
				stapviewContainer.get(curIndex).setSelecte(true);
				
				stapviewContainer.get(lastIndex).rotateBtn.setVisibility(View.GONE);
				stapviewContainer.get(lastIndex).rotateBtn.setEnabled(false);
				stapviewContainer.get(lastIndex).selectImg.setVisibility(View.GONE);
				stapviewContainer.get(lastIndex).setSelecte(false);				
			}			
		}		
		
	}
	
	
	/**
	 * Same selection logic as setRotateBtnStatus, but the newly selected cell's rotate button and
	 * selection image are left as they are.
	 */
	public void setRotateBtnStatusHidden(String id){
		int curIndex = Integer.parseInt(id)%10000;
		if(selectedId == null || selectedId.trim().equals("")){
			stapviewContainer.get(curIndex).bringToFront();
			stapviewContainer.get(curIndex).setSelecte(true);
		}else{
			int lastIndex = Integer.parseInt(selectedId)%20000;			
			if(curIndex==lastIndex){//clicked the same element again                    
				if(!stapviewContainer.get(lastIndex).getSelecte()){
					stapviewContainer.get(lastIndex).bringToFront();
					stapviewContainer.get(lastIndex).setSelecte(true);
				}
			}else{//select another element
				stapviewContainer.get(curIndex).bringToFront();
				stapviewContainer.get(curIndex).setSelecte(true);
				
				stapviewContainer.get(lastIndex).rotateBtn.setVisibility(View.GONE);
				stapviewContainer.get(lastIndex).rotateBtn.setEnabled(false);
				stapviewContainer.get(lastIndex).selectImg.setVisibility(View.GONE);
				stapviewContainer.get(lastIndex).setSelecte(false);				
			}			
		}	
		
	}
    
	
	public void frameChangeStart()
	{
	}

    public void frameChangeFinished()
	{
	}
    
    /**
     * Throws if called before initialView has created the container.
     */
    public int getElementCount()
    {
    	return this.stapviewContainer.size();
    }

    /**
     * Disposes the previous image for this cell before replacing it, so the caller must not keep
     * using the old CustomBitmap.
     */
    public void setViewBitmap(int index,CustomBitmap bitmap)
	{
    	CustomBitmap orginBitmap = bitmapList.get(index);
    	if(orginBitmap!=null)
    	{
    		orginBitmap.dispose();
    		System.gc();
    	}
		bitmapList.set(index, bitmap);
	}
	
    public CustomBitmap getViewBitmap(int index)
	{
		return bitmapList.get(index);
	}
    
	
	/**
	 * Highlighting during drags is done through the cell's selected state.
	 */
	public void changeBg(int index,boolean selcet) {
		STapViewForPro stapview = getChild(index);
		stapview.setSelecte(selcet);
	}
	
	/**
	 * Returns null for an index past the end instead of throwing; negative indexes still throw.
	 */
	public STapViewForPro getChild(int index){		
		if (index<stapviewContainer.size()){
    		return stapviewContainer.get(index);
    	}
    	else
    		return null;
	}
	
    /**
     * Only the images change places; each cell stays where it is and reloads whatever bitmapList
     * now holds at its index.
     */
    public void swap(int index1,int index2){
		STapViewForPro stapView1 = stapviewContainer.get(index1);
		STapViewForPro stapView2 = stapviewContainer.get(index2);
		Collections.swap(bitmapList, index1, index2);
        stapView1.setFileAndLoadPicture(index1);
        stapView2.setFileAndLoadPicture(index2);
	}

    
    
    /**
     * Edit mode enables dragging and sends every cell's touches to the hosting activity, which
     * must implement View.OnTouchListener; move mode disables dragging and lets each cell move its
     * own picture.
     */
    public void setEditType(boolean isEditing) {
		if(isEditing){
			type = STapViewManageView.TYPE_EDIT;
			mDragController.setDragable(true);
			setEditListener((View.OnTouchListener)mContext);
		}else{
			type = STapViewManageView.TYPE_MOVE;
			mDragController.setDragable(false);
			this.setMoveListener();
		}
	}
    
    
    
	/**
     * when a edit stap view be onclicked 
     * when expore edit mode : every stap witch not be selected should be dragged 
     * when expore edit mode : every stap witch   be selected should show rotate button 
     * */
    public void setEditListener(View.OnTouchListener l){   	
    	// Clears every cell's controls and selection as well, so edit mode starts with nothing
    	// selected.
    	for(int i=0; i<getChildCount(); i++){
    		getChildAt(i).setOnTouchListener(l);
    		getChild(i).rotateBtn.setVisibility(View.GONE);
        	getChild(i).selectImg.setVisibility(View.GONE);
        	getChild(i).setSelecte(false);
		}
    	lastIndex = -1;
    	selectedId = "";
    }

    /**
     * Same clearing as setEditListener without changing touch listeners.
     */
    public void removeAllSelect() {
    	for(int i=0; i<getChildCount(); i++){
    		getChild(i).rotateBtn.setVisibility(View.GONE);
        	getChild(i).selectImg.setVisibility(View.GONE);
        	getChild(i).setSelecte(false);
		}
    	lastIndex = -1;
    	selectedId = "";
	}
    
    
    /**
     * Parses a JSON array of objects, each with optional "imagepath" and "matrix info" strings,
     * into one entry per object in order; other keys stop the parse with an error.
     */
    public List<CustomBitmap> getCustomBitmapList(String str){
    	List<CustomBitmap> resList = new ArrayList<CustomBitmap>();
    	
    	// Null or empty input gives an empty list, which initialView later pads with nulls.
    	if(str == null || str.equals(""))
    		return resList;
    	
    	//Json Reader
    	StringReader sr = new StringReader(str);
    	JsonReader jr = new JsonReader(sr);    
		// Any parse failure is logged and the entries read up to that point are returned.
		try {
			jr.beginArray();
		
        while (jr.hasNext())
        {
        	// Declared inside the loop, so the value passed to each CustomBitmap below is 0.
        	int i=0;
        	jr.beginObject();
        	String bitmapPath = new String();
        	String bitmapMatrixInfo = new String();
        	float[] matrixValues = new float[9];        	
        	while (jr.hasNext()) {
    			String tagName = jr.nextName();
    			if (tagName.equals("imagepath")) {
    				bitmapPath = jr.nextString();
    			}
    			if (tagName.equals("matrix info")) {
    				bitmapMatrixInfo = jr.nextString();
    			}     		
			}
        	// Objects with no path or an empty path become null placeholders, keeping positions
        	// aligned with the cells.
        	if(bitmapPath.equals(""))
        	{
        		resList.add(null);
        	}
        	else {
        		// The matrix text is split on commas, brackets stripped and up to nine floats
        		// stored; without it the array stays all zeros.
        		if (!bitmapMatrixInfo.equals("")&&bitmapMatrixInfo.length()>0) {
					String[] smatrixValues = bitmapMatrixInfo.split(",");
					for (int j = 0; j < smatrixValues.length; j++) {
						smatrixValues[j]=smatrixValues[j].replace('[', ' ');
						smatrixValues[j]=smatrixValues[j].replace(']', ' ');
						smatrixValues[j] = smatrixValues[j].trim();
						matrixValues[j] = Float.parseFloat(smatrixValues[j]);
					}

				}
            	resList.add(new CustomBitmap(null,1, i, bitmapPath, matrixValues));
        	}
  
        	i++;
        	
        	jr.endObject();
        }
        jr.endArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resList;
    }
    
    /**
     * Renders the collage with its shorter side at 640 pixels and the aspect of the laid-out view;
     * it needs a completed layout, since width and height are divided.
     */
    public Bitmap 	getEditImage(){
    	int resW,resH;
    	// For a 480x320 view: height is the shorter side, so resH is 640 and resW is 960.
    	if (frameWidth > frameHeight){
    		resH = 640;
    		resW = (int) (resH*((float)frameWidth/frameHeight));
    	}else{
    		resW = 640;
    		resH = (int) (resW*((float)frameHeight/frameWidth));    		
    	}
    	
    	Bitmap resBitmap = Bitmap.createBitmap(resW, resH, Bitmap.Config.ARGB_8888);
    	Canvas resCanvas = new Canvas(resBitmap);
    	resCanvas.setDrawFilter(pfd);
    	// A colour background is filled directly; otherwise the background must be a
    	// BitmapDrawable, which is stretched over the whole output.
    	if(colorId!=-999999)
    	{
    		Paint bctmp = new Paint();
        	bctmp.setColor(colorId);
        	resCanvas.drawRect(new Rect(0,0,resW,resH), bctmp);
    	}
    	else
    	{
    		resCanvas.drawBitmap(((BitmapDrawable)getBackground()).getBitmap(), null, new RectF(0, 0, resW, resH), null);
    	}

    	// Scale from view pixels to output pixels, 960 / 480 = 2 in the example, passed to each
    	// cell to draw its part.
    	float ssf = (float)resW/frameWidth	;
    	for(int i=0;i<this.getChildCount();i++)
    	{
    		STapViewForPro stapview = this.getChild(i);
    		stapview.createResultPic(ssf,resCanvas);
    	}
    	
		return resBitmap;
    }
    
    /**
     * Same rendering as getEditImage with the shorter side at 50 pixels; a 480x320 view gives
     * 75x50 and a scale of 75 / 480.
     */
    public Bitmap 	getEditImageICon(){
    	int resW,resH;
    	if (frameWidth > frameHeight){
    		resH = 50;
    		resW = (int) (resH*((float)frameWidth/frameHeight));
    	}else{
    		resW = 50;
    		resH = (int) (resW*((float)frameHeight/frameWidth));    		
    	}
    	
    	Bitmap resBitmap = Bitmap.createBitmap(resW, resH, Bitmap.Config.ARGB_8888);
    	Canvas resCanvas = new Canvas(resBitmap);
    	resCanvas.setDrawFilter(pfd);
    	if(colorId!=-999999)
    	{
    		Paint bctmp = new Paint();
        	bctmp.setColor(colorId);
        	resCanvas.drawRect(new Rect(0,0,resW,resH), bctmp);
    	}
    	else
    	{
    		resCanvas.drawBitmap(((BitmapDrawable)getBackground()).getBitmap(), null, new RectF(0, 0, resW, resH), null);
    	}

    	float ssf = (float)resW/frameWidth	;
    	for(int i=0;i<this.getChildCount();i++)
    	{
    		STapViewForPro stapview = this.getChild(i);
    		stapview.createResultPic(ssf,resCanvas);
    	}
    	
		return resBitmap;
    }
    
    /**
     * Finds the first cell with no picture in oBitmap and asks it to show its add-image tip;
     * nothing happens when every cell has one.
     */
    public void nextTouch() {
    	if (stapviewContainer != null) {
    		STapViewForPro addImagestapview = null;
    		for (int i = 0; i < stapviewContainer.size(); i++) {
				STapViewForPro stapview = stapviewContainer.get(i);
				if (stapview.oBitmap == null) {
					addImagestapview = stapview;
					break;
				}
			}
    		if (addImagestapview != null) {
				addImagestapview.addTipImage();
			}
    		
    	}
	}
}
