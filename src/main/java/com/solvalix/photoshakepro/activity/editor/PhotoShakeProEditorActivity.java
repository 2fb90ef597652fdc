/*
 * Runs the pro collage editor screen. It builds a preview FrameImageView sized to the chosen
 * aspect ratio and a bar of four category buttons; each button opens a popup bottom menu whose
 * adapters change that preview directly. Listeners share state through fields: the open menu and
 * its category, the display size, the ratio string and a snapshot of grid bitmaps for undoing
 * moves. onStop writes the frame layout, ratio, border, background and per-cell images to
 * ProModeCache, and onCreate reads them back when the intent carries "last-opr". Move mode,
 * single-cell editing and leaving the screen swap bars with slide animations, and Next renders the
 * collage to a temporary PNG before opening export.
 */
package com.solvalix.photoshakepro.activity.editor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blahti.example.drag.DragController;
import com.chartboost.sdk.ChartBoost;
import com.solvalix.common.manager.KeyCursorManager;
import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.util.PhotoShakeChartBoostUtil;
import com.solvalix.common.util.SHInterfaceUtility;
import com.solvalix.photoshake.PhotoShakeApplication;
import com.solvalix.photoshake.activity.PhotoShakeActivity;
import com.solvalix.photoshake.activity.export.PhotoExportActiviy;
import com.solvalix.photoshake.config.CacheMode;
import com.solvalix.photoshake.config.ProModeCache;
import com.solvalix.photoshake.config.ProModeFirstUseCache;
import com.solvalix.photoshake.constant.AppFilePath;
import com.solvalix.photoshake.constant.CollageConstant;
import com.solvalix.photoshake.data.FrameManager;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.solvalix.photoshake.widget.PhotoOprDialog;
import com.solvalix.photoshake.widget.RecyclableHorizontalScrollView;
import com.solvalix.photoshake.widget.RecyclableHorizontalScrollViewAdapter;
import com.solvalix.photoshake.widget.STapViewForPro;
import com.solvalix.photoshakepro.data.Boundaries;
import com.solvalix.photoshakepro.data.CustomBitmap;
import com.solvalix.photoshakepro.data.FrameAdjustLocView;
import com.solvalix.photoshakepro.data.FrameData;
import com.solvalix.photoshakepro.data.FrameDataLoader;
import com.solvalix.photoshakepro.data.FrameImageView;
import com.solvalix.photoshakepro.data.FrameImageViewICon;
import com.solvalix.photoshakepro.data.FrameRects;
import com.solvalix.photoshakepro.data.RatioImageViewICon;
import com.solvalix.resmanager.activity.ResBatchActivity;
import com.solvalix.resmanager.constant.Define;
import com.google.gson.stream.JsonReader;
import com.raldefen.android.common.activity.FActivity;
import com.raldefen.android.common.ad.AdMobSupport;
import com.raldefen.android.common.support.DisplaySupport;
import com.raldefen.android.common.support.SolvalixSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kankan.wheel.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the touch listener for grid cells. onTouch casts the touched view to STapViewForPro without
 * checking, so it may only be registered on such views.
 */
public class PhotoShakeProEditorActivity extends FActivity implements
		OnTouchListener {

	/**
	 * Set by the return button and by the final back-key path. Each of those writes the preview
	 * icon itself, so onStop then frees the grid bitmaps instead of writing the icon again.
	 */
	private boolean bExit = false;
	ProgressDialog progressBar = null;
	KeyCursorManager fCursorManager = null;
	// 导航栏按钮
	private Button frameButton;
	private Button ratioButton;
	private Button styleButton;
	private Button editButton;
	Button flipButton;
	Button brightButton;
	Button effectButton;
	TextView flipText;
	TextView brightText;
	TextView effectText;
	//编辑所选格子时的导航栏按钮
	Button cellDoneButton;
	Button retreatButton;
	Button forwardButton;
	Button backToCollageButton;
	
	/**
	 * Category whose bottom menu is open: 1 frame, 2 ratio, 3 style, 4 border, and -1 when no menu
	 * is open. A second tap on the same category compares against this value and closes the menu.
	 */
	private int lastSelectedIndex = -1;
	private PopupWindow mBottomMenu;
	/**
	 * Active background tab of the style menu: 1 colour swatches, 2 pictures, 3 custom colour
	 * slider. It survives menu rebuilds, so the style menu reopens on the last tab used.
	 */
	int lastColorStyle = 1;

	private RelativeLayout pictureEditLayout;
	private View fillView;
	private RelativeLayout imageContentView;
	private FrameImageView framedisplayView;
	private Context mContext;

    //是否是编辑cell格子上的照片
    private boolean bCellPhotoEdit;

	private LinearLayout menuFrameSelect;
	private RelativeLayout adjustContentView;
	private FrameAdjustLocView frameAdjustLocView;
	/**
	 * Photo-count filter of the frame menu: 1 lists all frames, and 2 to 5 list frames with
	 * exactly that many photos (see resetShowData).
	 */
	private int lastSelectedFrameNum = 1;
	/**
	 * Filled by saveCurrentImage from the rendered bitmap. newWidth is its longer side and the
	 * other two are its exact size; all three go to the export screen as extras.
	 */
	private int newWidth;
	private int originWidth;
	private int originHeight;
	// bottom bar related
	private RelativeLayout menuRootLayout;
	/**
	 * Preview size in pixels. It starts as a 315 dp square, and one side shrinks to match the
	 * cached or chosen ratio. The style menu and hideBottomMenu restyle the frame at this size.
	 */
	private int displayHeight;
	private int displayWidth;
	private LinearLayout frameEditToolBarLayout;
	private RelativeLayout frameMoveToolBarLayout;

	/**
	 * Shared draw filter that turns on anti-aliasing and bitmap filtering for the rounded swatches
	 * and the colour strip.
	 */
	PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	BaseImageService saveIconService;
	/**
	 * Scale applied to the preview while a bottom menu is open, or 1.0 when it fits. The
	 * FrameAdjustLocView overlay is sized with it so that it lines up with the scaled preview.
	 */
	float scaleAfterAnimation;

	ProModeCache proModeCache;
	ProModeFirstUseCache proModeFirstUse;
	public boolean bFirstSetup;
	public boolean bFirstTip;

	int mScreenWidth;
	int mScreenHeight;
	/**
	 * Upward shift in pixels (84 dp) applied to the preview when a menu opens. hideBottomMenu
	 * slides the preview back from this same offset.
	 */
	int distance;
	// bitmaplist for moving undo
	private List<CustomBitmap> bitmapListMoveBefore;
	/**
	 * Chosen aspect ratio as "WxH", for example "16x9". onCreate reads it from the cache, the
	 * ratio menu replaces it, and onStop stores it again.
	 */
	private String cacheFrameRatio;
	/**
	 * Frames listed in the frame menu, a filtered copy of the loader's list. The adapter reads
	 * this field on every call, so after replacing it the adapter must be notified.
	 */
	List<FrameData> tmpFrameDataLst;
	/**
	 * Rainbow strip built once for the custom colour slider. getSelectColor samples pixels from
	 * it, so it must exist before the slider reports progress.
	 */
	Bitmap colorSelectBitmap;
	List<FrameData> frameDataList;
	CacheMode cacheMode;
	String language;

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, so once the screen is up the stored camera
		// cache mode is the edit mode, replacing the frame mode that onCreate wrote.
		cacheMode.saveString(CollageConstant.CAMERA_PHOTO_CACHE_MODE,
				CollageConstant.CAMERA_PRO_CACHE_MODE_EDIT);
	}

	/**
	 * Builds the whole screen in code: the preview container, the frame view restored from cache
	 * or chosen by index, the move bar, the category bar, the top-bar handlers and, in the
	 * ad-supported build, the ads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置全屏
		SHInterfaceUtility.setToFullScreen(this);

		setContentView(R.layout.pro_editor_activity);
		language = Locale.getDefault().getLanguage();
		fCursorManager = new KeyCursorManager(this);
		proModeCache = new ProModeCache(this);
		// Without the "last-opr" extra the editor starts fresh. The pro cache is cleared and the
		// old preview icon deleted, so the cache reads below find nothing and the frame at the
		// intent index is used.
		if (!getIntent().getBooleanExtra("last-opr", false)) {
			ProModeCache proModeCache = new ProModeCache(this);
			proModeCache.clear(this);
			File f = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/InstaPicFrame/.export/icon.png");
			if (f.exists()) {
				f.delete();
			}

		}
		cacheMode = new CacheMode(this);
		cacheMode.saveString(CollageConstant.CAMERA_PHOTO_CACHE_MODE,
				CollageConstant.CAMERA_PRO_CACHE_MODE_FRAME);
		proModeFirstUse = new ProModeFirstUseCache(this);
		// The first-use flag comes from a cache of its own; bFirstTouched sets it when the user
		// leaves the editor.
		bFirstSetup = proModeFirstUse.getBoolean("pro_cache_first_setuped");
		bFirstTip = false;

		TextView titleText = (TextView) findViewById(R.id.proedit_textview_title);
		TextPaint tp = titleText.getPaint();
		tp.setFakeBoldText(true);

		// Index into the loader's frame list. It is used only when no cached frame can be
		// restored; the default 0 picks the first frame.
		int index = getIntent().getIntExtra(
				"extra-selected-frame-index", 0);

		final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
		rootLayout
				.setBackgroundDrawable(((PhotoShakeApplication) getApplication()).background);

		FrameDataLoader loader = FrameDataLoader.getInstance();
		frameDataList = loader.getFrameData(this);

		// pictureEditLayout fills the space above the toolbar and ads. A 50 dp spacer sits at its
		// top and imageContentView takes the rest, with the preview centred in it.
		pictureEditLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams elp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		elp.addRule(RelativeLayout.ABOVE, R.id.proedit_layout_toolbarandads);
		rootLayout.addView(pictureEditLayout, elp);

		// 调整压感图布局的位置，使的显示在合适的位置
		fillView = new View(this);
		fillView.setId(100001);
		RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				DisplaySupport.dipToPx(this, 50));
		pictureEditLayout.addView(fillView, tvlp);

		imageContentView = new RelativeLayout(this);
		RelativeLayout.LayoutParams iclp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		iclp.addRule(RelativeLayout.BELOW, fillView.getId());
		pictureEditLayout.addView(imageContentView, iclp);

		// In move mode with a cell selected, a tap on the empty space around the preview clears
		// the selection and consumes the event. Otherwise the touch passes on.
		imageContentView.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (framedisplayView.type == FrameImageView.TYPE_MOVE
						&& !framedisplayView.selectedId.equals("")) {
					framedisplayView.removeAllSelect();
					return true;
				}
				return false;
			}
		});

		displayWidth = DisplaySupport.dipToPx(this, 315);
		displayHeight = DisplaySupport.dipToPx(this, 315);

		cacheFrameRatio = proModeCache.getString("pro_cache_ratio");
		// Shrinks one side so the preview keeps the cached ratio inside the 315 dp square. At 2 px
		// per dp the square is 630 px: "16x9" keeps width 630 and sets height to 9/16 × 630 = 354,
		// while "2x3" keeps height 630 and sets width to 2/3 × 630 = 420.
		if (cacheFrameRatio != null && !cacheFrameRatio.equals("")) {
			String[] ratio = cacheFrameRatio.split("x");
			int roatioWidth = Integer.parseInt(ratio[0]);
			int roatioHeight = Integer.parseInt(ratio[1]);
			if (roatioWidth <= roatioHeight) {
				displayWidth = (int) (((float) roatioWidth) / roatioHeight * displayHeight);
			} else {
				displayHeight = (int) (((float) roatioHeight) / roatioWidth * displayWidth);
			}
		}

		// A cached frame is rebuilt from the JSON that onStop wrote. If parsing fails or gives no
		// id, the frame at the intent index is used instead, together with the same cached cell
		// images.
		String cacheFrame = proModeCache.getString("pro_cache_frame");
		FrameData lastFrameData = null;
		if (cacheFrame != null && !cacheFrame.equals("")) {
			lastFrameData = getFrameDataFromString(cacheFrame);
		}

		String cacheImage = proModeCache.getString("pro_cache_grid_pictures");
		if (lastFrameData == null || lastFrameData.getId() == null) {
			framedisplayView = new FrameImageView(this,
					frameDataList.get(index), displayWidth, displayHeight,
					cacheImage, false);
		} else {
			framedisplayView = new FrameImageView(this, lastFrameData,
					displayWidth, displayHeight, cacheImage, true);
		}

		framedisplayView.setFrameEdit(false);
		// Records the intent index on the view whichever frame was chosen.
		framedisplayView.lastSelectIndex = index;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				displayWidth, displayHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageContentView.addView(framedisplayView, lp);

		// Raw display size in pixels; each category button takes a quarter of the screen width.
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		// 编辑Bar
		RelativeLayout editToolLayout = (RelativeLayout) findViewById(R.id.proedit_layout_toolbar);

		frameEditToolBarLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(
				DisplaySupport.dipToPx(this, 320),
				RelativeLayout.LayoutParams.FILL_PARENT);
		flp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		editToolLayout.addView(frameEditToolBarLayout, flp);

		// The move bar shares the category bar's place and layout size, and stays hidden until
		// setMoveableView swaps the two.
		frameMoveToolBarLayout = new RelativeLayout(this);
		editToolLayout.addView(frameMoveToolBarLayout, flp);
		frameMoveToolBarLayout.setVisibility(View.GONE);
		Button resetMoveButton = new Button(this);
		resetMoveButton.setText(R.string.reset);
		resetMoveButton.setTag("reset");
		resetMoveButton.setBackgroundResource(R.drawable.button_selector_other);
		// Undoes the moves made in move mode. It copies the snapshot back into the grid's list
		// slot by slot, refreshes the view without rebuilding it and leaves move mode through
		// setEditView.
		resetMoveButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				int size = bitmapListMoveBefore.size();
				for (int i = 0; i < size; ++i) {
					framedisplayView.bitmapList.set(i,
							bitmapListMoveBefore.get(i));
				}
				framedisplayView.resetViewContentWithoutReCreate();
				setEditView();
			}

		});
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		resetMoveButton.setTextColor(Color.WHITE);
		frameMoveToolBarLayout.addView(resetMoveButton, rlp);

		frameButton = new Button(this);
		frameButton.setText(R.string.category_frame);
		frameButton.setTag("frame");
		frameButton.setShadowLayer(1, 2, 2, Color.parseColor("#ffffffff"));
		frameButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD),
				Typeface.BOLD);
		frameButton.setGravity(Gravity.CENTER);

		// Each category button is a quarter of the screen wide, 62 dp high, with a 5 dp top
		// margin.
		LinearLayout.LayoutParams eflp = new LinearLayout.LayoutParams(
				mScreenWidth / 4, DisplaySupport.dipToPx(this, 62));
		eflp.setMargins(0, DisplaySupport.dipToPx(this, 5), 0, 0);
		frameEditToolBarLayout.addView(frameButton, eflp);
		// All four category buttons follow one pattern. With no menu open, a popup is created for
		// this tag. A second tap on the same category closes it, and a tap on another category
		// rebuilds the open popup's content and moves the highlight.
		frameButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mBottomMenu == null) {
					lastSelectedIndex = 1;
					setBottomButtonStatus(1);
					showBottomMenu(v.getTag().toString());
				} else {
					if (lastSelectedIndex == 1) {
						hideBottomMenu();
					} else {
						lastSelectedIndex = 1;
						setupMenuView(v.getTag().toString());
						setBottomButtonStatus(1);
					}
				}
			}
		});

		ratioButton = new Button(this);
		ratioButton.setText(R.string.category_ratio);
		ratioButton.setTag("ratio");
		ratioButton.setShadowLayer(1, 2, 2, Color.parseColor("#ffffffff"));
		ratioButton
				.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
		LinearLayout.LayoutParams eflp2 = new LinearLayout.LayoutParams(
				mScreenWidth / 4, DisplaySupport.dipToPx(this, 62));
		eflp2.setMargins(0, DisplaySupport.dipToPx(this, 5), 0, 0);
		frameEditToolBarLayout.addView(ratioButton, eflp2);
		ratioButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mBottomMenu == null) {
					lastSelectedIndex = 2;
					setBottomButtonStatus(2);
					showBottomMenu(v.getTag().toString());

				} else {
					if (lastSelectedIndex == 2) {
						hideBottomMenu();
					} else {
						lastSelectedIndex = 2;
						setupMenuView(v.getTag().toString());
						setBottomButtonStatus(2);
					}
				}
			}
		});

		styleButton = new Button(this);
		styleButton.setText(R.string.category_style);
		styleButton.setTag("style");
		styleButton.setShadowLayer(1, 2, 2, Color.parseColor("#ffffffff"));
		styleButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD),
				Typeface.BOLD);
		LinearLayout.LayoutParams eflp3 = new LinearLayout.LayoutParams(
				mScreenWidth / 4, DisplaySupport.dipToPx(this, 62));
		eflp3.setMargins(0, DisplaySupport.dipToPx(this, 5), 0, 0);
		frameEditToolBarLayout.addView(styleButton, eflp3);
		styleButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mBottomMenu == null) {
					lastSelectedIndex = 3;
					setBottomButtonStatus(3);
					showBottomMenu(v.getTag().toString());
				} else {
					if (lastSelectedIndex == 3) {
						hideBottomMenu();
					} else {
						lastSelectedIndex = 3;
						setupMenuView(v.getTag().toString());
						setBottomButtonStatus(3);
					}
				}
			}
		});

		editButton = new Button(this);
		editButton.setText(R.string.category_borderandcorner);
		editButton.setTag("edit");
		editButton.setShadowLayer(1, 2, 2, Color.parseColor("#ffffffff"));
		editButton
				.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
		if (language.equals("ja")) {
			frameButton.setTextSize(13f);
			ratioButton.setTextSize(13f);
			styleButton.setTextSize(13f);
			editButton.setTextSize(13f);
		} else if (language.equals("zh")) {
			frameButton.setTextSize(13f);
			ratioButton.setTextSize(13f);
			styleButton.setTextSize(13f);
			editButton.setTextSize(13f);
		} else {
			frameButton.setTextSize(13f);
			ratioButton.setTextSize(13f);
			styleButton.setTextSize(13f);
			editButton.setTextSize(13f);
		}
		LinearLayout.LayoutParams eflp4 = new LinearLayout.LayoutParams(
				mScreenWidth / 4, DisplaySupport.dipToPx(this, 62));
		eflp4.setMargins(0, DisplaySupport.dipToPx(this, 5), 0, 0);
		frameEditToolBarLayout.addView(editButton, eflp4);
		editButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mBottomMenu == null) {
					lastSelectedIndex = 4;
					setBottomButtonStatus(4);
					showBottomMenu(v.getTag().toString());
				} else {
					if (lastSelectedIndex == 4) {
						hideBottomMenu();
					} else {
						lastSelectedIndex = 4;
						setupMenuView(v.getTag().toString());
						setBottomButtonStatus(4);
					}
				}
			}
		});

		// Finishing a move keeps the new layout. Unlike the reset button it only leaves move mode,
		// without restoring the snapshot.
		findViewById(R.id.proedit_button_move_finish).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						setEditView();
					}
				});

		// Next renders the collage and opens the export screen through saveCurrentImage.
		findViewById(R.id.proedit_button_next).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						saveCurrentImage();
					}
				});

		// Return writes a PNG preview icon of the collage to the hidden export folder, creating
		// the folder if needed, then finishes. Because bExit is set, onStop frees the bitmaps
		// instead of writing the icon again; a failed write is only printed.
		findViewById(R.id.proedit_button_ret).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						bExit = true;
						if (saveIconService == null)
							saveIconService = new BaseImageService(mContext);
						File f = new File(Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/InstaPicFrame/.export/icon.png");
						if (!f.getParentFile().exists())
							f.getParentFile().mkdirs();
						try {
							Bitmap bmp = framedisplayView.getEditImageICon();
							saveIconService.bitmapToFile(
									bmp,
									Environment.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/InstaPicFrame/.export/icon.png",
									Bitmap.CompressFormat.PNG, 100);
							if (bmp != null) {
								bmp.recycle();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						finish();
					}
				});

		// mContext is set here, after the listeners above are created. They read it only when they
		// fire, and by then it is set.
		mContext = this;
		setBottomButtonStatus(lastSelectedIndex);
		// Ads appear only in the "normal" app version: a banner when the screen is wider than 240
		// px, and an interstitial when the ChartBoost helper allows it.
		String appversion = SolvalixSupport
				.getAppVersionValue(PhotoShakeProEditorActivity.this);
		if (appversion != null && appversion.contentEquals("normal")) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.widthPixels;
			if(screenWidth > 240)
			{
				RelativeLayout adsLayout = (RelativeLayout) findViewById(R.id.proedit_layout_ads);
				if (adsLayout != null)
					AdMobSupport.addAdMobOnView(
							PhotoShakeProEditorActivity.this, adsLayout);
			}
			if (PhotoShakeChartBoostUtil.canShowChartBoost(mContext))
				ChartBoost.getSharedChartBoost(mContext).showInterstitial();
		}
	}

	/**
	 * Tears down the banner for the same app version that created it, and clears the cursors held
	 * by the cursor manager.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		String appversion = SolvalixSupport
				.getAppVersionValue(PhotoShakeProEditorActivity.this);
		if (appversion != null && appversion.contentEquals("normal")) {
			AdMobSupport.destroyAdMob();
		}
		if (fCursorManager != null)
			fCursorManager.Clear();
		System.gc();
	}

	/**
	 * 如果底部菜单正在显示则隐藏它并返回true，否则返回false
	 * 
	 * @return
	 */
	private boolean hideBottomMenu() {
		// Reverses showBottomMenu. The top bar slides back in from above, and the preview slides
		// back from the distance offset. Starting a new animation on imageContentView replaces the
		// filled scale, so the preview returns to full size.
		if (mBottomMenu != null && mBottomMenu.isShowing()) {
			lastSelectedIndex = -1;
			setBottomButtonStatus(-1);
			mBottomMenu.dismiss();
			TranslateAnimation anim = new TranslateAnimation(0, 0,
					-findViewById(R.id.proedit_layout_topbar).getHeight(), 0);
			anim.setDuration(200);
			anim.setRepeatCount(0);

			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
					// Drops the adjustment overlay and restores the frame at displayWidth ×
					// displayHeight, which a ratio change in the menu may have updated.
					if (frameAdjustLocView != null) {
						frameAdjustLocView.removeAllViews();
						framedisplayView.setFrameStyle(displayWidth,
								displayHeight);
						framedisplayView.resetLayout();
						((ViewGroup) frameAdjustLocView.getParent())
								.removeView(frameAdjustLocView);
						frameAdjustLocView = null;
					}
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					findViewById(R.id.proedit_layout_topbar).setVisibility(
							View.VISIBLE);
				}

			});

			findViewById(R.id.proedit_layout_topbar).startAnimation(anim);

			// Starts at the shifted position the show animation left, so the motion looks
			// continuous.
			TranslateAnimation anim2 = new TranslateAnimation(0, 0, -distance,
					0);
			anim2.setInterpolator(new DecelerateInterpolator());
			anim2.setDuration(200);
			anim2.setFillAfter(true);
			anim2.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
					// Frame-edit mode ends as soon as the preview starts moving back.
					framedisplayView.setFrameEdit(false);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {

				}

			});
			imageContentView.startAnimation(anim2);

			// Clearing mBottomMenu makes the next category tap take the showBottomMenu path again.
			mBottomMenu = null;
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back from single-cell editing returns to the collage tools and goes no further.
            if(bCellPhotoEdit){
                backToCollageEdit();
                return false;
            }
			// Back in move mode works like the reset button: the snapshot is restored and move
			// mode ends.
			if (framedisplayView != null
					&& framedisplayView.type == FrameImageView.TYPE_EDIT) {
				int size = bitmapListMoveBefore.size();
				for (int i = 0; i < size; ++i) {
					framedisplayView.bitmapList.set(i,
							bitmapListMoveBefore.get(i));
				}
				framedisplayView.resetViewContentWithoutReCreate();
				setEditView();
				return false;
			}

			// Back with a menu open closes the menu.
			if (hideBottomMenu()) {
				return false;
			}
		} else
			return super.onKeyDown(keyCode, event);
		// The preview icon is written and the home activity is started before the default
		// handling runs.
		if (saveIconService == null)
			saveIconService = new BaseImageService(mContext);
		File f = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/InstaPicFrame/.export/icon.png");
		if (!f.getParentFile().exists())
			f.getParentFile().mkdirs();
		try {
			saveIconService.bitmapToFile(framedisplayView.getEditImageICon(),
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/InstaPicFrame/.export/icon.png",
					Bitmap.CompressFormat.PNG, 100);

		} catch (IOException e) {
			e.printStackTrace();
		}
		bExit = true;
		gotoHomeActivity();
		// Only this final back path reaches the default handling; the earlier returns skip it.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 显示指定分类的底部菜单，并上移(必要时缩小)编辑区域
	 * 
	 * @return
	 */
	private boolean showBottomMenu(String tag) {
		// A new popup and root layout are made on every open, and setupMenuView fills the root for
		// the given category.
		menuRootLayout = (RelativeLayout) this.getLayoutInflater().inflate(
				R.layout.pro_bottom_bar, null);
		mBottomMenu = new PopupWindow(menuRootLayout,
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		setupMenuView(tag);
		// Anchored below pictureEditLayout and raised by 118 dp, the menu content's height, so the
		// menu covers the bottom of the edit area instead of opening below it.
		mBottomMenu.showAsDropDown(pictureEditLayout, 0,
				DisplaySupport.dipToPx(mContext, 118) * -1);
		// The top bar slides up by its own height and is hidden at the end. Then the overlay
		// container, sized to the edit area's height minus 118 dp, and a FrameAdjustLocView sized
		// to the scaled preview are created if missing.
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
				findViewById(R.id.proedit_layout_topbar).getHeight() * -1);
		anim.setDuration(200);
		anim.setRepeatCount(0);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				findViewById(R.id.proedit_layout_topbar).setVisibility(
						View.GONE);
				if (adjustContentView == null) {
					adjustContentView = new RelativeLayout(mContext);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							pictureEditLayout.getHeight()
									- DisplaySupport.dipToPx(mContext, 118));
					pictureEditLayout.addView(adjustContentView, lp);
				}

				if (frameAdjustLocView == null) {
					frameAdjustLocView = new FrameAdjustLocView(
							mContext,
							framedisplayView.getFrameData(),
							framedisplayView);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							(int) ((float) framedisplayView.getWidth() * scaleAfterAnimation),
							(int) ((float) framedisplayView.getHeight() * scaleAfterAnimation));
					lp.addRule(RelativeLayout.CENTER_IN_PARENT);

					adjustContentView.addView(frameAdjustLocView, lp);
				}

			}

		});
		findViewById(R.id.proedit_layout_topbar).startAnimation(anim);

		// Scale and shift share one set with fill-after, so the preview stays moved until
		// hideBottomMenu starts its own animation.
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setFillAfter(true);
		animationSet.setInterpolator(new DecelerateInterpolator());
		// 1.判断是否需要缩小,放大图片比例
		boolean bNeedScale = false;

		// Scaling is needed when the space left above the menu, the content height minus 68 dp, is
		// not larger than the 315 dp preview.
		if ((imageContentView.getHeight() - DisplaySupport.dipToPx(mContext, 68)) > DisplaySupport
				.dipToPx(mContext, 315)) {
			bNeedScale = false;
		} else {
			bNeedScale = true;
		}
		// 2. 移动高度

		distance = DisplaySupport.dipToPx(mContext, 84);
		TranslateAnimation anim2 = new TranslateAnimation(0, 0, 0, distance * -1);
		anim2.setDuration(200);
		anim2.setFillAfter(true);

		anim2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				// Frame-edit mode on the preview begins as soon as it starts moving up.
				framedisplayView.setFrameEdit(true);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
			}

		});

		if (bNeedScale) {
			// The scale is that space divided by 315 dp, with the pivot at the centre. At 1 px per
			// dp and a content height of 350 px: (350 − 68) / 315 ≈ 0.895, so the 315 px preview
			// is drawn about 282 px tall.
			float s = (float) (imageContentView.getHeight() - DisplaySupport
					.dipToPx(mContext, 68)) / DisplaySupport.dipToPx(mContext, 315);
			scaleAfterAnimation = s;
			Animation anim3 = new ScaleAnimation(1, s, 1, s, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim3.setDuration(200);
			anim3.setFillAfter(true);
			animationSet.addAnimation(anim3);
		} else {
			scaleAfterAnimation = 1.0f;
		}
		animationSet.addAnimation(anim2);
		imageContentView.startAnimation(animationSet);

		return true;
	}

	/**
	 * Rebuilds the popup content for a category tag: "frame", "ratio" or "style", and any other
	 * tag gives the border menu. The cell selection is cleared first. Each list adapter builds
	 * items 65 dp wide, and its click handlers change framedisplayView directly.
	 */
	private void setupMenuView(String buttonTag) {
		framedisplayView.removeAllSelect();
		menuRootLayout.removeAllViews();
		if (buttonTag.equals("frame")) {
			// Reuses the last photo-count filter, so the list reopens as it was left.
			tmpFrameDataLst = resetShowData(lastSelectedFrameNum);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 320),
					DisplaySupport.dipToPx(mContext, 118));
			lp.gravity = Gravity.NO_GRAVITY;
			menuFrameSelect = (LinearLayout) this.getLayoutInflater().inflate(
					R.layout.pro_bottom_bar_frame_select, null);
			menuFrameSelect.setBackgroundResource(R.drawable.jm_dbbg);
			menuRootLayout.addView(menuFrameSelect, lp);

			final RecyclableHorizontalScrollView scrollview = (RecyclableHorizontalScrollView) menuFrameSelect
					.findViewById(R.id.element_scroll_view);

			final RecyclableHorizontalScrollViewAdapter adapter = new RecyclableHorizontalScrollViewAdapter() {
				View lastSelView;
				View.OnClickListener frameSelectClick = new View.OnClickListener() {
					public void onClick(final View v) {
						// Item tags are position + 20000, and % 20000 recovers the position: tag
						// 20003 becomes entry 3 of tmpFrameDataLst.
						final Integer curIndex = Integer.parseInt(v.getTag()
								.toString()) % 20000;
						framedisplayView.frameChangeStart();
						final View view = v;
						// Posting a null runnable still queues a message, so handleMessage runs on
						// a later turn of the main looper, after frameChangeStart and after this
						// click has returned.
						Handler frameHandler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								FrameData data = tmpFrameDataLst
										.get(curIndex);
								
								// The overlay reloads the preview's frame data so its handles
								// follow the new frame. Then the clicked item is highlighted and
								// the previous one cleared.
								framedisplayView.setFrame(data, curIndex);
								frameAdjustLocView
										.setFrame(framedisplayView
												.getFrameData());
								
								view.setBackgroundResource(R.drawable.jm_act);
								if (lastSelView != null
										&& !lastSelView.getTag().equals(
												view.getTag())) {
									lastSelView.setBackgroundColor(0);
								}
								lastSelView = view;
							}
						};
						frameHandler.postDelayed(null, 0);
					}
				};

				public View getView(int position, View convertView,
						ViewGroup parent) {
					RelativeLayout backgroundLayout;
					// A new item is a 65 × 72 dp cell holding a 46 dp frame icon. A recycled item
					// keeps its views and only swaps the icon's frame.
					if (convertView == null) {
						backgroundLayout = new RelativeLayout(mContext);
						
						FrameImageViewICon imageView = new FrameImageViewICon(
								mContext, tmpFrameDataLst.get(position));
						AbsListView.LayoutParams backLp = new AbsListView.LayoutParams(
								DisplaySupport.dipToPx(mContext, 65),
								DisplaySupport.dipToPx(mContext, 72));
						backgroundLayout.setLayoutParams(backLp);
						
						
						imageView.setAdjustViewBounds(false);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								DisplaySupport.dipToPx(mContext, 46),
								DisplaySupport.dipToPx(mContext, 46));
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						backgroundLayout.addView(imageView, lp);
						backgroundLayout.setOnClickListener(frameSelectClick);
					} else {
						backgroundLayout = (RelativeLayout) convertView;
						FrameImageViewICon imageView = ((FrameImageViewICon) backgroundLayout
								.getChildAt(backgroundLayout.getChildCount() - 1));
						imageView.setFrame(tmpFrameDataLst.get(position));
					}
					
					// The tag is set on new and recycled items alike, so it always matches the
					// current position.
					backgroundLayout.setTag(position + 20000);
					// The item whose frame id matches the preview's current frame is highlighted
					// and remembered, so a later click can clear it.
					if (tmpFrameDataLst.get(position).getId()
							.equals(framedisplayView.getFrameData().getId())) {
						backgroundLayout.setBackgroundResource(R.drawable.jm_act);
						lastSelView = backgroundLayout;
					} else {
						backgroundLayout.setBackgroundColor(0);
					}

					return backgroundLayout;
				}

				public int getItemWidth(int position) {
					return DisplaySupport.dipToPx(mContext, 65);
				}

				public long getItemId(int position) {
					return position;
				}

				public Object getItem(int position) {
					return position;
				}

				public int getCount() {
					return tmpFrameDataLst == null ? 0 : tmpFrameDataLst.size();
				}

			};

			// button click listener
			OnClickListener l = new OnClickListener() {
				// Photo-count filter: the "all" button maps to 1, buttons 2 to 4 to their counts
				// and any other id to 5. The list is rebuilt, the adapter notified and the view
				// scrolled back to the first page.
				public void onClick(View v) {
					int index;
					if (v.getId() == R.id.button_all) {
						index = 1;
					} else if (v.getId() == R.id.button_select2) {
						index = 2;
					} else if (v.getId() == R.id.button_select3) {
						index = 3;
					} else if (v.getId() == R.id.button_select4) {
						index = 4;
					} else {
						index = 5;
					}

					lastSelectedFrameNum = index;
					setBottomButtonFrameTagStatus(lastSelectedFrameNum);
					tmpFrameDataLst = null;
					tmpFrameDataLst = resetShowData(index);
					adapter.notifyDataSetChanged();
					scrollview.scrollToPage(0);
				}
			};

			Button buttonAll = (Button) menuFrameSelect
					.findViewById(R.id.button_all);
			Button button2 = (Button) menuFrameSelect
					.findViewById(R.id.button_select2);
			Button button3 = (Button) menuFrameSelect
					.findViewById(R.id.button_select3);
			Button button4 = (Button) menuFrameSelect
					.findViewById(R.id.button_select4);
			Button button5 = (Button) menuFrameSelect
					.findViewById(R.id.button_select5);

			buttonAll.setOnClickListener(l);
			button2.setOnClickListener(l);
			button3.setOnClickListener(l);
			button4.setOnClickListener(l);
			button5.setOnClickListener(l);

			// Shows the stored filter as selected when the menu opens.
			setBottomButtonFrameTagStatus(lastSelectedFrameNum);

			Button cancelBtn = (Button) menuFrameSelect
					.findViewById(R.id.button_frame_cancel);

			cancelBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					hideBottomMenu();
				}
			});

			scrollview.setAdapter(adapter);

		} else if (buttonTag.equals("ratio")) {
			menuFrameSelect = (LinearLayout) this.getLayoutInflater().inflate(
					R.layout.pro_bottom_bar_ratio_select, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 320),
					DisplaySupport.dipToPx(mContext, 118));
			lp.gravity = Gravity.NO_GRAVITY;
			menuFrameSelect.setBackgroundResource(R.drawable.jm_dbbg);
			menuRootLayout.addView(menuFrameSelect, lp);

			menuFrameSelect.findViewById(R.id.button_ratio_cancel)
					.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							hideBottomMenu();
						}
					});

			final RecyclableHorizontalScrollView scrollview = (RecyclableHorizontalScrollView) menuFrameSelect
					.findViewById(R.id.element_scroll_view);

			final RecyclableHorizontalScrollViewAdapter adapter = new RecyclableHorizontalScrollViewAdapter() {

				// Ratio table as width:height. ratioStr holds each entry's caption string
				// resource, and -1 means the entry has no caption.
				Integer[][] ratioArr = { { 1, 1 }, { 2, 3 }, { 6, 4 },
						{ 4, 3 }, { 3, 4 }, { 16, 9 }, { 9, 16 }, { 5, 7 },
						{ 16, 10 }, { 10, 16 }, { 20, 30 } };

				Integer[] ratioStr = { R.string.just_square,
						R.string.for_iphone, R.string.for_postcard,
						R.string.for_DVD, R.string.for_Photo, R.string.for_HD,
						-1, R.string.for_land2l, R.string.for_wxga, -1,
						R.string.for_poster };
				View lastSelView;

				View.OnClickListener frameSelectClick = new View.OnClickListener() {
					public void onClick(View v) {

						// Fits the ratio into a 315 dp box along its long side. At 2 px per dp,
						// 16:9 gives width 630 and height 0.5625 × 630 = 354, and 9:16 gives
						// height 630 and width 354.
						Integer curIndex = Integer.parseInt(v.getTag()
								.toString()) % 20000;
						int height, width;
						if (ratioArr[curIndex][0] <= ratioArr[curIndex][1]) {
							height = DisplaySupport.dipToPx(mContext, 315);
							width = (int) ((float) ratioArr[curIndex][0] / ratioArr[curIndex][1] * height);
						} else {
							width = DisplaySupport.dipToPx(mContext, 315);
							height = (int) ((float) ratioArr[curIndex][1] / ratioArr[curIndex][0] * width);
						}

						// Stored as "WxH" for onStop, and used as the new display size when the
						// style menu or hideBottomMenu restyles the frame.
						cacheFrameRatio = ratioArr[curIndex][0] + "x"
								+ ratioArr[curIndex][1];
						displayWidth = width;
						displayHeight = height;

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								width, height);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);

						// The preview is restyled, resized and laid out again. Then its
						// grandparent is invalidated so the area left around a smaller preview is
						// redrawn.
						framedisplayView.setFrameStyle(width, height);
						framedisplayView.setLayoutParams(lp);
						framedisplayView.resetLayout();

						((View) framedisplayView.getParent().getParent()).invalidate();

						// The overlay is released, resized to the new size times the current menu
						// scale so it stays over the scaled preview, and then reset.
						RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
								(int) ((float) width * scaleAfterAnimation),
								(int) ((float) height * scaleAfterAnimation));
						lp2.addRule(RelativeLayout.CENTER_IN_PARENT);

						frameAdjustLocView.releaseFrame();
						frameAdjustLocView.setLayoutParams(lp2);
						frameAdjustLocView.resetFrame();
						v.setBackgroundResource(R.drawable.jm_act);
						if (lastSelView != null
								&& !lastSelView.getTag().equals(v.getTag())) {
							lastSelView.setBackgroundColor(0);
						}
						lastSelView = v;
					}
				};

				public View getView(int position, View convertView,
						ViewGroup parent) {
					LinearLayout convertLayout;
					if (convertView == null) {
						convertLayout = new LinearLayout(mContext);
						convertLayout.setOrientation(LinearLayout.VERTICAL);
						convertLayout
								.setLayoutParams(new AbsListView.LayoutParams(
										DisplaySupport
												.dipToPx(mContext, 65),
										DisplaySupport
												.dipToPx(mContext, 72)));

						RatioImageViewICon imageView = new RatioImageViewICon(
								mContext, ratioArr[position][0],
								ratioArr[position][1]);
						imageView.setAdjustViewBounds(false);

						LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
								DisplaySupport.dipToPx(mContext, 30),
								DisplaySupport.dipToPx(mContext, 30));
						lp1.setMargins(0,
								DisplaySupport.dipToPx(mContext, 7), 0, 0);
						lp1.gravity = Gravity.CENTER_HORIZONTAL;
						convertLayout.addView(imageView, lp1);

						TextView textView = new TextView(mContext);
						// Captioned ratios show "w:h" with the caption in small text on a second
						// line; the others show only "w:h".
						if (ratioStr[position] != -1)
							textView.setText(Html.fromHtml(ratioArr[position][0]
									+ ":"
									+ ratioArr[position][1]
									+ "<BR></BR>"
									+ "<small>("
									+ mContext.getString(ratioStr[position])
									+ ")</small>"));
						else
							textView.setText(ratioArr[position][0] + ":"
									+ ratioArr[position][1]);
						textView.setGravity(Gravity.CENTER);
						textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
						LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
								DisplaySupport.dipToPx(mContext, 72),
								DisplaySupport.dipToPx(mContext, 36));
						lp2.gravity = Gravity.CENTER_HORIZONTAL;
						convertLayout.addView(textView, lp2);

						convertLayout.setOnClickListener(frameSelectClick);
					} else {
						convertLayout = (LinearLayout) convertView;
						RatioImageViewICon imageView = (RatioImageViewICon) convertLayout
								.getChildAt(0);
						imageView.setAttr(ratioArr[position][0],
								ratioArr[position][1]);
						TextView textView = (TextView) convertLayout
								.getChildAt(1);
						if (ratioStr[position] != -1)
							textView.setText(Html.fromHtml(ratioArr[position][0]
									+ ":"
									+ ratioArr[position][1]
									+ "<BR></BR>"
									+ "<small>("
									+ mContext.getString(ratioStr[position])
									+ ")</small>"));
						else
							textView.setText(ratioArr[position][0] + ":"
									+ ratioArr[position][1]);

					}

					// An item is highlighted when its ratio is within 0.01 of the preview's
					// width/height. A 420 × 630 preview gives 0.6667, which matches 2:3.
					if (Math.abs((float) framedisplayView.getWidth()
							/ framedisplayView.getHeight()
							- (float) ratioArr[position][0]
							/ ratioArr[position][1]) < 0.01) {
						convertLayout.setBackgroundResource(R.drawable.jm_act);
						lastSelView = convertLayout;
					} else {
						convertLayout.setBackgroundColor(0);
					}

					convertLayout.setTag(position + 20000);
					return convertLayout;
				}

				public int getItemWidth(int position) {
					return DisplaySupport.dipToPx(mContext, 65);
				}

				public long getItemId(int position) {
					return position;
				}

				public Object getItem(int position) {
					return position;
				}

				public int getCount() {
					return ratioArr.length;
				}

			};

			scrollview.setAdapter(adapter);

		} else if (buttonTag.equals("style")) {
			menuFrameSelect = (LinearLayout) this.getLayoutInflater().inflate(
					R.layout.pro_bottom_bar_style_select, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 320),
					DisplaySupport.dipToPx(mContext, 118));
			lp.gravity = Gravity.NO_GRAVITY;
			menuFrameSelect.setBackgroundResource(R.drawable.jm_dbbg);
			menuRootLayout.addView(menuFrameSelect, lp);

			final RelativeLayout containLayout = (RelativeLayout) menuFrameSelect
					.findViewById(R.id.style_contain_view);
			final RecyclableHorizontalScrollView scrollview = new RecyclableHorizontalScrollView(
					mContext);

			final RecyclableHorizontalScrollViewAdapter adapter = new RecyclableHorizontalScrollViewAdapter() {
				// Swatch colours. Clicking one sets it as the style colour and restyles the
				// preview at displayWidth × displayHeight.
				int[] colorArr = { Color.WHITE, Color.BLACK,
						Color.argb(255, 97, 0, 0), Color.argb(255, 0, 41, 69),
						Color.argb(255, 255, 252, 210),
						Color.argb(255, 63, 39, 17), Color.argb(255, 128, 128, 128),
						Color.argb(255, 50, 0, 75) };
				View lastSelView;

				View.OnClickListener frameSelectClick = new View.OnClickListener() {
					public void onClick(View v) {

						Integer curIndex = Integer.parseInt(v.getTag()
								.toString()) % 20000;

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								displayWidth, displayHeight);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						framedisplayView.setStyleColor(colorArr[curIndex]);
						framedisplayView.setFrameStyle(displayWidth,
								displayHeight);
						framedisplayView.resetLayout();
						framedisplayView.setLayoutParams(lp);
						v.setBackgroundResource(R.drawable.jm_act);
						if (lastSelView != null
								&& !lastSelView.getTag().equals(v.getTag())) {
							lastSelView.setBackgroundColor(0);
						}
						lastSelView = v;
					}
				};

				public int getItemWidth(int position) {
					return DisplaySupport.dipToPx(mContext, 65);
				}

				public long getItemId(int position) {
					return position;
				}

				public Object getItem(int position) {
					return position;
				}

				public int getCount() {
					return colorArr.length;
				}

				public View getView(int position, View convertView,
						ViewGroup parent) {
					RelativeLayout backgroundView;
					if (convertView == null) {
						backgroundView = new RelativeLayout(mContext);
						// Swatch view that keeps the colour in a field and clears its real
						// background, then paints a rounded rectangle with 5 dp corners in that
						// colour, so the swatch has round corners.
						View view = new View(mContext) {
							int backgroundColor;
							Paint paint = new Paint();
							RectF rect = new RectF();

							@Override
							public void setBackgroundColor(int color) {
								backgroundColor = color;
								paint.setColor(backgroundColor);
								super.setBackgroundColor(0);
							}

							@Override
							protected void onDraw(Canvas cv) {
								paint.setColor(backgroundColor);
								rect.left = 0;
								rect.top = 0;
								rect.right = getWidth();
								rect.bottom = getHeight();
								if (cv != null) {
									cv.setDrawFilter(pfd);
									cv.drawRoundRect(
											rect,
											DisplaySupport
													.dipToPx(mContext, 5),
											DisplaySupport
													.dipToPx(mContext, 5),
											paint);
								}
							}
						};
						backgroundView
								.setLayoutParams(new AbsListView.LayoutParams(
										DisplaySupport
												.dipToPx(mContext, 65),
										DisplaySupport
												.dipToPx(mContext, 72)));
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								DisplaySupport
										.dipToPx(mContext, 50),
								DisplaySupport
										.dipToPx(mContext, 50));
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						backgroundView.addView(view, lp);
						view.setBackgroundColor(colorArr[position]);
						backgroundView.setOnClickListener(frameSelectClick);
					} else {
						backgroundView = (RelativeLayout) convertView;
						View view = backgroundView.getChildAt(0);
						view.setBackgroundColor(colorArr[position]);
					}

					// A swatch is highlighted when the preview's colorId equals its colour.
					if (framedisplayView.colorId == colorArr[position]) {
						backgroundView
								.setBackgroundResource(R.drawable.jm_act);
						lastSelView = backgroundView;
					} else {
						backgroundView.setBackgroundColor(0);
					}

					backgroundView.setTag(position + 20000);
					return backgroundView;
				}

			};

			scrollview.setAdapter(adapter);

			Button colorButton = (Button) menuFrameSelect
					.findViewById(R.id.button_color);
			Button pictureButton = (Button) menuFrameSelect
					.findViewById(R.id.button_picture);
			Button customButton = (Button) menuFrameSelect
					.findViewById(R.id.button_custom);

			// Restores the last background tab. The scroll arrows are hidden for the slider tab,
			// which does not scroll.
			setBottomButtonStyleTagStatus(lastColorStyle);
			if (lastColorStyle == 3) {
				menuFrameSelect.findViewById(R.id.image_arrow_left)
						.setVisibility(View.GONE);
				menuFrameSelect.findViewById(R.id.image_arrow_right)
						.setVisibility(View.GONE);
			} else {
				menuFrameSelect.findViewById(R.id.image_arrow_left)
						.setVisibility(View.VISIBLE);
				menuFrameSelect.findViewById(R.id.image_arrow_right)
						.setVisibility(View.VISIBLE);
			}

			// Each tab button swaps the container's content only when another tab is active, so a
			// tap on the current tab does nothing.
			colorButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					if (lastColorStyle != 1) {
						containLayout.removeAllViews();

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.FILL_PARENT);
						containLayout.addView(scrollview, lp);
						lastColorStyle = 1;
						setBottomButtonStyleTagStatus(lastColorStyle);
						menuFrameSelect.findViewById(R.id.image_arrow_left)
								.setVisibility(View.VISIBLE);
						menuFrameSelect.findViewById(R.id.image_arrow_right)
								.setVisibility(View.VISIBLE);
					}
				}
			});

			final RecyclableHorizontalScrollView scrollview2 = new RecyclableHorizontalScrollView(
					mContext);

			// Background pictures are the asset paths under background/pro. If listing them fails,
			// the list stays empty and the picture tab shows no items.
			final List<String> pictureList = new ArrayList<String>();
			try {
				pictureList.addAll(FrameManager.getInstance().getAssets(mContext, "background/pro"));
				List<String> paths = new ArrayList<String>();
				pictureList.addAll(paths);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			final RecyclableHorizontalScrollViewAdapter adapter2 = new RecyclableHorizontalScrollViewAdapter() {

				View lastSelView;

				View.OnClickListener frameSelectClick = new View.OnClickListener() {
					public void onClick(final View v) {

						Integer curIndex = Integer.parseInt(v.getTag()
								.toString()) % 20000;
						AssetManager assetManager = mContext.getAssets();
						String assetPath = pictureList.get(curIndex);
						InputStream is = null;
						Bitmap picture = null;
						try {
							// Paths containing "/.FotoShakeRes" are read from the file system and
							// all others from assets; getView and setCacheInitialConfig use the
							// same rule.
							if (assetPath.contains("/.FotoShakeRes"))
								is = new FileInputStream(assetPath);
							else
								is = assetManager.open(assetPath);
							picture = BitmapFactory.decodeStream(is);
							is.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// If no stream could be opened, picture stays null and the drawable has no
						// bitmap.
						BitmapDrawable drawable = new BitmapDrawable(picture);
						// The path goes along with the drawable. The adapter highlights an item
						// when cacheBackPictures equals its path.
						framedisplayView.setPicture(drawable, assetPath);
						v.setBackgroundResource(R.drawable.jm_act);
						if (lastSelView != null
								&& !lastSelView.getTag().equals(v.getTag())) {
							lastSelView.setBackgroundColor(0);
						}
						lastSelView = v;
					}
				};
				OnClickListener downloadBtnOnClick = new OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(
								PhotoShakeProEditorActivity.this,
								ResBatchActivity.class);
						intent.putExtra("RES_TYPE_KEY",
								Define.ResType.JIGPRO.toString());
						PhotoShakeProEditorActivity.this.startActivity(intent);
					}
				};

				public int getItemWidth(int position) {
					return DisplaySupport.dipToPx(mContext, 65);
				}

				public long getItemId(int position) {
					return position;
				}

				public Object getItem(int position) {
					return position;
				}

				public int getCount() {
					return pictureList.size();
				}

				public View getView(int position, View convertView,
						ViewGroup parent) {
					RelativeLayout backgroundLayout = null;
					if (position != -1) {
					String assetPath = pictureList.get(position);
					AssetManager assetManager = mContext.getAssets();
					InputStream is = null;
					try {
						// Each thumbnail is decoded from its stream on every getView call. An open
						// or decode failure is only printed.
						if (assetPath.contains("/.FotoShakeRes"))
							is = new FileInputStream(assetPath);
						else
							is = assetManager.open(assetPath);

						ImageView imageView;
						if (convertView != null
								&& convertView instanceof ImageView) {
							backgroundLayout = (RelativeLayout) convertView;
							imageView = ((ImageView) backgroundLayout
									.getChildAt(0));
						} else {
							backgroundLayout = new RelativeLayout(mContext);
							imageView = new ImageView(mContext);

							backgroundLayout.setLayoutParams(new AbsListView.LayoutParams(DisplaySupport
											.dipToPx(mContext, 65),
											DisplaySupport
													.dipToPx(mContext, 72)));

							backgroundLayout
									.setOnClickListener(frameSelectClick);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									DisplaySupport
											.dipToPx(mContext, 50),
									DisplaySupport
											.dipToPx(mContext, 50));
							lp.addRule(RelativeLayout.CENTER_IN_PARENT);
							backgroundLayout.addView(imageView, lp);
						}

						// Highlighted when the preview's cacheBackPictures equals this item's
						// path.
						if (framedisplayView.cacheBackPictures != null
								&& framedisplayView.cacheBackPictures
										.equals(pictureList.get(position))) {
							backgroundLayout
									.setBackgroundResource(R.drawable.jm_act);
							lastSelView = backgroundLayout;
						} else {
							backgroundLayout.setBackgroundColor(0);
						}

						imageView.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeStream(is)));
						is.close();
						backgroundLayout.setTag(position + 20000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					}
					else
					{
						Button downloadBtn;
						if (convertView != null && convertView instanceof Button) {
							backgroundLayout = ((RelativeLayout) convertView);
							RelativeLayout downloadBackLayout = ((RelativeLayout) backgroundLayout.getChildAt(0));
							downloadBtn = ((Button)downloadBackLayout.getChildAt(0));
						} else {
							backgroundLayout = new RelativeLayout(mContext);
							downloadBtn = new Button(PhotoShakeProEditorActivity.this);
							downloadBtn.setBackgroundResource(R.drawable.animation_downloadbutton_change_s);
							RelativeLayout downloadBackLayout = new RelativeLayout(PhotoShakeProEditorActivity.this);
							backgroundLayout
							.setLayoutParams(new AbsListView.LayoutParams(DisplaySupport.dipToPx(mContext, 72),
							DisplaySupport.dipToPx(mContext, 72)));
							RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
									DisplaySupport
											.dipToPx(mContext, 50),
									DisplaySupport
											.dipToPx(mContext, 50));
							lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
							backgroundLayout.addView(downloadBackLayout, lp1);
							downloadBackLayout.setBackgroundColor(Color.WHITE);
							RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
									DisplaySupport
											.dipToPx(mContext, 50),
									DisplaySupport
											.dipToPx(mContext, 50));
							lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
							downloadBackLayout.addView(downloadBtn, lp2);
							downloadBtn.setOnClickListener(downloadBtnOnClick);
							downloadBtn.setFocusable(false);
						}
						final Button button=downloadBtn; 
						Handler handler = new Handler()
							{
								@Override
								public void handleMessage(Message msg)
								{
									AnimationDrawable animationDrawable = (AnimationDrawable) button.getBackground();  
									animationDrawable.start();  
								}
								
							};
						handler.postDelayed(null, 300);
					}
					
					

					return backgroundLayout;
				}

			};
			scrollview2.setAdapter(adapter2);
			pictureButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					if (lastColorStyle != 2) {
						containLayout.removeAllViews();

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.FILL_PARENT);
						containLayout.addView(scrollview2, lp);
						lastColorStyle = 2;
						setBottomButtonStyleTagStatus(lastColorStyle);
						menuFrameSelect.findViewById(R.id.image_arrow_left)
								.setVisibility(View.VISIBLE);
						menuFrameSelect.findViewById(R.id.image_arrow_right)
								.setVisibility(View.VISIBLE);

					}
				}
			});

			// custom

			final SeekBar seekBar = new SeekBar(mContext);

			// Custom colour tab: a 266 × 48 dp slider whose background is the rainbow strip. Its
			// progress, 0 to 100, picks a colour from that strip.
			int width = DisplaySupport.dipToPx(mContext, 266);
			int height = DisplaySupport.dipToPx(mContext, 48);
			seekBar.setThumb(getResources().getDrawable(R.drawable.jm_sxjt));
			seekBar.setThumbOffset(0);

			// The strip is built once per activity and reused each time the style menu opens.
			if (colorSelectBitmap == null) {
				colorSelectBitmap = getColorSelectBitmap(width, height);
			}

			seekBar.setProgressDrawable(null);
			seekBar.setBackgroundDrawable(new BitmapDrawable(colorSelectBitmap));
			seekBar.setMax(100);
			seekBar.setProgress(0);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {

					// Each change samples the strip under the thumb and applies that colour as the
					// style colour.
					int color = getSelectColor(progress);
					framedisplayView.setStyleColor(color);

				}
			});
			customButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (lastColorStyle != 3) {
						containLayout.removeAllViews();

						int width = DisplaySupport.dipToPx(mContext, 266);
						int height = DisplaySupport.dipToPx(mContext, 48);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								width, height);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT);
						containLayout.addView(seekBar, lp);
						lastColorStyle = 3;
						setBottomButtonStyleTagStatus(lastColorStyle);
						menuFrameSelect.findViewById(R.id.image_arrow_left)
								.setVisibility(View.GONE);
						menuFrameSelect.findViewById(R.id.image_arrow_right)
								.setVisibility(View.GONE);
					}
				}
			});

			// Shows the tab that was active when the menu was last open.
			if (lastColorStyle == 1) {
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				containLayout.addView(scrollview, lp2);
			} else if (lastColorStyle == 2) {
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);
				containLayout.addView(scrollview2, lp2);
			} else {
				int twidth = DisplaySupport.dipToPx(mContext, 266);
				int theight = DisplaySupport.dipToPx(mContext, 48);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						twidth, theight);
				lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
				containLayout.addView(seekBar, lp2);
			}
			menuFrameSelect.findViewById(R.id.button_style_cancel)
					.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							hideBottomMenu();
						}
					});

		} else {
			// Border menu: two sliders map progress 0 to 100 linearly onto 0 up to the view's
			// maximum border width and corner radius.
			menuFrameSelect = (LinearLayout) this.getLayoutInflater().inflate(
					R.layout.pro_bottom_bar_border_select, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 320),
					DisplaySupport.dipToPx(mContext, 118));
			lp.gravity = Gravity.NO_GRAVITY;
			menuFrameSelect.setBackgroundResource(R.drawable.jm_dbbg);
			menuRootLayout.addView(menuFrameSelect, lp);

			// seekbar1
			SeekBar seekBar01 = (SeekBar) menuFrameSelect
					.findViewById(R.id.seekbar_framewidth);
			seekBar01.setThumb(getResources().getDrawable(R.drawable.jm_ybtn));
			seekBar01.setThumbOffset(0);
			// The start position is the current value as a percentage of the maximum: a maximum of
			// 20 and a width of 5 give 25.
			seekBar01.setProgress((int) (framedisplayView.getPaintWidth()
					/ framedisplayView.maxPaintWidth * 100.0f));
			seekBar01.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					// Inverse of the start mapping: progress 25 with a maximum of 20 sets width
					// 5.0.
					framedisplayView.setPaintWidth((float) framedisplayView.maxPaintWidth
							* progress / 100.0f);
				}
			});
			// seekbar2
			SeekBar seekBar02 = (SeekBar) menuFrameSelect
					.findViewById(R.id.seekbar_framecorner);
			seekBar02.setThumb(getResources().getDrawable(R.drawable.jm_ybtn));
			seekBar02.setThumbOffset(0);
			seekBar02.setProgress((int) (framedisplayView.getCorner()
					/ framedisplayView.maxPaintCorner * 100.0f));
			seekBar02.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					// Same mapping for the corner radius, against maxPaintCorner.
					framedisplayView.setCorner((float) framedisplayView.maxPaintCorner
							* progress / 100.0f);
				}
			});

			// cancel button event
			menuFrameSelect.findViewById(R.id.button_border_cancel)
					.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							hideBottomMenu();
						}
					});
		}

	}

	/**
	 * Returns a new list, so the menu never changes the loader's list. Filter 1 gives a full copy;
	 * any other value keeps only frames whose photo count equals it, and a count with no frames
	 * gives an empty menu.
	 */
	private List<FrameData> resetShowData(int index) {
		FrameDataLoader loader = FrameDataLoader.getInstance();
		List<FrameData> allDataList = loader.getFrameData(mContext);
		List<FrameData> tmpDataList;
		if (index == 1) {
			tmpDataList = new ArrayList<FrameData>(allDataList);
		} else {
			tmpDataList = new ArrayList<FrameData>();
			for (int i = 0; i < allDataList.size(); ++i) {
				if (allDataList.get(i).getPhotos() == index) {
					tmpDataList.add(allDataList.get(i));
				}
			}
		}

		return tmpDataList;
	}

	private Bitmap getColorSelectBitmap(int width, int height) {
		Bitmap bm = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint();
		// Gradient through red, yellow, green, cyan, blue, magenta, red, white and black, evenly
		// spaced from 7 dp to the width minus 12 dp and mirrored beyond both ends.
		Shader mShader = new LinearGradient(
				DisplaySupport.dipToPxF(mContext, 7), 0,
				width - DisplaySupport.dipToPxF(mContext, 12), 0, new int[] {
						Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
						Color.BLUE, Color.MAGENTA, Color.RED, Color.WHITE,
						Color.BLACK }, null, Shader.TileMode.MIRROR);
		p.setShader(mShader);
		c.setDrawFilter(pfd);
		p.setAntiAlias(true);
		c.save();
		// The gradient fills a rectangle shifted 4 dp right and 2 dp down, 8 dp narrower and 7 dp
		// shorter than the bitmap.
		c.translate(DisplaySupport.dipToPxF(mContext, 4),
				DisplaySupport.dipToPxF(mContext, 2));
		c.drawRect(new RectF(0, 0, width
				- DisplaySupport.dipToPxF(mContext, 8), height
				- DisplaySupport.dipToPxF(mContext, 7)), p);
		Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.jm_sctbg)).getBitmap();
		// restore removes the 4 dp and 2 dp shift, so the track image jm_sctbg is placed 3 dp from
		// the left edge, over the gradient.
		c.restore();

		c.translate(DisplaySupport.dipToPxF(mContext, 3), 0);
		c.drawBitmap(bitmap, null,
				new RectF(0, 0, width
						- DisplaySupport.dipToPxF(mContext, 5), height
						- DisplaySupport.dipToPxF(mContext, 3)), null);
		return bm;
	}

	/**
	 * Reads the strip pixel under the slider at x = 5 dp + progress% of 256 dp and y = 25 dp. At 1
	 * px per dp, progress 50 reads x = 5 + 128 = 133, and 100 is clamped to 99, giving x = 5 + 253
	 * = 258, inside the 266 px strip. Alpha is dropped, so the colour is opaque.
	 */
	public int getSelectColor(int progress) {

		int i = progress;
		if (i == 100) {
			i = 99;
		}

		int pix = colorSelectBitmap.getPixel(DisplaySupport.dipToPx(mContext, 5)
				+ (int) (i * 0.01 * DisplaySupport.dipToPx(mContext, 256)),
				DisplaySupport.dipToPx(mContext, 25));
		int red = (pix >> 16) & 0xff;
		int green = (pix >> 8) & 0xff;
		int blue = pix & 0xff;
		return Color.rgb(red, green, blue);
	}

	/**
	 * Handles a photo picked or shot for the cell at framedisplayView.importIndex. A picked
	 * image's path comes from getPath; a camera shot is taken from the cell's slot in
	 * imagePathArr. Either way the cell's rotate button and selection mark are then shown on top.
	 * Cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			STapViewForPro stapview = framedisplayView
					.getElement(framedisplayView.importIndex);
			// Without a target cell the activity finishes.
			if (stapview == null) {
				finish();
				return;
			}
			if (requestCode == PhotoOprDialog.SELECT_PICTURE) {
				if (data != null) {
					String imagePath = getPath(data.getData());
					// An empty or null path leaves the cell's picture unchanged, but the rotate
					// button and mark are still shown.
					if (imagePath != null && !imagePath.equals("")) {
						stapview.setFileAndLoadPicture(imagePath);
					}
				}
			} else if (requestCode == PhotoOprDialog.TAKE_PICTURE) {
				// The cell tag is position + 20000, so % 20000 gives its slot in imagePathArr.
				int index = Integer.parseInt(stapview.getTag().toString()) % 20000;
				stapview.setFileAndLoadPicture(framedisplayView.imagePathArr[index]);
			}
			stapview.rotateBtn.setVisibility(View.VISIBLE);
			stapview.rotateBtn.setEnabled(true);
			stapview.rotateBtn.bringToFront();
			stapview.selectImg.setVisibility(View.VISIBLE);
			stapview.selectImg.bringToFront();
		}
	}

	public String getPath(Uri uri) {
		String result = null;
		String[] projection = { "_data" };
		if (uri != null) {
			Cursor cursor = fCursorManager.GetManagedQuery("Categories", uri,
					projection, null, null, null);
			if (!uri.toString().startsWith("file:///")) {
				int columnIndex = cursor.getColumnIndexOrThrow("_data");
				cursor.moveToFirst();
				result = cursor.getString(columnIndex);
			} else {
				result = uri.toString().substring(7);
			}
			if (result != null && uri.toString().startsWith("file:///")) {
				try {
					// A file URI's path is URL-decoded, so "%20" becomes a space; the media column's
					// path is used as it is. An unsupported charset yields an empty path, which
					// onActivityResult ignores.
					result = URLDecoder.decode(result, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					result = "";
				}
			}
			if (result == null) {
				result = uri.getPath();
			}
		}
		return result;
	}

    /**
     * Leaves single-cell editing. The top bar and the bottom toolbar each slide out for 200 ms and
     * back for 200 ms. The cell tools and the extra top-bar buttons are removed, and the four
     * category buttons, return and next are shown again. bCellPhotoEdit is then cleared, so the
     * back key behaves as usual.
     */
    private void backToCollageEdit() {
        AnimationSet animationSet = new AnimationSet(true);

        animationSet.setInterpolator(new DecelerateInterpolator());

        // In the set the two translations add up: the second starts at 200 ms and moves back by
        // the same height, so the bar ends where it started.
        int dy = findViewById(R.id.proedit_layout_topbar).getHeight();
        Animation anim = new TranslateAnimation(0, 0, 0, -dy);
        anim.setDuration(200);
        anim.setStartOffset(0);
        anim.setRepeatCount(0);

        Animation anim2 = new TranslateAnimation(0, 0, 0, dy);
        anim2.setDuration(200);
        anim2.setStartOffset(200);
        anim2.setRepeatCount(0);

        animationSet.addAnimation(anim);
        animationSet.addAnimation(anim2);

        animationSet.setFillAfter(true);
        findViewById(R.id.proedit_layout_topbar).startAnimation(animationSet);

        // bottom bar
        AnimationSet animationSet2 = new AnimationSet(true);

        animationSet2.setInterpolator(new DecelerateInterpolator());

        int dy2 = findViewById(R.id.proedit_layout_toolbar).getHeight();
        Animation banim = new TranslateAnimation(0, 0, 0, dy2);
        banim.setDuration(200);
        banim.setStartOffset(0);
        banim.setRepeatCount(0);

        banim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                RelativeLayout toolBar = (RelativeLayout) findViewById(R.id.proedit_layout_toolbar);
                // A view is removed only when this bar is its parent, so the method works even if
                // the cell tools were never added.
                if (flipButton != null && flipButton.getParent() == toolBar) {
                    toolBar.removeView(flipButton);
                    toolBar.removeView(flipText);
                }

                if (brightButton != null && brightButton.getParent() == toolBar) {
                    toolBar.removeView(brightButton);
                    toolBar.removeView(brightText);
                }

                if (effectButton != null && effectButton.getParent() == toolBar) {
                    toolBar.removeView(effectButton);
                    toolBar.removeView(effectText);
                }

                frameButton.setVisibility(View.VISIBLE);
                ratioButton.setVisibility(View.VISIBLE);
                styleButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);

                RelativeLayout topBar = (RelativeLayout) findViewById(R.id.proedit_layout_topbar);
                if (backToCollageButton != null && backToCollageButton.getParent() == topBar)
                    topBar.removeView(backToCollageButton);
                if (retreatButton != null && retreatButton.getParent() == topBar)
                    topBar.removeView(retreatButton);
                if (forwardButton != null && forwardButton.getParent() == topBar)
                    topBar.removeView(forwardButton);
                if (cellDoneButton != null && cellDoneButton.getParent() == topBar)
                    topBar.removeView(cellDoneButton);

                findViewById(R.id.proedit_button_ret).setVisibility(View.VISIBLE);
                findViewById(R.id.proedit_button_next).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {

            }
        });

        Animation banim2 = new TranslateAnimation(0, 0, 0, -dy2);
        banim2.setDuration(200);
        banim2.setStartOffset(200);
        banim2.setRepeatCount(0);

        animationSet2.addAnimation(banim);
        animationSet2.addAnimation(banim2);
        animationSet2.setFillAfter(true);
        findViewById(R.id.proedit_layout_toolbar).startAnimation(animationSet2);
        bCellPhotoEdit = false;

    }

	/**
	 * Enters single-cell editing, the mirror of backToCollageEdit. When the toolbar's first slide
	 * ends, the category buttons are hidden and flip, brightness and effect buttons with captions
	 * are added. The top bar's return and next give way to back, retreat, forward and done
	 * buttons. Views are created once and added only when they have no parent, so repeated calls
	 * add no duplicates.
	 */
	public void setCellEditStatus() {
        // top bar
		AnimationSet animationSet = new AnimationSet(true);

		animationSet.setInterpolator(new DecelerateInterpolator());

		int dy = findViewById(R.id.proedit_layout_topbar).getHeight();
		Animation anim = new TranslateAnimation(0, 0, 0, -dy);
		anim.setDuration(200);
		anim.setStartOffset(0);
        anim.setRepeatCount(0);

		Animation anim2 = new TranslateAnimation(0, 0, 0, dy);
		anim2.setDuration(200);
		anim2.setStartOffset(200);
        anim2.setRepeatCount(0);

		animationSet.addAnimation(anim);
		animationSet.addAnimation(anim2);
		
		animationSet.setFillAfter(true);
		findViewById(R.id.proedit_layout_topbar).startAnimation(animationSet);
        // bottom bar
        AnimationSet animationSet2 = new AnimationSet(true);

        animationSet2.setInterpolator(new DecelerateInterpolator());

        int dy2 = findViewById(R.id.proedit_layout_toolbar).getHeight();
        Animation banim = new TranslateAnimation(0, 0, 0, dy2);
        banim.setDuration(200);
        banim.setStartOffset(0);
        banim.setRepeatCount(0);

        banim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                frameButton.setVisibility(View.GONE);
                ratioButton.setVisibility(View.GONE);
                styleButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);

                RelativeLayout toolLayout = (RelativeLayout) findViewById(R.id.proedit_layout_toolbar);
                if (flipButton == null) {
                    flipButton = new Button(mContext);
                    flipButton.setBackgroundResource(R.drawable.button_selector_flipcate);
                }

                if (flipButton.getParent() == null) {
                    RelativeLayout.LayoutParams lpl = new RelativeLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 65),
                            DisplaySupport.dipToPx(mContext, 40));
                    lpl.setMargins(DisplaySupport.dipToPx(mContext, 41),
                            DisplaySupport.dipToPx(mContext, 7), 0, 0);
                    toolLayout.addView(flipButton, lpl);
                }

                if (flipText == null) {
                    flipText = new TextView(mContext);
                    flipText.setText(R.string.edit_category_flip);
                    flipText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    flipText.setGravity(Gravity.CENTER);
                    flipText.setTextSize(13);
                }

                if (flipText.getParent() == null) {
                    RelativeLayout.LayoutParams lplt = new RelativeLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 70),
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lplt.setMargins(DisplaySupport.dipToPx(mContext, 41),
                            DisplaySupport.dipToPx(mContext, 28), 0, 0);
                    toolLayout.addView(flipText, lplt);
                }

                if (brightButton == null) {
                    brightButton = new Button(mContext);
                    brightButton.setBackgroundResource(R.drawable.button_selector_brightcate);
                }

                if (brightButton.getParent() == null) {
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                            DisplaySupport.dipToPx(mContext, 65),
                            DisplaySupport.dipToPx(mContext, 40));
                    lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lp2.setMargins(
                            0,
                            DisplaySupport.dipToPx(mContext, 7), 0, 0);
                    toolLayout.addView(brightButton, lp2);
                }

                if (brightText == null) {
                    brightText = new TextView(mContext);
                    brightText.setText(R.string.edit_category_brigthness);
                    brightText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    brightText.setGravity(Gravity.CENTER);
                    brightText.setTextSize(13);
                }

                if (brightText.getParent() == null) {
                    RelativeLayout.LayoutParams lp2t = new RelativeLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 70),
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp2t.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    lp2t.setMargins(0, DisplaySupport.dipToPx(mContext, 28), 0, 0);
                    toolLayout.addView(brightText, lp2t);
                }

                if (effectButton == null) {
                    effectButton = new Button(mContext);
                    effectButton.setBackgroundResource(R.drawable.button_selector_effectcate);
                }

                if (effectButton.getParent() == null) {
                    RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 65),
                            DisplaySupport.dipToPx(mContext, 40));
                    lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp3.setMargins(
                            0,
                            DisplaySupport.dipToPx(mContext, 7), DisplaySupport.dipToPx(mContext, 41), 0);
                    toolLayout.addView(effectButton, lp3);
                }

                if (effectText == null) {
                    effectText = new TextView(mContext);
                    effectText.setText(R.string.edit_category_effects);
                    effectText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    effectText.setGravity(Gravity.CENTER);
                    effectText.setTextSize(13);
                }

                if (effectText.getParent() == null) {
                    RelativeLayout.LayoutParams lp3t = new RelativeLayout.LayoutParams(DisplaySupport.dipToPx(mContext, 70),
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp3t.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    lp3t.setMargins(0, DisplaySupport.dipToPx(mContext, 28), DisplaySupport.dipToPx(mContext, 37), 0);
                    toolLayout.addView(effectText, lp3t);
                }

                findViewById(R.id.proedit_button_ret).setVisibility(View.GONE);
                findViewById(R.id.proedit_button_next).setVisibility(View.GONE);
                RelativeLayout topBar = (RelativeLayout) findViewById(R.id.proedit_layout_topbar);

                if (backToCollageButton == null) {
                    backToCollageButton = new Button(mContext);
                    backToCollageButton.setBackgroundResource(R.drawable.pro_button_return_selector);
                    backToCollageButton.setText(R.string.back);
                    backToCollageButton.setTextColor(Color.WHITE);
                    backToCollageButton.setGravity(Gravity.CENTER);
                }
                if (backToCollageButton.getParent() == null) {

                    RelativeLayout.LayoutParams lpb = new RelativeLayout.LayoutParams(
                            DisplaySupport.dipToPx(mContext, 62),
                            DisplaySupport.dipToPx(mContext, 34));
                    lpb.addRule(RelativeLayout.CENTER_VERTICAL);
                    topBar.addView(backToCollageButton, lpb);
                }

                if (retreatButton == null) {
                    retreatButton = new Button(mContext);
                    retreatButton.setBackgroundResource(R.drawable.button_selector_bottom_retreat);
                }
                if (retreatButton.getParent() == null) {

                    RelativeLayout.LayoutParams lpr = new RelativeLayout.LayoutParams(
                            DisplaySupport.dipToPx(mContext, 62),
                            DisplaySupport.dipToPx(mContext, 34));
                    lpr.addRule(RelativeLayout.CENTER_VERTICAL);
                    int width = topBar.getWidth();

                    // Retreat and forward sit around the bar's centre with a 12 dp gap between
                    // them: retreat spans centre − 68 dp to centre − 6 dp, and forward spans
                    // centre + 6 dp to centre + 68 dp.
                    lpr.setMargins(width / 2 - DisplaySupport.dipToPx(mContext, 68), 0, 0, 0);
                    topBar.addView(retreatButton, lpr);
                }

                if (forwardButton == null) {
                    forwardButton = new Button(mContext);
                    forwardButton.setBackgroundResource(R.drawable.button_selector_bottom_forward);
                }

                if (forwardButton.getParent() == null) {

                    RelativeLayout.LayoutParams lpf = new RelativeLayout.LayoutParams(
                            DisplaySupport.dipToPx(mContext, 62),
                            DisplaySupport.dipToPx(mContext, 34));
                    lpf.addRule(RelativeLayout.CENTER_VERTICAL);
                    int width = topBar.getWidth();
                    lpf.setMargins(width / 2 + DisplaySupport.dipToPx(mContext, 6), 0, 0, 0);
                    topBar.addView(forwardButton, lpf);
                }

                if (cellDoneButton == null) {
                    cellDoneButton = new Button(mContext);
                    cellDoneButton.setBackgroundResource(R.drawable.button_selector_other);
                    cellDoneButton.setText(R.string.finish);
                    cellDoneButton.setTextColor(Color.WHITE);
                    cellDoneButton.setGravity(Gravity.CENTER);
                }
                if (cellDoneButton.getParent() == null) {
                    RelativeLayout.LayoutParams lpd = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lpd.addRule(RelativeLayout.CENTER_VERTICAL);
                    lpd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    topBar.addView(cellDoneButton, lpd);
                }
            }
        });

        Animation banim2 = new TranslateAnimation(0, 0, 0, -dy2);
        banim2.setDuration(200);
        banim2.setStartOffset(200);
        banim2.setRepeatCount(0);

        animationSet2.addAnimation(banim);
        animationSet2.addAnimation(banim2);
        animationSet2.setFillAfter(true);
        findViewById(R.id.proedit_layout_toolbar).startAnimation(animationSet2);
        // Set at once, while the bars are still animating, so the back key already leads to
        // backToCollageEdit.
        bCellPhotoEdit = true;
    }

	/**
	 * Leaves move mode. The top bar slides up, then back down, and at the end of that second slide
	 * the return and next buttons and the category bar come back, the move title and finish button
	 * go, and the grid leaves edit type.
	 */
	public void setEditView() {
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
				-findViewById(R.id.proedit_layout_topbar).getHeight());
		anim.setDuration(200);
		anim.setRepeatCount(0);


		final TranslateAnimation anim2 = new TranslateAnimation(0, 0, -findViewById(
				R.id.proedit_layout_topbar).getHeight(), 0);
		anim2.setDuration(200);
		anim2.setRepeatCount(0);

		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The return slide starts only after the bar has fully left, which chains the two
				// steps.
				findViewById(R.id.proedit_layout_topbar).startAnimation(anim2);
			}
		});
		
		anim2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				findViewById(R.id.proedit_button_ret).setVisibility(View.VISIBLE);
				findViewById(R.id.proedit_textview_title).setVisibility(
						View.GONE);
				findViewById(R.id.proedit_button_next).setVisibility(View.VISIBLE);
				findViewById(R.id.proedit_button_move_finish).setVisibility(
						View.GONE);
				frameEditToolBarLayout.setVisibility(View.VISIBLE);
				frameMoveToolBarLayout.setVisibility(View.GONE);
				framedisplayView.setEditType(false);
			}

		});


		findViewById(R.id.proedit_layout_topbar).startAnimation(anim);

	}

	/**
	 * Enters move mode with the same up-then-down top bar slide, ending with the move title and
	 * finish button shown. Meanwhile the category bar is replaced by the reset bar and the grid
	 * enters edit type at once.
	 */
	public void setMoveableView() {
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
				-findViewById(R.id.proedit_layout_topbar).getHeight());
		anim.setDuration(200);
		anim.setRepeatCount(0);


		final TranslateAnimation anim2 = new TranslateAnimation(0, 0, -findViewById(
				R.id.proedit_layout_topbar).getHeight(), 0);
		anim2.setDuration(200);
		anim2.setRepeatCount(0);

		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				findViewById(R.id.proedit_layout_topbar).startAnimation(anim2);
			}
		});
		
		anim2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				findViewById(R.id.proedit_button_ret).setVisibility(View.GONE);
				((TextView) findViewById(R.id.proedit_textview_title))
				.setText(R.string.move);
				findViewById(R.id.proedit_textview_title).setVisibility(
						View.VISIBLE);
				findViewById(R.id.proedit_button_next).setVisibility(View.GONE);
				findViewById(R.id.proedit_button_move_finish).setVisibility(
						View.VISIBLE);
			}

		});

		
		findViewById(R.id.proedit_layout_topbar).startAnimation(anim);
		

		// The snapshot copies references, not pixels: restoring puts the same bitmap objects back
		// in their old slots. The list is reused across entries into move mode.
		if (bitmapListMoveBefore == null) {
			bitmapListMoveBefore = new ArrayList<CustomBitmap>();
		} else {
			bitmapListMoveBefore.clear();
		}
		int size = framedisplayView.bitmapList.size();
		for (int i = 0; i < size; ++i) {
			bitmapListMoveBefore.add(framedisplayView.bitmapList.get(i));
		}

		frameEditToolBarLayout.setVisibility(View.GONE);
		frameMoveToolBarLayout.setVisibility(View.VISIBLE);
		framedisplayView.setEditType(true);

	}

	/**
	 * Starts a drag only on ACTION_DOWN, only when long-click dragging is off, the cell has an
	 * original bitmap and the grid is in TYPE_EDIT. Every other case returns false so the touch
	 * goes on to other handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {

		final int action = ev.getAction();
		if (framedisplayView.mLongClickStartsDrag == false) {
			if (((STapViewForPro) v).getOriBitmap() == null) {
				return false;
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (framedisplayView.type == FrameImageView.TYPE_EDIT)
					return startDrag(v);
				else
					return false;
			default:
				return false;
			}
		} else
			return false;
	}

	/**
	 * Hands the cell to the grid's DragController as a move, with the grid as drag source and the
	 * view itself as drag info. It always reports the touch as consumed.
	 */
	public boolean startDrag(View v) {
		View dragInfo = v;
		framedisplayView.mDragController.startDrag(v, framedisplayView,
				dragInfo, DragController.DRAG_ACTION_MOVE);
		return true;
	}

	/**
	 * onCreate restores what is written here when launched with "last-opr": the frame JSON, the
	 * ratio string, border width and corner as text, background colour and picture, and one entry
	 * per grid cell.
	 */
	@Override
	protected void onStop() {
		// Persist the current frame layout and settings to the cache.
		FrameData frame = framedisplayView.getFrameData();

		JSONObject rootObject;
		try {
			rootObject = new JSONObject();
			// Keys here must match getFrameDataFromString, which reads id, photos, boundaries
			// (index, direction, splitPercent, movable) and rects (left, top, right, bottom).
			rootObject.put("id", frame.getId());

			rootObject.put("photos", frame.getPhotos());

			JSONArray boundArray = new JSONArray();

			List<Boundaries> boundaries = frame.getBoundarList();
			JSONObject element;
			Boundaries bound;
			int boundSize = boundaries.size();
			for (int i = 0; i < boundSize; ++i) {

				bound = boundaries.get(i);
				element = new JSONObject();
				element.put("index", bound.getIndex());
				element.put("direction", bound.getDirection());
				element.put("splitPercent", bound.getSplitPercent());
				element.put("movable", bound.getMovable());

				boundArray.put(element);
			}

			rootObject.put("boundaries", boundArray);

			JSONArray rectArray = new JSONArray();

			List<FrameRects> rects = frame.getRectList();
			FrameRects rect;
			int rectSize = rects.size();
			for (int i = 0; i < rectSize; ++i) {
				rect = rects.get(i);
				element = new JSONObject();
				element.put("left", rect.getLeftId());
				element.put("top", rect.getTopId());
				element.put("right", rect.getRightId());
				element.put("bottom", rect.getBottomId());

				rectArray.put(element);
			}

			rootObject.put("rects", rectArray);

			proModeCache.saveString("pro_cache_frame", rootObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// A null ratio is stored when neither the cache nor the ratio menu gave one.
		proModeCache.saveString("pro_cache_ratio", cacheFrameRatio);
		proModeCache.saveString("pro_cache_paint_width",
				String.valueOf(framedisplayView.paintWidth));
		proModeCache.saveString("pro_cache_paint_corner",
				String.valueOf(framedisplayView.corner));
		proModeCache.saveInt("pro_cache_back_color",
				framedisplayView.cacheBackColor);
		proModeCache.saveString("pro_cache_back_picture",
				framedisplayView.cacheBackPictures);

		// --pictures
		try {
			JSONArray array = new JSONArray();
			int size = framedisplayView.bitmapList.size();
			for (int i = 0; i < size; ++i) {
				CustomBitmap bitmapInfo = framedisplayView.bitmapList.get(i);
				JSONObject element = new JSONObject();
				// A cell with no bitmap or no path is stored with an empty image path, so the slot
				// count still matches the grid.
				if (bitmapInfo != null && bitmapInfo.getFilePath() != null)
					element.put("imagepath", bitmapInfo.getFilePath());
				else
					element.put("imagepath", "");
				STapViewForPro stapview = framedisplayView.getChild(i);
				float[] values = new float[9];
				if (stapview != null && stapview.matrix != null) {
					stapview.matrix.getValues(values);
					// Arrays.toString gives text such as "[1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0,
					// 1.0]" for an identity matrix; a cell without a view or matrix stores an
					// empty string.
					element.put("matrix info", Arrays.toString(values));
				} else
					element.put("matrix info", "");

				array.put(element);
			}
			proModeCache.saveString("pro_cache_grid_pictures", array.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// On exit the grid's views are removed and then each bitmap is recycled and detached. When
		// the activity only stops without exiting, the bitmaps are kept and the icon is refreshed
		// instead.
		if (bExit) {
			bFirstTouched();
			framedisplayView.removeAllViews();
			CustomBitmap cBitmap;
			for (int i = 0; i < framedisplayView.bitmapList.size(); ++i) {
				cBitmap = framedisplayView.bitmapList.get(i);
				if (cBitmap != null && cBitmap.getBitmap() != null) {
					cBitmap.getBitmap().recycle();
					cBitmap.setBitmap(null);
				}
			}
			System.gc();
		}
		proModeCache.saveBoolean("pro_cache_first_setuped", true);
		if (saveIconService == null)
			saveIconService = new BaseImageService(mContext);
		// Refreshes the preview icon when the activity stops without exiting. The exit paths write
		// the icon themselves before finish is called or bExit is set.
		if (!bExit) {
			File f = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/InstaPicFrame/.export/icon.png");
			if (!f.getParentFile().exists())
				f.getParentFile().mkdirs();
			try {
				Bitmap bmp = framedisplayView.getEditImageICon();
				saveIconService.bitmapToFile(
						bmp,
						Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/InstaPicFrame/.export/icon.png",
						Bitmap.CompressFormat.PNG, 100);
				if (bmp != null) {
					bmp.recycle();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onStop();
	}

	/**
	 * Streams the JSON written by onStop into a new FrameData, appending boundaries and rects to
	 * its lists in file order. A parse error is printed and the partly filled object returned,
	 * which is why onCreate checks getId() for null.
	 */
	private FrameData getFrameDataFromString(String str) {
		JsonReader reader = new JsonReader(new StringReader(str));
		FrameData frameData = new FrameData();
		Boundaries boundry;
		FrameRects rect;
		try {
			reader.beginObject();

			String tagName, tTagName;
			while (reader.hasNext()) {
				tagName = reader.nextName();
				if (tagName.equals("id")) {
					frameData.setId(reader.nextString());
				} else if (tagName.equals("photos")) {
					frameData.setPhotos(reader.nextInt());
				} else if (tagName.equals("boundaries")) {
					reader.beginArray();
					while (reader.hasNext()) {
						boundry = new Boundaries();
						reader.beginObject();
						while (reader.hasNext()) {
							tTagName = reader.nextName();
							if (tTagName.equals("index")) {
								boundry.setIndex(reader.nextInt());
							} else if (tTagName.equals("direction")) {
								boundry.setDirection(reader.nextInt());
							} else if (tTagName.equals("splitPercent")) {
								// splitPercent is written as a float and read back as a double,
								// then narrowed to float again.
								boundry.setSplitPercent((float) reader
										.nextDouble());
							} else if (tTagName.equals("movable")) {
								boundry.setMovable(reader.nextInt());
							}
						}

						reader.endObject();
						frameData.getBoundarList().add(boundry);
					}
					reader.endArray();
				} else if (tagName.equals("rects")) {
					reader.beginArray();
					while (reader.hasNext()) {
						rect = new FrameRects();
						reader.beginObject();
						while (reader.hasNext()) {
							tTagName = reader.nextName();
							if (tTagName.equals("left")) {
								rect.setLeftId(reader.nextInt());
							} else if (tTagName.equals("top")) {
								rect.setTopId(reader.nextInt());
							} else if (tTagName.equals("right")) {
								rect.setRightId(reader.nextInt());
							} else if (tTagName.equals("bottom")) {
								rect.setBottomId(reader.nextInt());
							}
						}
						reader.endObject();
						frameData.getRectList().add(rect);
					}
					reader.endArray();
				}

			}

			reader.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return frameData;
	}

	/**
	 * Applies the cached border width and corner, then the background. A stored colour, meaning
	 * any value other than the -999999 sentinel, takes priority. Otherwise a stored picture path
	 * is loaded, and with neither the view gets a white background. A picture that fails to load
	 * leaves the background as it was.
	 */
	public void setCacheInitialConfig() {
		if (proModeCache.getString("pro_cache_paint_width") != null
				&& !proModeCache.getString("pro_cache_paint_width").equals("")) {
			// The value is the text onStop wrote with String.valueOf, for example "4.5"; text that
			// is not a number would throw NumberFormatException here.
			float paintWidth = Float.valueOf(proModeCache
					.getString("pro_cache_paint_width"));
			framedisplayView.setPaintWidth(paintWidth);
			framedisplayView.resetLayout();
		}

		float corner;
		if (proModeCache.getString("pro_cache_paint_corner") != null
				&& !proModeCache.getString("pro_cache_paint_corner").equals("")) {
			corner = Float.valueOf(proModeCache
					.getString("pro_cache_paint_corner"));
			framedisplayView.corner = corner;
		}

		int backColor = proModeCache
				.getInt("pro_cache_back_color", -999999);
		if (backColor != -999999) {
			framedisplayView.setStyleColor(backColor);
		} else {
            String backgroundPath = proModeCache.getString("pro_cache_back_picture");
			if (backgroundPath != null && !backgroundPath.equals("")) {
				AssetManager assetManager = getAssets();
				InputStream is = null;
				Bitmap picture = null;
				try {
					if (backgroundPath.contains("/.FotoShakeRes"))
						is = new FileInputStream(backgroundPath);
					else
						is = assetManager.open(backgroundPath);
					picture = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (picture != null)
					framedisplayView.setPicture(new BitmapDrawable(picture),backgroundPath);
			}else
			{
				framedisplayView.setBackgroundColor(Color.WHITE);
			}
		}
	}

	/**
	 * Marks first use as done, both in memory and in the first-use cache that onCreate reads.
	 */
	public void bFirstTouched() {
		bFirstSetup = true;
		proModeFirstUse.saveBoolean("pro_cache_first_setuped", true);
	}

	public void nextTouchTip() {

		if (framedisplayView != null)
			framedisplayView.nextTouch();
	}

	public void bFirstTiped() {
		bFirstTip = true;
	}

    /**
     * Clears the picked photos and starts the home activity; CLEAR_TOP finishes the activities
     * above it when it is already in the task.
     */
    void gotoHomeActivity() {
        PhotoPickManager.getInstance()
                .clear();
        Intent intent = new Intent(this, PhotoShakeActivity.class);
        //清理activity
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        startActivity(intent);
        overridePendingTransition(R.anim.right_in,R.anim.right_out);
    }

	/**
	 * Renders the collage off the UI thread. The dialog is created once and shown again on later
	 * calls. The task's single parameter is the frame view, which is rendered to a PNG at the
	 * temporary export path, replacing any old file. onProgressUpdate runs on the UI thread,
	 * dismisses the dialog and opens the export screen only on success.
	 */
	void saveCurrentImage() {
		System.gc();
		if (progressBar == null) {
			progressBar = SHInterfaceUtility.showProgressDialog(this, null,
					getString(R.string.processing));
		} else {
			progressBar.show();
		}

		new AsyncTask<Object, Boolean, Object>() {

			@Override
			protected Object doInBackground(Object... origobjs) {
				
				BaseImageService service = new BaseImageService(PhotoShakeProEditorActivity.this);
				for (Object view : origobjs) {
					
					try {
						System.gc();
						if (view instanceof FrameImageView) {
							Bitmap bmp = framedisplayView.getEditImage();
							File file = new File(
									AppFilePath
											.EXPORT_IMAGE_TMP_PATH(PhotoShakeProEditorActivity.this));
							if (!file.getParentFile().exists())
								file.getParentFile().mkdirs();
							if (file.exists())
								file.delete();
							service.bitmapToFile(
									bmp,
									AppFilePath
											.EXPORT_IMAGE_TMP_PATH(PhotoShakeProEditorActivity.this),
									Bitmap.CompressFormat.PNG, 100);
							int width, height;
							width = bmp.getWidth();
							height = bmp.getHeight();
							// For an 800 × 600 render, newWidth is 800, originWidth 800 and
							// originHeight 600.
							newWidth = (width > height ? width : height);
							originWidth = width;
							originHeight = height;
							
							if (bmp != null && !bmp.isRecycled()) {
								bmp.recycle();
							}
							System.gc();
						}
						publishProgress(true);
					} catch (IOException e) {
						// A write failure publishes false, so the dialog closes and the editor
						// stays open.
						e.printStackTrace();
						publishProgress(false);
					}
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Boolean... values) {
				for (Boolean result : values) {
					progressBar.dismiss();
					if (result) {
						gotoExportActivity();
					}
				}
			}

		}.execute(framedisplayView);
	}

	/**
	 * NO_HISTORY keeps the export screen out of the back stack once it is left; the screen
	 * receives the render size through the three extras.
	 */
	void gotoExportActivity() {
		Intent intent = new Intent(this, PhotoExportActiviy.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("instapicwidth", newWidth);
		intent.putExtra("originwidth", originWidth);
		intent.putExtra("originheight", originHeight);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_enter, R.anim.none);
	}

	/**
	 * Resets all four category buttons to their normal look (black text, white shadow), then gives
	 * the button numbered 1 to 4 its selected image, white text and black shadow. -1 or any other
	 * value leaves none selected.
	 */
	void setBottomButtonStatus(int index) {
		frameButton.setBackgroundResource(R.drawable.pro_edittoolbutton_frame_selector);
		ratioButton.setBackgroundResource(R.drawable.pro_edittoolbutton_ratio_selector);
		styleButton.setBackgroundResource(R.drawable.pro_edittoolbutton_style_selector);
		editButton.setBackgroundResource(R.drawable.pro_edittoolbutton_edit_selector);

		frameButton.setTextColor(Color.BLACK);
		ratioButton.setTextColor(Color.BLACK);
		styleButton.setTextColor(Color.BLACK);
		editButton.setTextColor(Color.BLACK);

		frameButton.setShadowLayer(1, 1, 1, Color.WHITE);
		ratioButton.setShadowLayer(1, 1, 1, Color.WHITE);
		styleButton.setShadowLayer(1, 1, 1, Color.WHITE);
		editButton.setShadowLayer(1, 1, 1, Color.WHITE);

		if (index == 1) {
			frameButton.setBackgroundResource(R.drawable.jm_an1btn1);
			frameButton.setTextColor(Color.WHITE);
			frameButton.setShadowLayer(1, 1, 1, Color.BLACK);
		} else if (index == 2) {
			ratioButton.setBackgroundResource(R.drawable.jm_an2btn1);
			ratioButton.setTextColor(Color.WHITE);
			ratioButton.setShadowLayer(1, 1, 1, Color.BLACK);
		} else if (index == 3) {
			styleButton.setBackgroundResource(R.drawable.jm_an3btn1);
			styleButton.setTextColor(Color.WHITE);
			styleButton.setShadowLayer(1, 1, 1, Color.BLACK);
		} else if (index == 4) {
			editButton.setBackgroundResource(R.drawable.jm_an4btn1);
			editButton.setTextColor(Color.WHITE);
			editButton.setShadowLayer(1, 1, 1, Color.BLACK);
		}

		return;
	}
	
	/**
	 * Resets the five filter buttons to 50 × 32 dp with an 8 dp top margin, chained left to right
	 * with RIGHT_OF, then enlarges the chosen one to 52 × 39 dp with a 4 dp margin. Each new
	 * LayoutParams must repeat that button's RIGHT_OF rule, or the chain falls apart. Index 1 to 4
	 * picks that button and anything else picks the fifth. Returns at once when no menu is
	 * inflated.
	 */
	void setBottomButtonFrameTagStatus(int index) {
		if(menuFrameSelect == null) {
			return;
		}
		menuFrameSelect.findViewById(R.id.button_all)
				.setBackgroundResource(
						R.drawable.button_selector_bottom_framefilter_tag);
		menuFrameSelect.findViewById(R.id.button_select2)
				.setBackgroundResource(
						R.drawable.button_selector_bottom_framefilter_tag);
		menuFrameSelect.findViewById(R.id.button_select3)
				.setBackgroundResource(
						R.drawable.button_selector_bottom_framefilter_tag);
		menuFrameSelect.findViewById(R.id.button_select4)
				.setBackgroundResource(
						R.drawable.button_selector_bottom_framefilter_tag);
		menuFrameSelect.findViewById(R.id.button_select5)
				.setBackgroundResource(
						R.drawable.button_selector_bottom_framefilter_tag);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				DisplaySupport.dipToPx(mContext, 50),
				DisplaySupport.dipToPx(mContext, 32));
		lp1.setMargins(0, DisplaySupport.dipToPx(mContext, 8), 0, 0);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				DisplaySupport.dipToPx(mContext, 50),
				DisplaySupport.dipToPx(mContext, 32));
		lp2.addRule(RelativeLayout.RIGHT_OF, R.id.button_all);
		lp2.setMargins(0, DisplaySupport.dipToPx(mContext, 8), 0, 0);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				DisplaySupport.dipToPx(mContext, 50),
				DisplaySupport.dipToPx(mContext, 32));
		lp3.addRule(RelativeLayout.RIGHT_OF, R.id.button_select2);
		lp3.setMargins(0, DisplaySupport.dipToPx(mContext, 8), 0, 0);

		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
				DisplaySupport.dipToPx(mContext, 50),
				DisplaySupport.dipToPx(mContext, 32));
		lp4.addRule(RelativeLayout.RIGHT_OF, R.id.button_select3);
		lp4.setMargins(0, DisplaySupport.dipToPx(mContext, 8), 0, 0);

		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
				DisplaySupport.dipToPx(mContext, 50),
				DisplaySupport.dipToPx(mContext, 32));
		lp5.addRule(RelativeLayout.RIGHT_OF, R.id.button_select4);
		lp5.setMargins(0, DisplaySupport.dipToPx(mContext, 8), 0, 0);

		menuFrameSelect.findViewById(R.id.button_all).setLayoutParams(lp1);
		menuFrameSelect.findViewById(R.id.button_select2).setLayoutParams(lp2);
		menuFrameSelect.findViewById(R.id.button_select3).setLayoutParams(lp3);
		menuFrameSelect.findViewById(R.id.button_select4).setLayoutParams(lp4);
		menuFrameSelect.findViewById(R.id.button_select5).setLayoutParams(lp5);

		if (index == 1) {
			menuFrameSelect.findViewById(R.id.button_all).setBackgroundResource(
					R.drawable.jm_dbtn);

			RelativeLayout.LayoutParams llp1 = new RelativeLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 52),
					DisplaySupport.dipToPx(mContext, 39));
			llp1.setMargins(0, DisplaySupport.dipToPx(mContext, 4), 0, 0);

			menuFrameSelect.findViewById(R.id.button_all).setLayoutParams(llp1);
		} else if (index == 2) {
			menuFrameSelect.findViewById(R.id.button_select2)
					.setBackgroundResource(R.drawable.jm_dbtn);

			RelativeLayout.LayoutParams llp2 = new RelativeLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 52),
					DisplaySupport.dipToPx(mContext, 39));
			llp2.addRule(RelativeLayout.RIGHT_OF, R.id.button_all);
			llp2.setMargins(0, DisplaySupport.dipToPx(mContext, 4), 0, 0);

			menuFrameSelect.findViewById(R.id.button_select2).setLayoutParams(
					llp2);
		} else if (index == 3) {
			menuFrameSelect.findViewById(R.id.button_select3)
					.setBackgroundResource(R.drawable.jm_dbtn);

			RelativeLayout.LayoutParams llp3 = new RelativeLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 52),
					DisplaySupport.dipToPx(mContext, 39));
			llp3.addRule(RelativeLayout.RIGHT_OF, R.id.button_select2);
			llp3.setMargins(0, DisplaySupport.dipToPx(mContext, 4), 0, 0);

			menuFrameSelect.findViewById(R.id.button_select3).setLayoutParams(
					llp3);
		} else if (index == 4) {
			menuFrameSelect.findViewById(R.id.button_select4)
					.setBackgroundResource(R.drawable.jm_dbtn);

			RelativeLayout.LayoutParams llp4 = new RelativeLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 52),
					DisplaySupport.dipToPx(mContext, 39));
			llp4.setMargins(0, DisplaySupport.dipToPx(mContext, 4), 0, 0);
			llp4.addRule(RelativeLayout.RIGHT_OF, R.id.button_select3);
			menuFrameSelect.findViewById(R.id.button_select4).setLayoutParams(
					llp4);
		} else {
			menuFrameSelect.findViewById(R.id.button_select5)
					.setBackgroundResource(R.drawable.jm_dbtn);

			RelativeLayout.LayoutParams llp5 = new RelativeLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 52),
					DisplaySupport.dipToPx(mContext, 39));
			llp5.addRule(RelativeLayout.RIGHT_OF, R.id.button_select4);
			llp5.setMargins(0, DisplaySupport.dipToPx(mContext, 4), 0, 0);

			menuFrameSelect.findViewById(R.id.button_select5).setLayoutParams(
					llp5);
		}

		return;
	}

	/**
	 * Same scheme for the three style tabs: 77 × 31 dp with a 10 dp top margin, and the chosen tab
	 * 81 × 38 dp with a 4 dp margin and centred text. An index outside 1 to 3 selects none.
	 */
	void setBottomButtonStyleTagStatus(int index) {
		if(menuFrameSelect == null) {
			return;
		}
		menuFrameSelect.findViewById(R.id.button_color).setBackgroundResource(
				R.drawable.button_selector_bottom_stylefilter_tag);
		menuFrameSelect.findViewById(R.id.button_picture).setBackgroundResource(
				R.drawable.button_selector_bottom_stylefilter_tag);
		menuFrameSelect.findViewById(R.id.button_custom).setBackgroundResource(
				R.drawable.button_selector_bottom_stylefilter_tag);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				DisplaySupport.dipToPx(mContext, 77),
				DisplaySupport.dipToPx(mContext, 31));
		lp1.setMargins(0, DisplaySupport.dipToPx(mContext, 10), 0, 0);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				DisplaySupport.dipToPx(mContext, 77),
				DisplaySupport.dipToPx(mContext, 31));
		lp2.addRule(RelativeLayout.RIGHT_OF, R.id.button_color);
		lp2.setMargins(0, DisplaySupport.dipToPx(mContext, 10), 0, 0);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				DisplaySupport.dipToPx(mContext, 77),
				DisplaySupport.dipToPx(mContext, 31));
		lp3.addRule(RelativeLayout.RIGHT_OF, R.id.button_picture);
		lp3.setMargins(0, DisplaySupport.dipToPx(mContext, 10), 0, 0);

		menuFrameSelect.findViewById(R.id.button_color).setLayoutParams(lp1);
		menuFrameSelect.findViewById(R.id.button_picture).setLayoutParams(lp2);
		menuFrameSelect.findViewById(R.id.button_custom).setLayoutParams(lp3);

		if (index == 1) {
			menuFrameSelect.findViewById(R.id.button_color).setBackgroundResource(
					R.drawable.jm_dbbtn);

			RelativeLayout.LayoutParams llp1 = new RelativeLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 81),
					DisplaySupport.dipToPx(mContext, 38));
			llp1.setMargins(0, DisplaySupport.dipToPx(mContext, 4), 0, 0);

			menuFrameSelect.findViewById(R.id.button_color).setLayoutParams(llp1);
			((Button) menuFrameSelect.findViewById(R.id.button_color))
					.setGravity(Gravity.CENTER);
		} else if (index == 2) {
			menuFrameSelect.findViewById(R.id.button_picture).setBackgroundResource(
					R.drawable.jm_dbbtn);

			RelativeLayout.LayoutParams llp2 = new RelativeLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 81),
					DisplaySupport.dipToPx(mContext, 38));
			llp2.setMargins(0, DisplaySupport.dipToPx(mContext, 4), 0, 0);
			llp2.addRule(RelativeLayout.RIGHT_OF, R.id.button_color);

			menuFrameSelect.findViewById(R.id.button_picture).setLayoutParams(
					llp2);
			((Button) menuFrameSelect.findViewById(R.id.button_picture))
					.setGravity(Gravity.CENTER);
		} else if (index == 3) {
			menuFrameSelect.findViewById(R.id.button_custom).setBackgroundResource(
					R.drawable.jm_dbbtn);

			RelativeLayout.LayoutParams llp3 = new RelativeLayout.LayoutParams(
					DisplaySupport.dipToPx(mContext, 81),
					DisplaySupport.dipToPx(mContext, 38));
			llp3.setMargins(0, DisplaySupport.dipToPx(mContext, 4), 0, 0);
			llp3.addRule(RelativeLayout.RIGHT_OF, R.id.button_picture);

			menuFrameSelect.findViewById(R.id.button_custom).setLayoutParams(
					llp3);
			((Button) menuFrameSelect.findViewById(R.id.button_custom))
					.setGravity(Gravity.CENTER);
		}

		return;
	}

}
