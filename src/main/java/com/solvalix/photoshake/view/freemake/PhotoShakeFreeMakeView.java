/*
 * Hosts a free-layout collage: it picks a random background frame, loads the picked photos and
 * places them as tap views inside an STapViewContainer that fills this layout. Construction
 * reloads the free position data and calls initPhotos. initPhotos chooses a frame and builds the
 * photo list; it drops and reports photos whose bitmap failed to load, and otherwise lays the
 * photos out with randomPosition. getEditImage and getIconEditImage render the frame and each
 * child into a new bitmap, at full frame size or as a 48 by 72 icon. releasePhotos, resetPhotos
 * and clearContainer drop state, but only releasePhotos recycles the photo bitmaps.
 */
package com.solvalix.photoshake.view.freemake;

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
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.Log;
import android.widget.LinearLayout;

import com.solvalix.photoshake.data.FrameManager;
import com.solvalix.photoshake.data.PhotoFM;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.raldefen.android.fotolrcs.data.PhotoPositionLoader;
import com.solvalix.photoshake.widget.STapImageView;
import com.solvalix.photoshake.widget.STapViewContainer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

public class PhotoShakeFreeMakeView extends LinearLayout{
    protected LinearLayout displayView;
    protected ImageElementView freePhotoEditView;
    protected List<PhotoFM> photos = null;
    protected STapViewContainer container;
    PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * Index of the last free-position layout chosen. It starts at 0, so the first randomPosition
     * also rejects index 0.
     */
    int prePosIndex = 0;
    private Context mContext;

    public PhotoShakeFreeMakeView(Context context) {
        super(context);
        mContext = context;

        container = new STapViewContainer(context);
        if(container != null){
            LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
            addView(container,lp);
            // Reloads the free position data before initPhotos lays out the photos.
            PhotoPositionLoader.getInstance().reloadFreePosData(context);
            initPhotos();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Renders at the background frame's pixel size. The frame is drawn inset one pixel on each
     * side, leaving a transparent one-pixel border, then each child draws itself scaled by ssf.
     */
    public Bitmap getEditImage() {
        Bitmap orginPicture = container.getBackgroundFrame();
        Bitmap resBitmap = Bitmap.createBitmap(orginPicture.getWidth(),orginPicture.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas resCanvas = new Canvas(resBitmap);
        resCanvas.save();
        resCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        resCanvas.setDrawFilter(pfd);

        resCanvas.drawBitmap(orginPicture, null,
                new RectF(1, 1, orginPicture.getWidth() - 1, orginPicture.getHeight() - 1), null);

        resCanvas.restore();
        // ssf converts view units to frame pixels; a 960-pixel-wide frame in a 480-wide view gives
        // 2.0.
        float ssf = (float) (orginPicture.getWidth() * 1.0 / this.getWidth());
        for (int i = 0; i < container.getChildNum(); i++) {
            STapImageView stapImageView = container.getChild(i);
            stapImageView.createResultPic(ssf, resCanvas);
        }
        return resBitmap;
    }

    public Bitmap getIconEditImage(){
        Bitmap orginPicture = container.getBackgroundFrame();
        // The icon is a fixed 48x72, the photos scaled from the view width and the frame from its
        // own; the height follows the same factor.
        Bitmap resBitmap = Bitmap.createBitmap(48, 72,
                Bitmap.Config.ARGB_8888);
        Canvas resCanvas = new Canvas(resBitmap);
        resCanvas.setDrawFilter(pfd);

        // Children are scaled from the view width to the 48-pixel icon width; a 480-wide view
        // gives 0.1.
        float ssf = (float)48 / (float)this.getWidth();
        Matrix matrix = new Matrix();
        matrix.postScale((float)48 / orginPicture.getWidth(), (float)48 / orginPicture.getWidth());
        resCanvas.drawBitmap(orginPicture, matrix, null);

        for(int i=0;i< container.getChildNum(); i++){
            STapImageView stapImageView = container.getChild(i);
            stapImageView.createIconResultPic(ssf, resCanvas);
        }
        return resBitmap;
    }

    /**
     * Runs only while photos is null and a container exists, so repeat calls do nothing until
     * releasePhotos, resetPhotos or clearContainer clears photos. After clearContainer the missing
     * container keeps it a no-op.
     */
    public void initPhotos() {
        if (photos == null && container != null) {
            int num = 0;
            try {
                randomFrame();

                PhotoPickManager manager = PhotoPickManager.getInstance();
                photos = manager.createFreeMakePhotos(container, getContext());

                // Photos with a null bitmap are collected first and removed afterwards, so the
                // loop never modifies the list it iterates.
                List<PhotoFM> removeList = new ArrayList<PhotoFM>();
                for (PhotoFM photo : photos) {
                    if (photo.getPhoto() == null) {
                        num++;
                        removeList.add(photo);
                    }
                }

                if (removeList.size() > 0) {
                    for (PhotoFM photo : removeList) {
                        manager.removePickedPhoto(photo.getFilePath());
                    }
                    photos.removeAll(removeList);
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .create();
                    // The dialog title carries the number of failed photos through the
                    // photos_import_fail format string.
                    String alertText = String.format(
                            mContext.getString(R.string.photos_import_fail), num);

                    dialog.setButton(mContext.getString(R.string.confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface paramDialogInterface,
                                        int paramInt) {
                                    paramDialogInterface.dismiss();
                                }
                            });

                    dialog.setTitle(alertText);
                    dialog.show();
                    // Returning here skips randomPosition, so when any photo failed, the remaining
                    // photos are not placed in the container.
                    return;
                }

                randomPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the container, recycles each photo bitmap not already recycled and then drops the
     * list, so these photos cannot be drawn again.
     */
    public void releasePhotos() {
        container.clearAllElements();
        if (photos != null) {
            for (PhotoFM photo : photos) {
                if (photo.getPhoto() != null && !photo.getPhoto().isRecycled()) {
                    photo.getPhoto().recycle();
                }
                photo.setPhoto(null);
            }
            photos.clear();
            photos = null;
        }

        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Drops the list without recycling anything or touching the container, leaving the bitmaps to
     * any other holder.
     */
    public void resetPhotos() {
        if (photos != null) {
            photos.clear();
            photos = null;
        }

        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Picks a new frame, then a new layout; an IOException from the frame stops the call before
     * the layout changes.
     */
    public void random() throws IOException {
        randomFrame();
        randomPosition();
    }

    /**
     * 随机变换背景图片
     */
    public void randomFrame() throws IOException {
        AssetManager assetManager = getContext().getAssets();

        try {
            List<String> frameList = FrameManager.getInstance().getFreeFrameList(getContext(), false);

            if (frameList.size() > 0 && container != null) {
                // Math.random() * 1000 lies in [0, 1000), and the remainder keeps the index within
                // the list; for example 456.7 % 3 gives 0.7, which the cast turns into 0.
                int index = (int) (Math.random() * 1000 % frameList.size());
                String assetPath = frameList.get(index);

                InputStream is;
                // Paths containing the download folder name are read from the file system, and all
                // others from the app's assets.
                if (assetPath.contains("/.FotoShakeRes"))//download res
                    is = new FileInputStream(assetPath);
                else
                    is = assetManager.open(assetPath);//asset res

                try {
                    Bitmap bg = BitmapFactory.decodeStream(is);
                    // A stream that does not decode leaves the current frame in place.
                    if (bg != null) {
                        container.setBackgroundFrame(bg);
                        Log.i("Solvalix_PhotoShake", "自由拼图随机背景");
                    }
                } finally {
                    // Closes the stream even when decoding throws.
                    is.close();
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * 设置背景图图片
     */
    public void setFrame(String assetPath) throws IOException {
        // Loads the given path the same way as randomFrame, and leaves the frame unchanged if
        // decoding returns null.
        AssetManager assetManager = getContext().getAssets();

        try {
            InputStream is;
            if (assetPath.contains("/.FotoShakeRes"))//download res
                is = new FileInputStream(assetPath);
            else//asset res
                is = assetManager.open(assetPath);

            try {
                Bitmap bg = BitmapFactory.decodeStream(is);
                if (bg != null) {
                    container.setBackgroundFrame(bg);
                }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw e;
        }
    }

    public void randomPosition(){
        if(photos != null){
            int posIndex = -1;
            // Draws layouts until one differs from the previous, so consecutive calls always
            // change the layout index.
            do {
                posIndex = PhotoPickManager.getInstance().randomFreePosition(photos,getContext());
            } while(posIndex == prePosIndex);

            prePosIndex = posIndex;

            // Rebuilds the container from scratch: all old views are removed, each photo is added
            // in list order, and the rotate button is added last.
            container.clearAllElements();
            for(PhotoFM photo : photos){
                container.addStapView(photo);
            }
            container.addRotateBtn(R.drawable.rotate);
        }
    }

    /**
     * Fills freePhotoEditView instead of the container, with no previous-layout check, no rotate
     * button and no redraw.
     */
    public void randomPositionWithoutRefresh(){
        if(photos != null){
            PhotoPickManager.getInstance().randomFreePosition(photos,getContext());

            freePhotoEditView.clearAllElements();
            for(PhotoFM photo : photos){
                freePhotoEditView.addNewElementWithoutRefresh(photo);
            }
        }
    }

    /**
     * Detaches and drops the container and the photo list without recycling any bitmaps.
     */
    public void clearContainer(){
        container.clearAllElements();
        this.removeView(container);
        container = null;
        photos = null;
    }
}
