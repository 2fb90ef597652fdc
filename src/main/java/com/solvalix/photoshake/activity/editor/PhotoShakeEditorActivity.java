/*
 * Runs the collage editor screen, which shows either a free-layout editor or a grid editor inside
 * one edit area and switches between them. onCreate records the collage cache mode, reads the
 * direct-edit flag, builds the views and editor, and deletes any leftover icon image; the shake
 * detector runs only between onResume and onPause. A shake or the shake button plays an animation
 * on the edit area, and when it ends the current editor randomizes its photo positions. Back and
 * the home button save a small icon of the current editor to the hidden export folder, release all
 * photos and return to the home screen. Export renders the full image on a background thread to a
 * temporary file and then opens the export screen with its dimensions. currentEditorType decides
 * which editor every handler acts on, and isEditing and the grid drag layer's type decide whether
 * the grid is in edit mode.
 */
package com.solvalix.photoshake.activity.editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout.AdWhirlInterface;
import com.blahti.example.drag.DragController;
import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.common.util.ShakeDetector;
import com.solvalix.photoshake.PhotoShakeApplication;
import com.solvalix.photoshake.activity.PhotoShakeActivity;
import com.solvalix.photoshake.activity.export.PhotoExportActiviy;
import com.solvalix.photoshake.activity.frame.BackgroundBrowserActivity;
import com.solvalix.photoshake.activity.importer.SysPhotoFolderActivity;
import com.solvalix.photoshake.config.CacheInfo;
import com.solvalix.photoshake.config.CacheMode;
import com.solvalix.photoshake.constant.ActivityRequestCode;
import com.solvalix.photoshake.constant.AppFilePath;
import com.solvalix.photoshake.constant.CollageConstant;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.solvalix.photoshake.view.freemake.PhotoShakeFreeMakeView;
import com.solvalix.photoshake.view.model.PhotoShakeModelView;
import com.solvalix.photoshake.widget.STapViewManageView;
import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.ad.AdMobSupport;
import com.raldefen.android.common.support.SolvalixSupport;

import java.io.File;
import java.io.IOException;

import kankan.wheel.R;

/**
 * Listens for shakes from its own ShakeDetector, for touches on the edit area to start grid drags,
 * and for ad layout callbacks.
 */
public class PhotoShakeEditorActivity extends FActivity
        implements ShakeDetector.OnShakeListener, OnTouchListener, AdWhirlInterface {
    /**
     * Values for currentEditorType; the branches in this class act only on FREE and GRID, so any
     * other value matches none of them.
     */
    public final static int EDITOR_TYPE_FREE = 1;
    public final static int EDITOR_TYPE_GRID = 2;
    public final static int EDITOR_TYPE_LIST = 3;
    /**
     * Request code for the photo picker opened by the add button; onActivityResult rebuilds the
     * editor when it returns.
     */
    private final int PHOTO_SELECT_FOLDER = 7999;
    private Context mContext;
    /**
     * Preference store written twice: the camera cache mode in onCreate, and the collage model
     * whenever the user switches editor type.
     */
    private CacheMode cacheMode;
    /**
     * Read from the "direct-photo-edit" intent extra, false when absent; only addButtonClick uses
     * it.
     */
    private boolean bDirect;
    // view
    protected LinearLayout normalTop, editingTop;
    protected LinearLayout normalButtons, editingButtons;
    protected Button freeButton, modelButton;
    protected ImageButton addButton, frameButton, editButton, shakeButton;
    protected ImageButton applyButton, cancelButton;
    // edit area
    protected LinearLayout editAreaLayout;
    // editors
    protected PhotoShakeFreeMakeView freeMakeView;
    protected PhotoShakeModelView modelMakeView;
    /**
     * Starts as GRID, but setupViews replaces it with the "currentEditorType" intent extra before
     * any editor is built.
     */
    protected int currentEditorType = EDITOR_TYPE_GRID;
    // edit area bound rectangle
    protected RectF editAreaRect = null;
    // the flag to display edit state
    protected boolean isEditing = false;
    /**
     * Created on the first export and reused on later exports.
     */
    ProgressDialog progressBar = null;
    /**
     * Created lazily by whichever exit path first needs to write the icon.
     */
    BaseImageService saveIconService;
    // anti-aliasing drawing
    PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Longer side of the last exported bitmap; it is written on the background thread and read on
     * the UI thread in gotoExportActivity.
     */
    private int newWidth;
    /**
     * Size of the last exported bitmap, passed to the export screen as extras.
     */
    private int originWidth;
    private int originHeight;
    /**
     * Set to true on every path that leaves for the home screen.
     */
    private boolean bExit = false;
    /**
     * Created in onCreate, started in onResume and stopped in onPause, so shakes are reported only
     * while this screen is in the foreground.
     */
    private ShakeDetector shakeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SHInterfaceUtility.setActivityNoTittle(this);
        SHInterfaceUtility.setActivityFullScreen(this);
        setContentView(R.layout.editor_activity);
        mContext = this;
        cacheMode = new CacheMode(this);
        cacheMode.saveString(CollageConstant.CAMERA_PHOTO_CACHE_MODE,
                CollageConstant.CAMERA_PHOTO_CACHE_MODE_COLLAGE);
        Intent intent = getIntent();
        // Has to be read before setupViews so that the add button's branch can use it later.
        bDirect = intent.getBooleanExtra("direct-photo-edit", false);
        // Builds the editor for the requested type, so the edit area has content before the
        // detector first starts.
        setupViews();
        shakeDetector = new ShakeDetector(this, this);
        // Removes an icon left by an earlier session, so icon.png exists again only after this
        // screen is left through Back or the home button.
        File saveIconFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/InstaPicFrame/.export/icon.png");
        if (saveIconFile.exists()) {
            saveIconFile.delete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        String channelId = SolvalixSupport.getAppVersionValue(this);
        // Ads are added in setupViews only for the "normal" channel, so they are torn down only in
        // that case.
        if (channelId != null && channelId.contentEquals("normal")) {
            AdMobSupport.destroyAdMob();
        }
        System.gc();
    }

    @Override
    protected void onResume() {
        // Resets the context used by the click handlers each time the screen returns.
        mContext = this;
        super.onResume();
        shakeDetector.start();
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shakeDetector.stop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;

        // Back is fully handled here and the method returns false without calling super; every
        // other key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When a grid editor with a drag layer exists, Back in edit mode acts like the cancel
            // button and stays on this screen; otherwise it saves the icon and leaves.
            if (modelMakeView != null && modelMakeView.mDragLayer != null) {
                if (modelMakeView.mDragLayer.type == STapViewManageView.TYPE_EDIT) {
                    normalTop.setVisibility(View.VISIBLE);
                    editingTop.setVisibility(View.GONE);
                    normalButtons.setVisibility(View.VISIBLE);
                    editingButtons.setVisibility(View.GONE);
                    isEditing = false;
                    modelMakeView.setEditType(isEditing);
                    // Restores the grid to how it was before editing began, as cancelButtonClick
                    // does.
                    modelMakeView.cancelEdit();
                } else {
                    if (saveIconService == null) {
                        saveIconService = new BaseImageService(mContext);
                    }
                    File saveIconFile = new File(Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/InstaPicFrame/.export/icon.png");
                    // Creates the export folder first so that writing the icon file does not fail
                    // on a fresh install.
                    if (!saveIconFile.getParentFile().exists()) {
                        saveIconFile.getParentFile().mkdirs();
                    }
                    // The icon comes from whichever editor is current; for any other type it stays
                    // null and no file is written.
                    Bitmap tEditImage = null;
                    try {
                        if (currentEditorType == EDITOR_TYPE_FREE) {
                            tEditImage = freeMakeView.getIconEditImage();
                        } else if (currentEditorType == EDITOR_TYPE_GRID) {
                            tEditImage = modelMakeView.getIConEditImage();
                        }
                        if (tEditImage != null)
                            saveIconService.bitmapToFile(tEditImage, Environment.getExternalStorageDirectory()
                                    .getAbsolutePath() + "/InstaPicFrame/.export/icon.png",
                                    Bitmap.CompressFormat.PNG, 100);
                        // Recycled once it has been written, because the screen is about to be
                        // left and the pixels are no longer needed.
                        if (tEditImage != null) {
                            tEditImage.recycle();
                            System.gc();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    bExit = true;
                    gotoHomeActivity();
                }
            } else {
                if (saveIconService == null) {
                    saveIconService = new BaseImageService(mContext);
                }
                File saveIconFile = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/InstaPicFrame/.export/icon.png");
                if (!saveIconFile.getParentFile().exists()) {
                    saveIconFile.getParentFile().mkdirs();
                }
                Bitmap tEditImage = null;
                try {
                    if (currentEditorType == EDITOR_TYPE_FREE) {
                        tEditImage = freeMakeView.getIconEditImage();
                    } else if (currentEditorType == EDITOR_TYPE_GRID) {
                        tEditImage = modelMakeView.getIConEditImage();
                    }
                    if (tEditImage != null)
                        saveIconService.bitmapToFile(tEditImage, Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/InstaPicFrame/.export/icon.png",
                                Bitmap.CompressFormat.PNG, 100);
                    if (tEditImage != null) {
                        tEditImage.recycle();
                        System.gc();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bExit = true;
                gotoHomeActivity();
            }
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }

        return bRet;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The frame path is applied only when the browser returns RESULT_OK; a cancelled browser
        // leaves the frame unchanged.
        if (resultCode == RESULT_OK) {
            // Both request codes are set by frameButtonClick. FREE_BACKGROUND_BROWSER applies the
            // chosen frame to the free editor and GRID_BACKGROUND_BROWSER to the grid editor.
            if (requestCode == ActivityRequestCode.FREE_BACKGROUND_BROWSER) {
                String framePath = data.getStringExtra("frame_path");
                try {
                    freeMakeView.setFrame(framePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == ActivityRequestCode.GRID_BACKGROUND_BROWSER) {
                String framePath = data.getStringExtra("frame_path");
                try {
                    modelMakeView.setFrame(framePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs whatever the result code is, because addButtonClick already discarded both editors
        // and setupEditorView creates a new one for the current type.
        if (requestCode == PHOTO_SELECT_FOLDER) {
            setupEditorView();
        }
    }

    protected void setupViews() {
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        // The shared background drawable is held by the application object, so every screen that
        // uses it draws the same image.
        rootLayout.setBackgroundDrawable(((PhotoShakeApplication) getApplication()).background);
        // home button
        Button homeButton = (Button) findViewById(R.id.editor_activity_button_home);
        homeButton.setOnClickListener(homeButtonClick);
        // export button
        Button exportButton = (Button) findViewById(R.id.editor_activity_button_export);
        exportButton.setOnClickListener(exportButtonClick);
        // free style button
        freeButton = (Button) findViewById(R.id.free_button);
        freeButton.setOnClickListener(freeButtonClick);
        // model style button
        modelButton = (Button) findViewById(R.id.model_button);
        modelButton.setOnClickListener(modelButtonClick);
        // add button
        addButton = (ImageButton) findViewById(R.id.add_button);
        addButton.setOnClickListener(addButtonClick);
        // imageButtonTouch returns false, so the click listener set above still fires after the
        // pressed tint.
        addButton.setOnTouchListener(imageButtonTouch);
        // frame button
        frameButton = (ImageButton) findViewById(R.id.frame_button);
        frameButton.setOnClickListener(frameButtonClick);
        frameButton.setOnTouchListener(imageButtonTouch);
        // edit button
        editButton = (ImageButton) findViewById(R.id.edit_button);
        editButton.setOnClickListener(editButtonClick);
        editButton.setOnTouchListener(imageButtonTouch);
        // shake button
        shakeButton = (ImageButton) findViewById(R.id.shake_button);
        shakeButton.setOnClickListener(shakeButtonClick);
        shakeButton.setOnTouchListener(imageButtonTouch);
        // apply button
        applyButton = (ImageButton) findViewById(R.id.apply_editing_button);
        applyButton.setOnTouchListener(imageButtonTouch);
        applyButton.setOnClickListener(applyButtonClick);
        // cancel button
        cancelButton = (ImageButton) findViewById(R.id.exit_editing_button);
        cancelButton.setOnTouchListener(imageButtonTouch);
        cancelButton.setOnClickListener(cancelButtonClick);
        editAreaLayout = (LinearLayout) findViewById(R.id.editor_area_layout);
        normalTop = (LinearLayout) findViewById(R.id.topbar);
        normalButtons = (LinearLayout) findViewById(R.id.normal_buttons);
        editingTop = (LinearLayout) findViewById(R.id.edit_topbar);
        editingButtons = (LinearLayout) findViewById(R.id.editing_buttons);
        Intent intent = getIntent();
        // Overrides the field's default, so the editor that appears first is chosen by the caller.
        currentEditorType = intent.getIntExtra("currentEditorType", EDITOR_TYPE_GRID);
        // Must come after the four bar layouts are found above, because setupEditorView sets their
        // visibility.
        setupEditorView();
        // Routes edit-area touches to onTouch, which starts drags in the grid editor's edit mode.
        editAreaLayout.setOnTouchListener(this);
        String channelId = SolvalixSupport.getAppVersionValue(this);
        if (channelId != null && channelId.contentEquals("normal")) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The ad banner is added only on screens wider than 240 pixels; a 240x320 display, for
            // example, gets none.
            if (dm.widthPixels > 240) {
                LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad_layout);
                if (adLayout != null) {
                    AdMobSupport.addAdMobOnView(this, adLayout);
                }
            }
        }
    }

    /**
     * Always returns to normal (non-editing) bars before building, so switching editor type or
     * returning from the picker ends any edit mode.
     */
    protected void setupEditorView() {
        normalTop.setVisibility(View.VISIBLE);
        editingTop.setVisibility(View.GONE);
        normalButtons.setVisibility(View.VISIBLE);
        editingButtons.setVisibility(View.GONE);
        isEditing = false;
        if (currentEditorType == EDITOR_TYPE_FREE) {
            setupFreeEditView();
        } else if (currentEditorType == EDITOR_TYPE_GRID) {
            setupModelEditView();
        }
    }

    private void setupFreeEditView() {
        // Set again here as well as by the caller, so this method can also be reached directly.
        currentEditorType = EDITOR_TYPE_FREE;
        freeButton.setSelected(true);
        modelButton.setSelected(false);
        // the button and the word laid over it
        ((View) editButton.getParent()).setVisibility(View.INVISIBLE);
        // The first visit creates the view; later visits reuse it and call random() to reshuffle
        // its layout.
        if (freeMakeView == null) {
            freeMakeView = new PhotoShakeFreeMakeView(this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            freeMakeView.setLayoutParams(lp);
        } else {
            try {
                freeMakeView.random();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only detaches the grid editor; its object is kept in its field, so switching back reuses
        // it with its state.
        editAreaLayout.removeAllViews();
        editAreaLayout.addView(freeMakeView);
        // Runs on every visit, after the view has been attached to the edit area.
        freeMakeView.initPhotos();
        System.gc();
    }

    private void setupModelEditView() {
        currentEditorType = EDITOR_TYPE_GRID;
        freeButton.setSelected(false);
        modelButton.setSelected(true);
        ((View) editButton.getParent()).setVisibility(View.VISIBLE);
        // Unlike the free editor, a reused grid editor is attached again without any reshuffle.
        if (modelMakeView == null) {
            modelMakeView = new PhotoShakeModelView(this);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            modelMakeView.setLayoutParams(lp);
        }
        editAreaLayout.removeAllViews();
        editAreaLayout.addView(modelMakeView);
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Releases both editors' photos and clears the picked-photo list before launching home with
     * CLEAR_TOP, which removes activities stacked above an existing home instance; this method
     * does not call finish itself.
     */
    void gotoHomeActivity() {
        if (freeMakeView != null) {
            // *important* releases the memory
            freeMakeView.releasePhotos();
        }
        if (modelMakeView != null) {
            modelMakeView.releasePhotos();
        }
        PhotoPickManager.getInstance().clear();

        // intent
        Intent intent = new Intent(this, PhotoShakeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    void saveCurrentImage() {
        // The dialog is built on the first export only when a context is set, and reshown on later
        // exports.
        if (progressBar == null) {
            if (mContext != null) {
                progressBar = SHInterfaceUtility.showProgressDialog(mContext, null,
                        getString(R.string.processing));
            }
        } else {
            progressBar.show();
        }

        // The task gets the current editor object; doInBackground picks the branch by its type but
        // reads the bitmap from the matching field.
        AsyncTask<Object, Boolean, Object> createAsyncTask = new AsyncTask<Object, Boolean, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                BaseImageService imageService = new BaseImageService(PhotoShakeEditorActivity.this);
                for (Object paramsObject : params) {
                    try {
                        System.gc();
                        String filePath;
                        Bitmap bitmap = null;
                        if (paramsObject instanceof PhotoShakeFreeMakeView) {
                            bitmap = freeMakeView.getEditImage();
                        } else if (paramsObject instanceof PhotoShakeModelView) {
                            bitmap = modelMakeView.getEditImage();
                        }
                        // Any earlier temporary export is deleted, so the file at this path is
                        // always the image just rendered.
                        File tmpSaveFile = new File(
                                AppFilePath.EXPORT_IMAGE_TMP_PATH(PhotoShakeEditorActivity.this));
                        if (!tmpSaveFile.getParentFile().exists()) {
                            tmpSaveFile.getParentFile().mkdirs();
                        }
                        if (tmpSaveFile.exists()) {
                            tmpSaveFile.delete();
                        }
                        filePath = AppFilePath.EXPORT_IMAGE_TMP_PATH(PhotoShakeEditorActivity.this);
                        imageService.bitmapToFile(bitmap, filePath, Bitmap.CompressFormat.PNG, 100);
                        // For an 800x600 render, newWidth becomes 800, originWidth 800 and
                        // originHeight 600.
                        int tmpWidth = bitmap.getWidth();
                        int tmpHeight = bitmap.getHeight();
                        newWidth = tmpWidth > tmpHeight ? tmpWidth : tmpHeight;
                        originWidth = tmpWidth;
                        originHeight = tmpHeight;
                        // Recycled after its size has been read, since only the file is needed
                        // from here on.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        System.gc();
                        // Moves to the UI thread: onProgressUpdate dismisses the dialog and, on
                        // true, opens the export screen; a false from a failed write only
                        // dismisses it.
                        publishProgress(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        publishProgress(false);
                    }
                }
                // The result is unused; all UI work happens in onProgressUpdate.
                return null;
            }

            @Override
            protected void onProgressUpdate(Boolean... values) {
                for (Boolean value : values) {
                    progressBar.dismiss();
                    if (value) {
                        gotoExportActivity();
                    }
                }
            }
        };
        if (currentEditorType == EDITOR_TYPE_FREE) {
            createAsyncTask.execute(freeMakeView);
        } else if (currentEditorType == EDITOR_TYPE_GRID) {
            createAsyncTask.execute(modelMakeView);
        }
    }

    void gotoExportActivity() {
        // intent
        Intent intent = new Intent(this, PhotoExportActiviy.class);
        // SINGLE_TOP reuses an export screen that is already on top instead of stacking a second
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Width and height are passed separately from the longer side, so the export screen gets
        // both the real size and the square extent.
        intent.putExtra("instapicwidth", newWidth);
        intent.putExtra("originwidth", originWidth);
        intent.putExtra("originheight", originHeight);
        startActivity(intent);
        overridePendingTransition(R.anim.zoom_enter, R.anim.none);
    }

    /**
     * Saves the icon in the same way as the Back key, then returns home.
     */
    protected OnClickListener homeButtonClick = new OnClickListener() {
        public void onClick(View v) {
            if (saveIconService == null) {
                saveIconService = new BaseImageService(mContext);
            }
            File saveIconFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/InstaPicFrame/.export/icon.png");
            if (!saveIconFile.getParentFile().exists()) {
                saveIconFile.getParentFile().mkdirs();
            }
            Bitmap tEditImage = null;
            try {
                if (currentEditorType == EDITOR_TYPE_FREE) {
                    tEditImage = freeMakeView.getIconEditImage();
                } else if (currentEditorType == EDITOR_TYPE_GRID) {
                    tEditImage = modelMakeView.getIConEditImage();
                }
                if (tEditImage != null)
                    saveIconService.bitmapToFile(tEditImage, Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/InstaPicFrame/.export/icon.png",
                            Bitmap.CompressFormat.PNG, 100);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bExit = true;
            gotoHomeActivity();
        }
    };

    protected OnClickListener exportButtonClick = new OnClickListener() {
        public void onClick(View v) {
            saveCurrentImage();
        }
    };

    protected OnClickListener freeButtonClick = new OnClickListener() {
        public void onClick(View v) {
            // Acts only on an actual switch, so tapping the current type does not rebuild or
            // reshuffle it; the choice is saved to preferences first.
            if (currentEditorType != EDITOR_TYPE_FREE) {
                currentEditorType = EDITOR_TYPE_FREE;
                cacheMode.saveString(CollageConstant.COLLAGE_CACHE_MODE_MODEL,
                        CollageConstant.COLLAGE_CACHE_MODE_MODEL_FREE);
                setupEditorView();
            }
        }
    };

    protected OnClickListener modelButtonClick = new OnClickListener() {
        public void onClick(View v) {
            // Same as the free button: it saves the model choice and rebuilds only when the type
            // actually changes.
            if (currentEditorType != EDITOR_TYPE_GRID) {
                currentEditorType = EDITOR_TYPE_GRID;
                cacheMode.saveString(CollageConstant.COLLAGE_CACHE_MODE_MODEL,
                        CollageConstant.COLLAGE_CACHE_MODE_MODEL_MODEL);
                setupEditorView();
            }
        }
    };

    protected OnClickListener addButtonClick = new OnClickListener() {
        public void onClick(View v) {
            // Both editors are cleared and dropped so that the rebuild in onActivityResult starts
            // from new instances built on the newly picked photos.
            if (freeMakeView != null) {
                freeMakeView.clearContainer();
                freeMakeView = null;
            }
            if (modelMakeView != null) {
                modelMakeView.clearContainer();
                modelMakeView = null;
            }
            CacheInfo cfg = new CacheInfo(mContext);
            // Three paths: a stored is-direct flag opens the picker directly; otherwise a
            // non-direct launch clears the picked photos first, while a direct launch stores
            // is-direct as true and keeps them; every path uses PHOTO_SELECT_FOLDER.
            boolean isDirect = cfg.getBoolean("is-direct");
            if (!isDirect) {
                if (!bDirect) {
                    PhotoPickManager.getInstance().clearPhotos();
                    Intent intent = new Intent(mContext, SysPhotoFolderActivity.class);
                    intent.putExtra("add-button", true);
                    ((Activity) mContext).startActivityForResult(intent, PHOTO_SELECT_FOLDER);
                } else {
                    cfg.saveBoolean("is-direct", true);
                    Intent i = new Intent(mContext, SysPhotoFolderActivity.class);
                    i.putExtra("add-button", true);
                    ((Activity) mContext).startActivityForResult(i, PHOTO_SELECT_FOLDER);
                }
            } else {
                Intent intent = new Intent(mContext, SysPhotoFolderActivity.class);
                intent.putExtra("add-button", true);
                ((Activity) mContext).startActivityForResult(intent, PHOTO_SELECT_FOLDER);
            }
        }
    };

    protected OnClickListener frameButtonClick = new OnClickListener() {
        public void onClick(View v) {
            // The request code records which editor gets the frame; it is also sent as an extra,
            // and onActivityResult uses it to route the chosen path.
            int requestCode = ActivityRequestCode.FREE_BACKGROUND_BROWSER;
            if (currentEditorType == EDITOR_TYPE_GRID) {
                requestCode = ActivityRequestCode.GRID_BACKGROUND_BROWSER;
            }
            Intent intent = new Intent(PhotoShakeEditorActivity.this, BackgroundBrowserActivity.class);
            intent.putExtra("requestCode", requestCode);
            startActivityForResult(intent, requestCode);
            overridePendingTransition(R.anim.up_in, R.anim.none);
        }
    };

    protected OnClickListener editButtonClick = new OnClickListener() {
        public void onClick(View v) {
            // Switches the bars into edit mode; the edit button is only visible for the grid
            // editor, so modelMakeView is the target here.
            normalTop.setVisibility(View.GONE);
            editingTop.setVisibility(View.VISIBLE);
            normalButtons.setVisibility(View.GONE);
            editingButtons.setVisibility(View.VISIBLE);
            isEditing = true;
            modelMakeView.setEditType(isEditing);
        }
    };

    protected OnClickListener shakeButtonClick = new OnClickListener() {
        public void onClick(View v) {
            if (!inShakeAnimation) {
                startShakeAnimation();
            }
        }
    };

    protected OnClickListener applyButtonClick = new OnClickListener() {
        public void onClick(View v) {
            // Leaves edit mode and keeps the changes; the cancel button does the same and also
            // calls cancelEdit.
            normalTop.setVisibility(View.VISIBLE);
            editingTop.setVisibility(View.GONE);
            normalButtons.setVisibility(View.VISIBLE);
            editingButtons.setVisibility(View.GONE);
            isEditing = false;
            modelMakeView.setEditType(isEditing);
        }
    };

    protected OnClickListener cancelButtonClick = new OnClickListener() {
        public void onClick(View v) {
            normalTop.setVisibility(View.VISIBLE);
            editingTop.setVisibility(View.GONE);
            normalButtons.setVisibility(View.VISIBLE);
            editingButtons.setVisibility(View.GONE);
            isEditing = false;
            modelMakeView.setEditType(isEditing);
            // restore the previous information
            modelMakeView.cancelEdit();
        }
    };

    // darkens the button background while it is pressed
    OnTouchListener imageButtonTouch = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Drawable nowDrawable = ((ImageButton) v).getBackground();
                // Tints the background with semi-transparent black while the finger is down.
                nowDrawable.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                ((ImageButton) v).setBackgroundDrawable(nowDrawable);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                Drawable nowDrawable = ((ImageButton) v).getBackground();
                // A fully transparent filter removes the tint when the finger lifts.
                nowDrawable.setColorFilter(0x00000000, PorterDuff.Mode.SRC_ATOP);
                ((ImageButton) v).setBackgroundDrawable(nowDrawable);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // While the finger moves, the tint follows whether it is still inside the button,
                // so sliding off looks released.
                if (SHInterfaceUtility.isPointInView(x, y, v)) {
                    Drawable nowDrawable = ((ImageButton) v).getBackground();
                    nowDrawable.setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    ((ImageButton) v).setBackgroundDrawable(nowDrawable);
                } else {
                    Drawable nowDrawable = ((ImageButton) v).getBackground();
                    nowDrawable.setColorFilter(0x00000000, PorterDuff.Mode.SRC_ATOP);
                    ((ImageButton) v).setBackgroundDrawable(nowDrawable);
                }
            }

            return false;
        }
    };

    /**
     * Not read anywhere in this class.
     */
    boolean completeShake = false;
    /**
     * Set when the animation starts and cleared when it ends; the shake button and onShake both
     * check it so that animations do not overlap.
     */
    boolean inShakeAnimation = false;
    Animation.AnimationListener shakeListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
            // Marks the animation as running, so the shake button and onShake ignore new shakes
            // until it ends.
            if (!inShakeAnimation) {
                inShakeAnimation = true;
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        // The positions are randomized only after the motion finishes, so the editor's layout
        // changes once the shake has been shown.
        public void onAnimationEnd(Animation animation) {
            if (currentEditorType == EDITOR_TYPE_FREE) {
                freeMakeView.randomPosition();
            } else if (currentEditorType == EDITOR_TYPE_GRID) {
                modelMakeView.randomPosition();
            }
            inShakeAnimation = false;
        }
    };

    // shake animation
    private void startShakeAnimation() {
        // Loaded fresh on each shake and played on the whole edit area, whichever editor is inside
        // it.
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        shake.setAnimationListener(shakeListener);
        editAreaLayout.startAnimation(shake);
    }

    @Override
    public void onShake() {
        // Ignored during an animation or in grid edit mode; when accepted, the device vibrates for
        // 100 ms as feedback.
        if (!inShakeAnimation && !isEditing) {
            startShakeAnimation();
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(100);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        boolean handledLongClick = false;
        // No drag when there is no grid editor or when the grid starts drags on long click itself;
        // otherwise a down event in edit mode starts one.
        if (modelMakeView == null || modelMakeView.mLongClickStartsDrag) {
            handledLongClick = false;
        } else {
            final int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (modelMakeView.mDragLayer.type == STapViewManageView.TYPE_EDIT) {
                    // Returning true consumes the down event, so the edit area's own touch
                    // handling does not also run.
                    handledLongClick = startDrag(v);
                }
            }
        }
        return handledLongClick;
    }

    public boolean startDrag(View v) {
        // The touched view is passed both as the dragged view and as its drag info, with the drag
        // layer as the source and a move action.
        View dragInfo = v;
        // We are starting a drag. Let the DragController handle it.
        modelMakeView.mDragController.startDrag(v, modelMakeView.mDragLayer, dragInfo,
                DragController.DRAG_ACTION_MOVE);

        // Always reports the touch as handled.
        return true;
    }

    /**
     * Required by the ad layout interface; nothing needs to happen here.
     */
    @Override
    public void adWhirlGeneric() {
    }
}
