/*
 * Composes several camera shots into one bitmap, mResult, and writes it to a file. onCreate
 * restores the scene settings from the "multilens-cache" preferences and calls newScene, which
 * builds one Path per cell and a white result bitmap. Each shutter press runs mPictureCallback,
 * which decodes the shot, lets drawShot paint it into the current cell, advances mShotIndex and
 * saves the progress through saveCache. Once mShotIndex reaches the cell count, createPicture
 * writes the JPEG and opens the preview activity. The camera is held only from onResume to
 * onPause, and resetCamera starts the preview only when the camera is open, the surface exists and
 * no dialog is open.
 */
package com.raldefen.android.fotolrcs.mutillenscamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.fotolrcs.constant.MultiConstant;
import com.raldefen.android.fotolrcs.data.ModelPositionDO;
import com.raldefen.android.fotolrcs.data.PhotoPositionLoader;
import com.raldefen.android.fotolrcs.widget.SceneConfigDialog;
import com.raldefen.android.mlc.R;
import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.struct.TPSize;
import com.solvalix.common.util.SHInterfaceUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Multi-lens camera: the scene (a template of 2..4 cells or a splice strip of 2..5 shots) is chosen
 * in SceneConfigDialog, each shot fills the next cell, and when all are taken the picture is written
 * to MultiConstant.SDCARD_TEMP_FOLDER_NAME + PHOTO_RESULT and shown in the preview. The scene and the
 * shots taken so far are kept, so "multilens-read-cache" resumes them.
 */
public class MutilLensCameraActivity extends FActivity implements SceneConfigDialog.CallhConfigSectionIndex,
		SurfaceHolder.Callback {

	// templates are laid out on 240x360 dip; the picture is that times SCALE
	private static final int SCALE = 3;
	/**
	 * Splice cells are 360 x 480 px. A landscape strip of 3 is 1080 x 480 and a portrait strip of
	 * 3 is 360 x 1440.
	 */
	private static final int SPLICE_CELL_WIDTH = 120 * SCALE;
	private static final int SPLICE_CELL_HEIGHT = 160 * SCALE;
	/**
	 * PNG copy of mResult with the shots taken so far. newScene reads it back when a scene is
	 * resumed with shots > 0.
	 */
	private static final String PHOTO_CACHE = "multilens_cache.png";

	/**
	 * Set to true by showSceneConfigDialog. While it is true, resetCamera returns without starting
	 * the preview.
	 */
	public boolean bDialogOpen = false;

	// 0: template, 1: splice
	private int mCameraType = 0;
	// 0: landscape strip (side by side), 1: portrait strip (one above the other)
	private int mSpliceType = 0;
	/**
	 * Template photo count, used as the key into getDataMap(). mTypeIndex picks a template from
	 * the list for that count.
	 */
	private int mNumberOfPuzzle = 2;
	private int mNumberOfSplice = 2;
	private int mTypeIndex = 0;

	private Camera mCamera;
	private int mCameraId = 0;
	private SurfaceHolder mHolder;
	private boolean mSurfaceCreated = false;
	private ImageView mShotsView;
	/**
	 * One closed outline per cell, in result-bitmap pixels and in shooting order.
	 */
	private List<Path> mCells;
	private Bitmap mResult;
	/**
	 * Number of cells filled so far, which is also the index of the cell the next shot fills. It
	 * equals mCells.size() when the scene is full.
	 */
	private int mShotIndex;
	private SharedPreferences mCache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SHInterfaceUtility.setToFullScreen(this);
		setContentView(R.layout.multilenscamera);

		// live preview below, the cells taken so far above it (the cell to shoot is left clear)
		SurfaceView preview = new SurfaceView(this);
		mHolder = preview.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mShotsView = new ImageView(this);
		ViewGroup root = (ViewGroup) findViewById(R.id.superrootview);
		root.addView(preview, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		root.addView(mShotsView, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		findViewById(R.id.button_takepicture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The camera is null while paused or after opening it failed.
				if (mCamera == null) {
					return;
				}
				// a full scene starts over
				if (mShotIndex == mCells.size()) {
					newScene(0);
				}
				// Disabled so that a second takePicture cannot start before the callback runs.
				// onPictureTaken enables it again.
				v.setEnabled(false);
				mCamera.takePicture(null, null, mPictureCallback);
			}
		});
		findViewById(R.id.button_createpicture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Has no effect until every cell holds a shot.
				if (mShotIndex == mCells.size()) {
					createPicture();
				}
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSceneConfigDialog();
			}
		});
		View switchBtn = findViewById(R.id.button_switch);
		switchBtn.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
		switchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps through the camera ids in a cycle, for example 0 → 1 → 0 with two cameras.
				// The old camera is released before the next one is opened, and openCamera
				// restarts the preview.
				mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
				releaseCamera();
				openCamera();
			}
		});

		// Makes sure the work folder exists before PHOTO_CACHE or PHOTO_RESULT is written into it.
		new File(MultiConstant.SDCARD_TEMP_FOLDER_NAME).mkdirs();
		mCache = getSharedPreferences("multilens-cache", MODE_PRIVATE);
		// A setting that was never saved keeps its field default.
		mCameraType = mCache.getInt("camera-type", mCameraType);
		mSpliceType = mCache.getInt("splice-type", mSpliceType);
		mNumberOfPuzzle = mCache.getInt("puzzle-num", mNumberOfPuzzle);
		mNumberOfSplice = mCache.getInt("splice-num", mNumberOfSplice);
		mTypeIndex = mCache.getInt("type-index", mTypeIndex);
		// A resumed scene reloads the cached shots. A new scene starts empty and asks for its
		// layout.
		if (getIntent().getBooleanExtra("multilens-read-cache", false)) {
			newScene(mCache.getInt("shot-index", 0));
		} else {
			newScene(0);
			showSceneConfigDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void openCamera() {
		try {
			// Camera.open throws RuntimeException when the camera is in use or missing. That case
			// is treated like a null result.
			mCamera = Camera.open(mCameraId);
		} catch (RuntimeException e) {
			e.printStackTrace();
			mCamera = null;
		}
		if (mCamera == null) {
			// Without a camera the activity cannot work, so the dialog's only button finishes it.
			new AlertDialog.Builder(this).setTitle(R.string.camera_open_fail)
					.setMessage(R.string.camera_openfailreason)
					.setPositiveButton(R.string.multilens_string_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return;
		}
		resetCamera();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/** (Re)starts the preview once the camera and the surface are there and no dialog covers them. */
	public void resetCamera() {
		if (mCamera == null || !mSurfaceCreated || bDialogOpen) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		// A front camera's preview is mirrored, so its orientation is turned back. Sensor 270
		// gives (360-270)%360 = 90, and a back camera at 90 stays at 90.
		mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
				? (360 - info.orientation) % 360 : info.orientation);
		mCamera.startPreview();
	}

	private void showSceneConfigDialog() {
		if (bDialogOpen) {
			return;
		}
		bDialogOpen = true;
		if (mCamera != null) {
			// The preview stays stopped while the dialog is shown.
			mCamera.stopPreview();
		}
		new SceneConfigDialog(this, R.style.dialog, this).show();
	}

	/**
	 * Called with the choices from SceneConfigDialog. It drops every shot taken so far
	 * (newScene(0)), saves the new settings and tries to restart the preview.
	 */
	public void setSectionAndSectionNum(int type, int num, int model, int spliceType, int spliceNum) {
		mCameraType = type;
		mNumberOfPuzzle = num;
		mTypeIndex = model;
		mSpliceType = spliceType;
		mNumberOfSplice = spliceNum;
		newScene(0);
		saveCache();
		resetCamera();
	}

	/** Lays out the cells of the scene and keeps the first shots (from the cache) of them. */
	private void newScene(int shots) {
		mCells = new ArrayList<Path>();
		int width;
		int height;
		// Template outlines are in 240x360 units and are scaled by 3 onto a 720x1080 bitmap, so
		// the point (120, 180) becomes (360, 540).
		if (0 == mCameraType) {
			width = 240 * SCALE;
			height = 360 * SCALE;
			ModelPositionDO mp = getDataMap().get(mNumberOfPuzzle).get(mTypeIndex);
			for (ModelPositionDO.ModelPosCell cell : mp.getCells()) {
				Path path = new Path();
				// Only the first point of the whole cell starts the outline. Every later point,
				// even one from a later path, continues it with lineTo, so all paths of the cell
				// form one polygon that close() shuts.
				boolean moveFirst = false;
				for (ModelPositionDO.ModelPosCell.ModelPosCellPath cellPath : cell.getPaths()) {
					for (PointF point : cellPath.getPoints()) {
						if (!moveFirst) {
							path.moveTo(point.x * SCALE, point.y * SCALE);
							moveFirst = true;
						} else {
							path.lineTo(point.x * SCALE, point.y * SCALE);
						}
					}
				}
				path.close();
				mCells.add(path);
			}
		} else {
			// Cell i starts at i*360 across in a landscape strip, or at i*480 down in a portrait
			// strip. For 3 landscape cells the lefts are 0, 360 and 720.
			width = 0 == mSpliceType ? SPLICE_CELL_WIDTH * mNumberOfSplice : SPLICE_CELL_WIDTH;
			height = 0 == mSpliceType ? SPLICE_CELL_HEIGHT : SPLICE_CELL_HEIGHT * mNumberOfSplice;
			for (int i = 0; i < mNumberOfSplice; i++) {
				float left = 0 == mSpliceType ? i * SPLICE_CELL_WIDTH : 0;
				float top = 0 == mSpliceType ? 0 : i * SPLICE_CELL_HEIGHT;
				Path path = new Path();
				path.addRect(left, top, left + SPLICE_CELL_WIDTH, top + SPLICE_CELL_HEIGHT, Path.Direction.CW);
				mCells.add(path);
			}
		}
		// ARGB_8888 can hold transparent pixels, which lets the cleared cell show the live preview
		// underneath.
		mResult = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mResult.eraseColor(Color.WHITE);
		mShotIndex = 0;
		// The cache is decoded only when there are shots to restore. If it cannot be read, the
		// scene starts empty with mShotIndex 0.
		Bitmap cache = shots > 0 ? BitmapFactory.decodeFile(MultiConstant.SDCARD_TEMP_FOLDER_NAME + PHOTO_CACHE) : null;
		if (cache != null) {
			new Canvas(mResult).drawBitmap(cache, 0, 0, null);
			cache.recycle();
			mShotIndex = shots;
		}
		clearNextCell();
		mShotsView.setImageBitmap(mResult);
	}

	private void clearNextCell() {
		if (mShotIndex < mCells.size()) {
			Canvas canvas = new Canvas(mResult);
			// The canvas is clipped to the next cell, and CLEAR mode makes only those pixels
			// transparent, so the preview shows through that one cell.
			canvas.clipPath(mCells.get(mShotIndex));
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}

	private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			findViewById(R.id.button_takepicture).setEnabled(true);
			// mShotIndex has not advanced yet, so this is the cell the shot fills.
			Path cell = mCells.get(mShotIndex);
			RectF bounds = new RectF();
			cell.computeBounds(bounds, true);
			// decoded no larger than needed to cover the cell, whichever way the shot is turned
			int need = (int) Math.max(bounds.width(), bounds.height());
			Bitmap shot = null;
			try {
				shot = new BaseImageService(MutilLensCameraActivity.this).decodeImageInputStream(
						new ByteArrayInputStream(data), new TPSize(need, need));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// On a decode failure mShotIndex does not change, so the same cell is shot again.
			if (shot == null) {
				Toast.makeText(MutilLensCameraActivity.this, R.string.create_photo_err, Toast.LENGTH_LONG).show();
			} else {
				drawShot(shot, cell, bounds);
				shot.recycle();
				mShotIndex++;
				clearNextCell();
				mShotsView.invalidate();
				saveCache();
			}
			// takePicture leaves the preview stopped. It is restarted for the next cell, or the
			// picture is written when all cells are full.
			if (mShotIndex == mCells.size()) {
				createPicture();
			} else {
				resetCamera();
			}
		}
	};

	/** Draws the shot turned upright, covering the cell's bounds, clipped to the cell. */
	private void drawShot(Bitmap shot, Path cell, RectF bounds) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		Matrix matrix = new Matrix();
		// The shot is turned by the sensor orientation, and mapRect gives the turned bounds used
		// for the scale and centre below.
		matrix.postRotate(info.orientation);
		RectF shotRect = new RectF(0, 0, shot.getWidth(), shot.getHeight());
		matrix.mapRect(shotRect);
		// The larger ratio makes the turned shot cover the cell and crops the overflow. A 640x480
		// shot turned 90° is 480x640, and for 300x200 bounds the scale is max(300/480, 200/640) =
		// 0.625.
		float scale = Math.max(bounds.width() / shotRect.width(), bounds.height() / shotRect.height());
		matrix.postScale(scale, scale);
		// Moves the centre of the turned and scaled shot onto the centre of the cell bounds.
		matrix.postTranslate(bounds.centerX() - shotRect.centerX() * scale, bounds.centerY() - shotRect.centerY() * scale);
		Canvas canvas = new Canvas(mResult);
		// The clip confines the shot to the cell's polygon, not just to its bounding box.
		canvas.clipPath(cell);
		canvas.drawBitmap(shot, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
	}

	private void saveCache() {
		// commit() writes the settings and the shot count at once, so they match the PNG that
		// follows.
		mCache.edit().putInt("camera-type", mCameraType).putInt("splice-type", mSpliceType)
				.putInt("puzzle-num", mNumberOfPuzzle).putInt("splice-num", mNumberOfSplice)
				.putInt("type-index", mTypeIndex).putInt("shot-index", mShotIndex).commit();
		// read back only when shots were taken
		if (mShotIndex > 0) {
			writeResult(PHOTO_CACHE, Bitmap.CompressFormat.PNG);
		}
	}

	/**
	 * Returns false after an IOException, and callers decide how to report it.
	 */
	private boolean writeResult(String name, Bitmap.CompressFormat format) {
		try {
			new BaseImageService(this).bitmapToFile(mResult, MultiConstant.SDCARD_TEMP_FOLDER_NAME + name, format, 95);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void createPicture() {
		// On failure a toast is shown and the scene stays complete, so the create button can try
		// again.
		if (!writeResult(MultiConstant.PHOTO_RESULT, Bitmap.CompressFormat.JPEG)) {
			Toast.makeText(this, R.string.create_photo_err, Toast.LENGTH_LONG).show();
			return;
		}
		// The preview is started with the "need-zoom" extra set to 1. A subclass can choose
		// another preview through getPreviewActivityClass.
		Intent intent = new Intent(this, getPreviewActivityClass());
		intent.putExtra("need-zoom", 1);
		startActivity(intent);
	}

	/** The preview that shows the composed picture. */
	protected Class<?> getPreviewActivityClass() {
		return PhotoPreviewActivity.class;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// surfaceCreated sets mSurfaceCreated, which is a precondition of resetCamera.
		mSurfaceCreated = true;
		resetCamera();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
	}

	/**
	 * Read-only access to the scene settings restored in onCreate and changed by
	 * setSectionAndSectionNum.
	 */
	public int getmCameraType() {
		return mCameraType;
	}

	public int getmSpliceType() {
		return mSpliceType;
	}

	public int getmNumberOfPuzzle() {
		return mNumberOfPuzzle;
	}

	public int getmNumberOfSplice() {
		return mNumberOfSplice;
	}

	public int getmTypeIndex() {
		return mTypeIndex;
	}

	public Map<Integer, List<ModelPositionDO>> getDataMap() {
		// Templates grouped by photo count, from the PhotoPositionLoader singleton.
		return PhotoPositionLoader.getInstance().getModelPosData(this);
	}
}
