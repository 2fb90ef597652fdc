/*
 * Composes a background bitmap and up to ten movable image elements into an off-screen result
 * bitmap, then shows that bitmap scaled into the view. setBackgroundFrame or initCanvas must run
 * before elements are added, because adding reads resRectF. Element placement and touch mapping
 * work in the coordinates of resRectF. In editing mode, touches are mapped into resRectF and
 * passed through touchBegan, touchMoved and touchEnded to the active element; in zoom mode they go
 * to the parent's handling. The order of elementsList is the stacking order: drawResultImage
 * paints it first to last, and touching an element moves it to the end so it draws on top.
 */
package com.solvalix.photoshake.view.freemake;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.solvalix.common.util.FTMathUtil;
import com.solvalix.photoshake.data.PhotoFM;

import java.util.ArrayList;
import java.util.List;

public class ImageElementView extends TapDetectingView{
    /**
     * Touch mode values for operationType: state_zoom passes events to the parent's onTouchEvent,
     * and state_editing routes them to the elements.
     */
    protected static final int state_zoom = 0; 
    protected static final int state_editing = 1; 
    /**
     * Upper bound on elementsList; every addNewElement variant does nothing once the list holds
     * this many.
     */
    protected static final int Max_Elements_Num = 10;

    protected int operationType = state_zoom;
    
    /**
     * Index of the selected element in elementsList; elementStartIndex - 1 (so -1) means none.
     * Each use range-checks it against elementStartIndex and the list size.
     */
    protected int curActiveElement = -1;
    protected int elementStartIndex = 0;    // the frist element's index
    /**
     * Stacking order: index 0 is drawn first and so lies at the bottom, and the last entry lies on
     * top.
     */
    protected List<ZoomRotateEditView> elementsList = new ArrayList<ZoomRotateEditView>();    

    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * resCanvas draws into resBitmap, and resRectF gives the coordinate space that elements are
     * placed and touched in.
     */
    protected Canvas resCanvas = null;
    protected Bitmap resBitmap = null;
    protected RectF resRectF = null;
    private PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    
    public ImageElementView(Context context) {
        super(context);
    }

    /**
     * Recycles the old background and result bitmap before replacing them, so callers must not
     * keep using a bitmap passed in earlier. A null img leaves resCanvas null, which makes
     * drawResultImage a no-op, while resRectF keeps its old value.
     */
    public void setBackgroundFrame(Bitmap img){
        if(orginPicture != null){
            orginPicture.recycle();
            orginPicture = null;
        }
        if(resBitmap != null){
            resBitmap.recycle();
            resBitmap = null;
        }
        
        resCanvas = null;
        
        if(img != null){
            orginPicture = img;
            // The result bitmap matches the background's pixel size, so elements are edited at
            // background resolution rather than view resolution.
            resBitmap = Bitmap.createBitmap(orginPicture.getWidth(),orginPicture.getHeight(),Bitmap.Config.ARGB_8888);
            resCanvas = new Canvas(resBitmap);
            resCanvas.setDrawFilter(pfd);
            resRectF = new RectF(0,0,resBitmap.getWidth(),resBitmap.getHeight()); 
        }    
        System.gc();
        Runtime.getRuntime().gc();
        invalidate();
    }
        
    /**
     * Gives a canvas with no bitmap and a resRectF sized to the view, so elements can be placed
     * before any background is set; resBitmap keeps its current value.
     */
    public void initCanvas(){
        resCanvas = new Canvas();
        resCanvas.setDrawFilter(pfd);     
        resRectF = new RectF(0,0, this.getWidth(), this.getHeight());    
    }
    
    @Override
    public Bitmap saveCurrentImage(){ 
        clearSelected();
        drawResultImage();
        return resBitmap;
    }
    
    /**
     * Switching to zoom deselects and re-renders; switching into editing changes only the mode.
     */
    public void changeOperationType(int type){
        operationType = type;
        if(operationType == state_zoom){
            clearSelected();
            drawResultImage();            
        }
    }
      
    public void clearSelected(){
        for(int i= 0; i<elementsList.size(); ++i){
            elementsList.get(i).setBeenSelected(false);
        }  
        // Marks 'no selection' without changing the list.
        curActiveElement = elementStartIndex - 1;
    }
    
    public void clearAllElements(){
        clearSelected();
        elementsList.clear();
        curActiveElement = elementStartIndex - 1;
        invalidate();
    }
    
    /**
     * Fits the image into a box half the shorter side of resRectF, keeping its aspect ratio, and
     * centres it in resRectF. Example: a resRectF of 800x600 gives maxSize 300; a 400x200 image
     * gets width 300 and height 150, which are halved to 150 and 75, so centerRect is
     * (250,225,550,375).
     */
    public void addNewElement(Bitmap elementImg){
        if(elementsList.size() < Max_Elements_Num){            
            clearSelected();
    
            float maxSize = Math.min(resRectF.width(),resRectF.height());
            
            maxSize = maxSize / 2;  
            
            float imageWidth,imageHight;
            // Square images take the else branch, so their width becomes maxSize.
            if(elementImg.getWidth() < elementImg.getHeight()){
                imageHight = maxSize;
                imageWidth = (elementImg.getWidth() * imageHight) / elementImg.getHeight();
            } else {
                imageWidth = maxSize;
                imageHight = (elementImg.getHeight() * imageWidth) / elementImg.getWidth();
            }
    
            imageWidth = imageWidth/2;
            imageHight = imageHight/2;
            RectF centerRect = new RectF(resRectF.centerX()-imageWidth,resRectF.centerY()-imageHight,
                    resRectF.centerX()+imageWidth,resRectF.centerY()+imageHight);
            ZoomRotateEditView zoomEditElement = new ZoomRotateEditImageView(elementImg,
                    centerRect,resRectF.left,resRectF.top);
            zoomEditElement.startFrameWidth = resRectF.width();
            
            elementsList.add(zoomEditElement);
            // The new element is appended, so this is size - 1 and it becomes the active element.
            curActiveElement = elementsList.indexOf(zoomEditElement);
            
            zoomEditElement.setZoomTimes(resRectF.left,resRectF.top,1.0f);
    
            drawResultImage();
            invalidate();        
        } 
    }
    
    /**
     * Places the element at the photo's stored rectangle after conversion by photoRectToDrawRect
     * and applies the photo's angle, then gives it the view's context and redraws.
     */
    public void addNewElement(PhotoFM photo){
        if(elementsList.size() < Max_Elements_Num){            
            clearSelected();
    
            Bitmap elementImg = photo.getPhoto();
        
            RectF centerRect = photoRectToDrawRect(photo.getRect()); 
            System.out.println("photo rect:" + photo.getRect());
            System.out.println("element rect:" + centerRect);
            
            //绘制图片位置矩形比例为相框比例
            ZoomRotateEditView zoomEditElement = new ZoomRotateEditImageView(elementImg,
                     centerRect, centerRect.left,centerRect.top);
            
            zoomEditElement.startFrameWidth = resRectF.width();
            zoomEditElement.setZoomFrameAngle(photo.getAngle());
            elementsList.add(zoomEditElement);
            curActiveElement = elementsList.indexOf(zoomEditElement);
            
            zoomEditElement.setZoomTimes(resRectF.left,resRectF.top,1.0f);
            ((ZoomRotateEditImageView)zoomEditElement).setContext(getContext());
            
            drawResultImage();
            invalidate();        
        } 
    }
    
    /**
     * Same as addNewElement(PhotoFM), except it neither sets the element's context nor re-renders
     * or invalidates, so the caller must redraw after a batch.
     */
    public void addNewElementWithoutRefresh(PhotoFM photo){
        if(elementsList.size() < Max_Elements_Num){            
            clearSelected();
    
            Bitmap elementImg = photo.getPhoto();
        
            RectF centerRect = photoRectToDrawRect(photo.getRect()); 
            
            //绘制图片位置矩形比例为相框比例
            ZoomRotateEditView zoomEditElement = new ZoomRotateEditImageView(elementImg,
                     centerRect, centerRect.left,centerRect.top);
            
            zoomEditElement.startFrameWidth = resRectF.width();        
            zoomEditElement.setZoomFrameAngle(photo.getAngle());
            elementsList.add(zoomEditElement);
            curActiveElement = elementsList.indexOf(zoomEditElement);
            
            zoomEditElement.setZoomTimes(resRectF.left,resRectF.top,1.0f);
        }
    }
        
    /**
     * Returns the touched index, or elementStartIndex - 1 for no hit. The active element is tested
     * first with isTouchIn, so a drag on it keeps it even where it overlaps others. Otherwise
     * isSelected is checked from the bottom of the stack upward and the first hit wins.
     */
    private int getCurrentTouched(float[] touch){
        int index = elementStartIndex - 1;
        if(curActiveElement >= elementStartIndex && curActiveElement < elementsList.size() && 
                elementsList.get(curActiveElement).isTouchIn(touch)){
            index = curActiveElement;
        } else {
            for(int j = elementStartIndex; j < elementsList.size(); j++){
                if(elementsList.get(j).isSelected(touch)){
                    index = j;
                    break;
                }
            }
        }
        return index;
    }
    
    /**
     * Touching an element moves it to the end of elementsList so it draws on top, makes it active
     * and forwards the touch to it. Touching empty space deselects the active element.
     */
    void touchBegan(float[] touch) {        
        int selected = getCurrentTouched(touch);

        if (selected >= elementStartIndex) {
            if (selected != curActiveElement) {
                clearSelected();
                curActiveElement = selected;
            }
            
            if(curActiveElement >= elementStartIndex && curActiveElement < elementsList.size()){
                ZoomRotateEditView curActView = elementsList.get(curActiveElement);
                // Removing and re-adding the view reorders the stack, so curActiveElement then
                // points at the new last slot.
                elementsList.remove(curActView);
                elementsList.add(curActView);
                curActiveElement = elementsList.size()-1;
                curActView.touchBegan(touch);
                curActView.setBeenSelected(true);
            }
        } else {
            if(curActiveElement >= elementStartIndex && curActiveElement < elementsList.size()){
                ZoomRotateEditView curActView = elementsList.get(curActiveElement);
                curActView.setBeenSelected(false);
                curActiveElement = elementStartIndex - 1;
            }
        }
    }

    void touchMoved(float[] touch) {
        if(curActiveElement >= elementStartIndex && curActiveElement < elementsList.size()){
            elementsList.get(curActiveElement).touchMoved(touch);
        }
    }

    /**
     * After the active element handles the end of the touch, every element with needRemove set is
     * taken out.
     */
    void touchEnded(float[] touch) {
        if(curActiveElement >= elementStartIndex && curActiveElement < elementsList.size()){
            ZoomRotateEditView curActView = elementsList.get(curActiveElement);
            curActView.touchEnded(touch);
            
            // remove those elements should be deleted
            for(int i =0;i<elementsList.size();i++){
                if(elementsList.get(i).needRemove){
                    elementsList.remove(i);
                    // Restarts the scan from the beginning after each removal, so the shifted
                    // indices cannot skip an element.
                    i = -1;
                }
            }
    
            // Keeps the active index inside the shortened list; with an empty list it becomes -1.
            if(curActiveElement >= elementsList.size()){
                curActiveElement = elementsList.size()-1;    
            }
        }
    }

    @Override
    protected void  onDraw(Canvas canvas) {    
        super.onDraw(canvas);
        canvas.setDrawFilter(pfd); 
        
        // Re-renders resBitmap on every draw, then scales it into getCurrentRect().
        drawResultImage();
        
        if(resBitmap != null){
            canvas.drawBitmap(resBitmap,null, getCurrentRect(),null);
        }
    }

    protected void drawResultImage() {
       if(resCanvas != null) {
           // CLEAR mode wipes every pixel to transparent, so nothing from the previous render
           // remains.
           resCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
           resCanvas.setDrawFilter(pfd);
           
           if(orginPicture != null){
               // The background is stretched to the full canvas size, whatever its own size.
               resCanvas.drawBitmap(orginPicture,null,new RectF(0,0,resCanvas.getWidth(),resCanvas.getHeight()),null);
           }          
           // draw the elements one by one in level order
           for(int i=0;i<elementsList.size();i++){
               elementsList.get(i).onDraw(resCanvas);
           }
       }
    }    
    
    /**
     * Returns null when resCanvas is null. Otherwise returns a view-sized bitmap holding the
     * background, with the freshly rendered resBitmap stretched over it.
     */
    Bitmap drawFinalImage() {
        Bitmap bmp = null;        
        if (resCanvas != null) {
            bmp = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            
            if(orginPicture != null){
                canvas.drawBitmap(orginPicture,null,new RectF(0,0,canvas.getWidth(),canvas.getHeight()),null);
            } 
            drawResultImage();
            canvas.drawBitmap(resBitmap, null, new Rect(0, 0, canvas.getWidth(),canvas.getHeight()), null);
        }

        return bmp;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Editing mode always returns true, so every event of the gesture is consumed.
        boolean result = true;
        if(operationType == state_zoom){
            result = super.onTouchEvent(event);
        } else if(operationType == state_editing){
            // Maps the view point through FTMathUtil.coverPointInRectToRect from currentRect into
            // resRectF, so elements receive coordinates in the result bitmap.
            float[] pt = FTMathUtil.coverPointInRectToRect(event.getX(), event.getY(), currentRect, resRectF);
            // Only down, move and up are dispatched; other actions fall through but still trigger
            // the re-render below.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchBegan(pt);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoved(pt);
                break;
            case MotionEvent.ACTION_UP:
                touchEnded(pt);
                break;
            }
            drawResultImage();
            this.invalidate();
        }
        return result;
    }
    
    @Override
    public void reset() {
        super.reset();
        
        clearAllElements();
    }
    
    /**
     * 根据相框大小与本窗口的大小，计算出合适的矩形区
     */
    protected RectF photoRectToDrawRect(RectF photoRect)
    {
        // Scales photoRect by the ratio of resCanvas's clip bounds (the result bitmap's size when
        // no clip is set) to a reference size. The getContext() cast requires this view to sit in
        // an Activity.
        float thiswidth = this.getWidth();
        float thisheight = this.getHeight();
   
        DisplayMetrics dm = new DisplayMetrics();

        ((Activity) (this.getContext())).getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        if(0.0f <= thiswidth || 0.0f <= thisheight){
            // The reference size becomes 240 by 360 times scaledDensity. Example: a scaledDensity
            // of 2 gives 480x720; with clip bounds of 960x1440 the factor is 2, so photoRect
            // (10,20,110,220) maps to (20,40,220,440).
            thiswidth  = 240 * dm.scaledDensity;
            thisheight = 360 * dm.scaledDensity;
        }
        
        float width  = photoRect.width() * resCanvas.getClipBounds().width() / thiswidth;
        float height = photoRect.height() * resCanvas.getClipBounds().height() / thisheight;
        
        float left = photoRect.left * resCanvas.getClipBounds().width() / thiswidth;
        // Right and bottom are the scaled origin plus the scaled size, which equals scaling each
        // edge directly.
        float right = left + width;
        
        float top = photoRect.top * resCanvas.getClipBounds().height() / thisheight;
        float bottom = top + height;
        
        RectF centerRect = new RectF(left,top,right,bottom);
        
        return centerRect;            
    }
}
