/*
 * Builds a vertical scrolling collage of photos from PhotoPickManager, stacked in a 360-pixel
 * column, and renders one backgroundBitmap holding the backdrop, a shadowed frame and the photos.
 * The constructor adds empty ImageViews sized to each scaled photo so the column reaches its full
 * height, then sums that height to size the bitmap. setRootLayoutBackground allocates the bitmap,
 * shrinking it on OutOfMemoryError, and applies a frame through randomFrame or setFrame(int). Both
 * go through changeBackground, whose createBackground redraws the bitmap before it becomes
 * rootLayout's background. The chosen frame index is shared with PhotoShakeEditorActivity through
 * lastSelectedStickIndex.
 */
package com.solvalix.photoshake.view.freemake;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.blundell.test.BillingHelper;
import com.solvalix.common.util.ListSize;
import com.solvalix.photoshake.activity.editor.PhotoShakeEditorActivity;
import com.solvalix.photoshake.adapter.frame.BackgroundBrowserAdapterForStick;
import com.solvalix.photoshake.data.PhotoFM;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.solvalix.photoshake.data.StickFrame;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PhotoShakeStickMakeView extends ScrollView {
	private String TAG = "stickview";
	/**
	 * Column width for the layout and starting width of backgroundBitmap; photos take IMG_WIDTH
	 * minus twice the padding, 360 - 52 = 308 by default.
	 */
	private static final Integer IMG_WIDTH = 360;
	/**
	 * Starting value of padding: the side margin, the margin above the first and below the last
	 * photo, and twice the gap between photos.
	 */
	private static final Integer PADDING = 26;
	LinearLayout rootLayout;
	LayoutInflater inflater;
	protected List<PhotoFM> photos = null;
	private Context mContext;
	ListSize size;
	/**
	 * Radius of the outer blur extracted from each frame piece to form its shadow halo.
	 */
	private static final float SHADOWRADIUS = 1.0f;
	/**
	 * One-pixel inset: the backdrop and frame are drawn from (1,1), and the outermost pixel ring
	 * is cleared to transparent afterwards.
	 */
	private static final int BORDER_SPACE = 1;
	RelativeLayout fillLayout;
	/**
	 * Turns on anti-aliasing and bitmap filtering for every draw on a canvas it is set on, used
	 * for the frame and the scaled photos.
	 */
	PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * The composed image: set as rootLayout's background, returned by getEditImage, cropped by
	 * getIconEditImage and recycled by dispose.
	 */
	Bitmap backgroundBitmap;
	Bitmap borderBitmap;
	private PhotoShakeEditorActivity mActivity;

	/**
	 * Working copy of PADDING; each OutOfMemoryError in setRootLayoutBackground multiplies it by
	 * 0.8, so photo positions in createBackground shrink with the bitmap, while the layout margins
	 * set in the constructor keep the starting value.
	 */
	private float padding;

	private float mScale = 0.25f;

	/**
	 * -1 until a frame is applied, so the first randomFrame pick (always 0 or more) never counts
	 * as a repeat.
	 */
	private Integer lastIndex = -1;

	/**
	 * The activity must be non-null: a non-random start reads its lastSelectedStickIndex, and
	 * every frame change writes it back.
	 */
	public PhotoShakeStickMakeView(final Context context, boolean random,
			PhotoShakeEditorActivity activity) {

		super(context);
		mActivity = activity;

		mContext = context;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each photo's getPhoto() must return a bitmap, since its width and height are read below.
		PhotoPickManager manager = PhotoPickManager.getInstance();
		photos = manager.createStickMakePhotos(context);
		fillLayout = new RelativeLayout(context);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		this.addView(fillLayout, flp);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(IMG_WIDTH,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);

		rootLayout = new LinearLayout(context);
		padding = PADDING;
		fillLayout.addView(rootLayout, lp1);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		int width = IMG_WIDTH;
		int heightsum = 0;
		for (int i = 0; i < photos.size(); i++) {
			ImageView imageview = new ImageView(context);

			Bitmap tmp = photos.get(i).getPhoto();

			int twidth = tmp.getWidth();
			int theight = tmp.getHeight();
			//等宽放大
			int newHeight = (int) ((IMG_WIDTH - 2.0f * padding) * 1.0f
					/ twidth * theight);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					(int) (IMG_WIDTH - 2.0f * padding), newHeight);
			heightsum += newHeight;
			int topPadding = 0;
			int bottomPadding = 0;
			// For three photos the margins are 26/13, 0/13 and 0/26 (top/bottom), so the gap
			// between any two photos is 13 and the column ends are 26; a lone photo gets 26 on
			// both sides.
			if (i == 0) {
				topPadding = (int) padding;
				bottomPadding = (int) (photos.size() == 1 ? padding : padding / 2.0f);
			} else if (i == photos.size() - 1) {
				topPadding = 0;
				bottomPadding = (int) padding;
			} else {
				topPadding = 0;
				bottomPadding = (int) ( padding / 2.0f);
			}

			lp.setMargins((int) padding, topPadding, (int) padding,
					bottomPadding);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			rootLayout.addView(imageview, lp);
		}

		//计算边界框的高度
		int height = (int) (padding * 2.0f + (photos.size() - 1) * padding / 2.0f)
				+ heightsum;
		Log.d(TAG, "my height:" + height);
			setRootLayoutBackground(width + BORDER_SPACE + BORDER_SPACE,
					height + BORDER_SPACE + BORDER_SPACE, random, context);

	}

		/**
	 * 创建背景位图并设置边框
	 * 
	 * @param width
	 * @param height
	 * @param random
	 * @param context
	 */
	private void setRootLayoutBackground(int width, int height,
			boolean random, Context context) {
		// The bitmap keeps the aspect of width by height but is scaled to 360 wide: 362x529
		// becomes 360 by (int)(360 * 529 / 362) = 526.
		size = new ListSize(0, 0);
		size.setWidth(IMG_WIDTH);
		size.setHeight((int) (IMG_WIDTH * height * 1.0f / width));
		Log.d(TAG, "size width:" + size.getWidth());
		Log.d(TAG, "size height:" + size.getHeight());
		Log.d(TAG, "size padding:" + padding);
		// 释放背景图片的占用内存
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		System.gc();
		Runtime.getRuntime().gc();
		if (backgroundBitmap == null) {
			boolean bsuccess = false;
			int imgWidth = IMG_WIDTH;
			float scale = 0.8f;
			// Each OutOfMemoryError shrinks size and padding by 0.8 and tries again: 360x526 with
			// padding 26 becomes 288x420 with padding 20.8.
			while (bsuccess == false && imgWidth >= 240) {
				try {

					backgroundBitmap = Bitmap.createBitmap(size.getWidth(),
							size.getHeight(), Config.ARGB_8888);
					bsuccess = true;
				} catch (OutOfMemoryError e) {
					// 计算新的宽度
					Log.d(TAG, "resize");
					size.setWidth((int) (size.getWidth() * scale));
					size.setHeight((int) (size.getHeight() * scale));
					padding = padding * scale;
					Log.d(TAG, "rwidth:" + size.getWidth());
					Log.d(TAG, "rheight:" + size.getHeight());
					Log.d(TAG, "rpadding:" + padding);
					// 释放背景图片的占用内存
					if (backgroundBitmap != null
							&& !backgroundBitmap.isRecycled()) {
						backgroundBitmap.recycle();
						backgroundBitmap = null;
					}
					System.gc();
					Runtime.getRuntime().gc();
					e.printStackTrace();
				}
			}
		}

		// Applying a frame draws into backgroundBitmap, so it has to come after the allocation
		// above.
		if (random) {
			randomFrame();
		} else {
			setFrame(mActivity.lastSelectedStickIndex);
		}
	}
	/**
	 * 更换背景图
	 * 
	 * @param resource
	 *            边框资源所在目录
	 * @param path
	 *            背景图在资源文件中的地址
	 */
	public void changeBackground(String resource, String path) {
		Bitmap bgcell = null;
		Bitmap scaleBgCell = null;
		AssetManager asm = mContext.getAssets();
		InputStream is = null;
		try {

			is = asm.open(path);
			bgcell = BitmapFactory.decodeStream(is);
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postScale(0.5f, 0.5f);
			scaleBgCell = Bitmap.createBitmap(bgcell, 0, 0, bgcell.getWidth(),
					bgcell.getHeight(), scaleMatrix, true);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The full-size tile is freed once the half-size copy exists, and the copy is freed after
		// createBackground has drawn it into backgroundBitmap.
		releaseBitmap(bgcell);
		createBackground(scaleBgCell, Color.WHITE, borderBitmap, backgroundBitmap,
				resource);
		releaseBitmap(scaleBgCell);
		rootLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
	}

	/**
	 * Draws in this order: white fill, tiled or solid backdrop inside the inset, frame pieces with
	 * their shadows, a cleared one-pixel outer ring, then the photos on top. It draws into the
	 * backgroundBitmap argument, which callers pass as the field; if that is null, a new local
	 * bitmap is drawn into instead.
	 */
	private void createBackground(Bitmap bgcell, int color,
			Bitmap borderBitmap, Bitmap backgroundBitmap, String resource) {

		if (backgroundBitmap == null) {
			backgroundBitmap = Bitmap.createBitmap(size.getWidth(),
					size.getHeight(), Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(backgroundBitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(color);
		Matrix matrix = new Matrix();
		matrix.postScale(mScale, mScale);

		Rect rect = new Rect(BORDER_SPACE, BORDER_SPACE,
				backgroundBitmap.getWidth() - BORDER_SPACE,
				backgroundBitmap.getHeight() - BORDER_SPACE);

		canvas.save();

		canvas.setDrawFilter(pfd);

		paint.setAntiAlias(true);

		paint.setFilterBitmap(true);

		paint.setDither(true);

		Paint borderPaint = new Paint();

		borderPaint.setAntiAlias(true);

		borderPaint.setFilterBitmap(true);

		borderPaint.setDither(true);

		BlurMaskFilter blurFilter = new BlurMaskFilter(SHADOWRADIUS,
				Blur.OUTER);

		Paint shadowPaint = new Paint();

		shadowPaint.setMaskFilter(blurFilter);

		if (bgcell != null) {
			// Tiles are placed from (1,1) at whole tile steps: a 360-wide bitmap and a 100-wide
			// tile give count = ceil(458 / 100) = 5, at x = 1, 101, 201, 301 and 401.
			int count = (int) Math.ceil((float) (backgroundBitmap.getWidth()
					+ bgcell.getWidth() - BORDER_SPACE - BORDER_SPACE)
					/ bgcell.getWidth());
			int counth = (int) Math
					.ceil((float) (backgroundBitmap.getHeight()
							+ bgcell.getHeight() - BORDER_SPACE - BORDER_SPACE)
							/ bgcell.getHeight());
			for (int idx = 0; idx < count; idx++) {
				for (int idy = 0; idy < counth; idy++) {
					canvas.drawBitmap(bgcell, bgcell.getWidth() * idx
							+ BORDER_SPACE, bgcell.getHeight() * idy
							+ BORDER_SPACE, paint);
				}

			}
		} else {
			// No tile: fills the area inside the one-pixel inset with the given color.
			canvas.drawRect(rect, paint);
		}

		float borderWidth = backgroundBitmap.getWidth()- BORDER_SPACE - BORDER_SPACE;

		float borderHeight = backgroundBitmap.getHeight() - BORDER_SPACE - BORDER_SPACE ;

		// With DST_ATOP over the opaque backdrop, a frame piece keeps the backdrop's color but
		// takes its own alpha, so the piece's transparent parts cut the backdrop away instead of
		// painting over it.
		paint.setXfermode(new PorterDuffXfermode(Mode.DST_ATOP));

		// Only the top-left corner, top edge and left edge are read from the resource folder; the
		// other corners and edges are made by rotating these.
		Bitmap cornerBitmapOrigin = getBitmapFromAsset(resource + "lt.png");

		Bitmap topBitmapOrigin = getBitmapFromAsset(resource + "t.png");

		Bitmap leftBitmapOrigin = getBitmapFromAsset(resource + "l.png");
		// 缩放图片

		Matrix scaleMatrix = new Matrix();
		// All three pieces are scaled to 80% before use.
		scaleMatrix.postScale(1.0f * 0.8f, 1.0f * 0.8f);
		Bitmap cornerBitmap = Bitmap.createBitmap(cornerBitmapOrigin, 0, 0,

		cornerBitmapOrigin.getWidth(), cornerBitmapOrigin.getHeight(),

		scaleMatrix, true);

		releaseBitmap(cornerBitmapOrigin);

		Bitmap topBitmap = Bitmap.createBitmap(topBitmapOrigin, 0, 0,
				topBitmapOrigin.getWidth(), topBitmapOrigin.getHeight(),
				scaleMatrix, true);

		releaseBitmap(topBitmapOrigin);

		Bitmap leftBitmap = Bitmap.createBitmap(leftBitmapOrigin, 0, 0,
				leftBitmapOrigin.getWidth(), leftBitmapOrigin.getHeight(),
				scaleMatrix, true);

		releaseBitmap(leftBitmapOrigin);

		// 由左上角图像旋转生成其余三个角及右、下边框
		Matrix cMatrix1 = new Matrix();
		// cMatrix1 accumulates its turns, so the three copies are the corner rotated 90, 180 and
		// 270 degrees clockwise, and they are drawn at the top-right, bottom-right and
		// bottom-left.
		cMatrix1.postRotate(90, cornerBitmap.getWidth() / 2.0f,
				cornerBitmap.getHeight() / 2.0f);
		Bitmap cornerBitmap2 = Bitmap.createBitmap(cornerBitmap, 0, 0,

		cornerBitmap.getWidth(), cornerBitmap.getHeight(), cMatrix1, true);
		cMatrix1.postRotate(90, cornerBitmap.getWidth() / 2.0f,
				cornerBitmap.getHeight() / 2.0f);
		Bitmap cornerBitmap3 = Bitmap.createBitmap(cornerBitmap, 0, 0,

		cornerBitmap.getWidth(), cornerBitmap.getHeight(), cMatrix1, true);
		cMatrix1.postRotate(90, cornerBitmap.getWidth() / 2.0f,
				cornerBitmap.getHeight() / 2.0f);
		Bitmap cornerBitmap4 = Bitmap.createBitmap(cornerBitmap, 0, 0,
				cornerBitmap.getWidth(), cornerBitmap.getHeight(), cMatrix1,
				true);

		// The right edge is the left edge turned 180 degrees; the bottom edge is the top edge
		// turned 180 degrees with the same rMatrix.
		Matrix rMatrix = new Matrix();
		rMatrix.postRotate(180, leftBitmap.getWidth() / 2.0f,
				leftBitmap.getHeight() / 2.0f);

		Bitmap rightBitmap = Bitmap.createBitmap(leftBitmap, 0, 0,

		leftBitmap.getWidth(), leftBitmap.getHeight(), rMatrix, true);

		Matrix bMatrix = new Matrix();

		bMatrix.postRotate(180, topBitmap.getWidth() / 2.0f,
				topBitmap.getHeight() / 2.0f);

		Bitmap bottomBitmap = Bitmap.createBitmap(topBitmap, 0, 0,

		topBitmap.getWidth(), topBitmap.getHeight(), rMatrix, true);
		// 绘制阴影
		int[] offsetXY = new int[2];
		// offsetXY receives where the blurred alpha sits relative to the piece, negative for an
		// outward blur, so the source rect used when drawing trims that margin and maps the part
		// matching the piece's own bounds onto the piece.
		Bitmap cornershadowBitmap = cornerBitmap.extractAlpha(shadowPaint,
				offsetXY).copy(Config.ARGB_8888, true);

		// 把边界框的0，0坐标转移到位图点
		canvas.save();
		// Everything up to the matching restore after the left edge uses (1,1) as its origin,
		// inside the inset.
		canvas.translate(BORDER_SPACE, BORDER_SPACE);

		canvas.save();

		canvas.drawBitmap(cornerBitmap, new Matrix(), paint);
		canvas.drawBitmap(cornershadowBitmap,
				new Rect(-offsetXY[0], -offsetXY[1],
						cornershadowBitmap.getWidth() + offsetXY[0],
						cornershadowBitmap.getHeight() + offsetXY[1]),
				new RectF(0.0f, 0.0f, 0.0f + cornerBitmap.getWidth(), 0.0f
						+ cornerBitmap.getHeight()), borderPaint);
		canvas.restore();

		// 立即回收内存
		releaseBitmap(cornershadowBitmap);

		// 计算顶部需要绘制的数量
		int topuWidth = topBitmap.getWidth();
		// Pieces are stretched so a whole number fills the span between the corners: a 300-pixel
		// span with 64-pixel pieces gives ceil(4.69) = 5 pieces, each drawn 60 wide.
		float topTotalWidth = borderWidth - cornerBitmap2.getWidth() * 2;
		int topNum = (int) Math.ceil((float) topTotalWidth / topuWidth);
		float topDrawWidth = topTotalWidth / topNum;
		Bitmap topShadowBitmap = topBitmap.extractAlpha(shadowPaint, offsetXY)
				.copy(Config.ARGB_8888, true);
		for (int i = 0; i < topNum; i++) {

			canvas.save();
			canvas.translate(cornerBitmap2.getWidth() + i * topDrawWidth, 0f);

			canvas.drawBitmap(topBitmap, null, new RectF(0.0f, 0.0f,
					topDrawWidth, topBitmap.getHeight()), paint);
			canvas.drawBitmap(topShadowBitmap, new Rect(-offsetXY[0],
					-offsetXY[1], topShadowBitmap.getWidth() + offsetXY[0],
					topShadowBitmap.getHeight() + offsetXY[1]), new RectF(0.0f,
					0.0f, topDrawWidth, topBitmap.getHeight()), borderPaint);

			canvas.restore();
		}
		// 立即回收内存
		releaseBitmap(topShadowBitmap);
		Bitmap cornershadowBitmap2 = cornerBitmap2.extractAlpha(shadowPaint,
				offsetXY).copy(Config.ARGB_8888, true);
		canvas.save();
		canvas.translate(borderWidth - cornerBitmap2.getWidth(),
				0);
		canvas.drawBitmap(cornerBitmap2, new Matrix(), paint);
		canvas.drawBitmap(cornershadowBitmap2,
				new Rect(-offsetXY[0], -offsetXY[1],
						cornershadowBitmap2.getWidth() + offsetXY[0],
						cornershadowBitmap2.getHeight() + offsetXY[1]),
				new RectF(0.0f, 0.0f, cornerBitmap2.getWidth(), cornerBitmap2
						.getHeight()), borderPaint);

		canvas.restore();
		// 立即回收内存
		releaseBitmap(cornershadowBitmap2);
		int rightuHeight = rightBitmap.getHeight();
		// The side edges are sized the same way over the height, starting below the top-left
		// corner.
		float rightTotalHeight = borderHeight - cornerBitmap2.getWidth() * 2;

		int rightNum = (int) Math.ceil((float) rightTotalHeight / rightuHeight);

		float rightDrawHeight = (float) (rightTotalHeight / rightNum);
		Bitmap rightShadowBitmap = rightBitmap.extractAlpha(shadowPaint,
				offsetXY).copy(Config.ARGB_8888, true);
		for (int i = 0; i < rightNum; i++) {

			canvas.save();
			canvas.translate(borderWidth - rightBitmap.getWidth(),
					cornerBitmap.getHeight() + i * rightDrawHeight);

			canvas.drawBitmap(rightBitmap, null, new RectF(0.0f, 0.0f,
					rightBitmap.getWidth(), rightDrawHeight), paint);

			canvas.drawBitmap(rightShadowBitmap, new Rect(-offsetXY[0],
					-offsetXY[1], rightShadowBitmap.getWidth() + offsetXY[0],
					rightShadowBitmap.getHeight() + offsetXY[1]), new RectF(
					0.0f, 0.0f, rightBitmap.getWidth(), rightDrawHeight),
					borderPaint);

			canvas.restore();
		}
		// 立即回收内存
		releaseBitmap(rightShadowBitmap);

		Bitmap cornershadowBitmap3 = cornerBitmap3.extractAlpha(shadowPaint,
				offsetXY).copy(Config.ARGB_8888, true);
		canvas.save();
		canvas.translate(borderWidth - cornerBitmap3.getWidth(),
				borderHeight - cornerBitmap3.getHeight());
		canvas.drawBitmap(cornerBitmap3, new Matrix(), paint);
		canvas.drawBitmap(cornershadowBitmap3,
				new Rect(-offsetXY[0], -offsetXY[1],
						cornershadowBitmap3.getWidth() + offsetXY[0],
						cornershadowBitmap3.getHeight() + offsetXY[1]),
				new RectF(0.0f, 0.0f, cornerBitmap3.getWidth(), cornerBitmap3
						.getHeight()), borderPaint);
		canvas.restore();
		// 立即回收内存
		releaseBitmap(cornershadowBitmap3);
		Bitmap bottomShadowBitmap = bottomBitmap.extractAlpha(shadowPaint,
				offsetXY).copy(Config.ARGB_8888, true);
		// The bottom edge reuses topNum and topDrawWidth, so its pieces line up with the top ones.
		for (int i = 0; i < topNum; i++) {

			canvas.save();
			canvas.translate(cornerBitmap3.getWidth() + i * topDrawWidth,
					borderHeight - bottomBitmap.getHeight());

			canvas.drawBitmap(bottomBitmap, null, new RectF(0.0f, 0.0f,
					topDrawWidth, bottomBitmap.getHeight()), paint);

			canvas.drawBitmap(bottomShadowBitmap, new Rect(-offsetXY[0],
					-offsetXY[1], bottomShadowBitmap.getWidth() + offsetXY[0],
					bottomShadowBitmap.getHeight() + offsetXY[1]), new RectF(
					0.0f, 0.0f, topDrawWidth, bottomBitmap.getHeight()),
					borderPaint);
			canvas.restore();
		}
		// 立即回收内存
		releaseBitmap(bottomShadowBitmap);

		Bitmap cornershadowBitmap4 = cornerBitmap4.extractAlpha(shadowPaint,
				offsetXY).copy(Config.ARGB_8888, true);
		canvas.save();
		canvas.translate(0, borderHeight - cornerBitmap.getHeight());
		canvas.drawBitmap(cornerBitmap4, new Matrix(), paint);
		canvas.drawBitmap(cornershadowBitmap4,
				new Rect(-offsetXY[0], -offsetXY[1],
						cornershadowBitmap4.getWidth() + offsetXY[0],
						cornershadowBitmap4.getHeight() + offsetXY[1]),
				new RectF(0.0f, 0.0f, cornerBitmap4.getWidth(), cornerBitmap4
						.getHeight()), borderPaint);

		canvas.restore();

		// 立即回收内存
		releaseBitmap(cornershadowBitmap4);
		Bitmap leftShadowBitmap = leftBitmap.extractAlpha(shadowPaint, offsetXY).copy(Config.ARGB_8888, true);
		// The left edge reuses rightNum and rightDrawHeight to mirror the right edge.
		for (int i = 0; i < rightNum; i++) {
			canvas.save();

			canvas.translate(0, cornerBitmap.getHeight() + i * rightDrawHeight);

			canvas.drawBitmap(leftBitmap, null, new RectF(0.0f, 0.0f,
					leftBitmap.getWidth(), rightDrawHeight), paint);

			canvas.drawBitmap(leftShadowBitmap, new Rect(-offsetXY[0],
					-offsetXY[1], rightShadowBitmap.getWidth() + offsetXY[0],
					rightShadowBitmap.getHeight() + offsetXY[1]), new RectF(
					0.0f, 0.0f, leftBitmap.getWidth(), rightDrawHeight),
					borderPaint);
			canvas.restore();
		}

		// Back to untranslated coordinates, so the edge clearing and the photos below are placed
		// against the whole bitmap.
		canvas.restore();

		// 清除最外圈一像素的边
		canvas.save();
		// A transparent color through the DST_ATOP paint sets alpha to zero, so the four one-pixel
		// strips become fully transparent.
		paint.setColor(Color.TRANSPARENT);
		canvas.drawRect(new Rect(0,0,backgroundBitmap.getWidth(),1), 
				paint);
		canvas.drawRect(new Rect(0,0,1,backgroundBitmap.getHeight()), 
				paint);
		canvas.drawRect(new Rect(backgroundBitmap.getWidth() - 1, 0,
				backgroundBitmap.getWidth(), backgroundBitmap.getHeight()), paint);
		canvas.drawRect(
				new Rect(0, backgroundBitmap.getHeight() - 1,
						backgroundBitmap.getWidth(), backgroundBitmap.getHeight()),
				paint);
		canvas.restore();

		releaseBitmap(leftShadowBitmap);
		releaseBitmap(topBitmap);
		releaseBitmap(bottomBitmap);
		releaseBitmap(leftBitmap);
		releaseBitmap(rightBitmap);
		// 立即回收内存
		releaseBitmap(cornerBitmap);
		releaseBitmap(cornerBitmap2);
		releaseBitmap(cornerBitmap3);
		releaseBitmap(cornerBitmap4);

		// Photo placement follows the constructor's margins with the current padding: in a
		// 360-wide bitmap borderWidth is 358, so photos are 306 wide; a 1000x750 photo gets scale
		// 0.306 and height 229, and the next one starts at 26 + 229 + 13 = 268.
		float currentHeight = padding;
		
		for (int i = 0; i < photos.size(); i++) {
			Bitmap tmp = photos.get(i).getPhoto();
			// 缩放图片
			float picScale = (borderWidth - 2.0f * padding)
					* 1.0f / tmp.getWidth();
			Matrix tmatrix = new Matrix();
			int drawHeight = (int) ((borderWidth - 2.0f * padding) * 1.0f
					/ tmp.getWidth() * tmp.getHeight());
			tmatrix.postScale(picScale, picScale);

			canvas.save();

			canvas.translate(padding, currentHeight);
			canvas.setDrawFilter(pfd);
			// A null paint draws with normal source-over blending, so photos cover the backdrop
			// rather than cutting it as the frame pieces do.
			canvas.drawBitmap(tmp, tmatrix, null);
			canvas.restore();
			currentHeight += drawHeight + (padding / 2.0f);
			
		}
		System.gc();

	}

	/**
	 * 更改背景色
	 * 
	 * @param resource
	 *            边框资源所在目录
	 * @param color
	 *            背景颜色
	 */
	public void changeBackground(String resource, Integer color) {
		Bitmap bgcell = null;
		createBackground(bgcell, color, borderBitmap, backgroundBitmap,
				resource);
		rootLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

	}

	public void releasePhotos() {
	}

	public void resetPhotos() {

	}

	/**
	 * decode the frame image at the given path
	 * 
	 * @param assetPath
	 *            the asset path or file path
	 * @throws IOException
	 */
	public void setFrame(String assetPath) throws IOException {
		AssetManager assetManager = getContext().getAssets();
		InputStream is = null;
		try {
			if (assetPath.contains("/.FotoShakeRes")) {// if assetPath is not
														// from
														// assets
				is = new FileInputStream(assetPath);

			} else {
				is = assetManager.open(assetPath);
			}
			BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			throw e;
		}
	}

	public void clearContainer() {
	}

	/**
	 * DST_ATOP with opaque white leaves opaque pixels as they are and turns transparent ones, such
	 * as the cleared edge ring, white. This changes the view's own bitmap, which is returned
	 * itself rather than a copy, so dispose() recycles what the caller holds.
	 */
	public Bitmap getEditImage() {
		Bitmap bitmap = null;
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			Canvas canvas = new Canvas(backgroundBitmap);
			 canvas.save();
			 Paint paint = new Paint();
			 paint.setXfermode(new PorterDuffXfermode(Mode.DST_ATOP));
			 paint.setColor(Color.WHITE);
			
			 canvas.drawRect(new Rect(0, 0, backgroundBitmap.getWidth(),
			 backgroundBitmap.getHeight()), paint);
			 canvas.restore();

			bitmap = backgroundBitmap;

		}
		return bitmap;

	}

	/**
	 * After this onDraw skips the view's own drawing, since the bitmap is null.
	 */
	public void dispose() {
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}

	/**
	 * An IOException from open is logged and not rethrown, leaving istr null for the decode.
	 */
	private Bitmap getBitmapFromAsset(String strName) {
		AssetManager assetManager = mContext.getAssets();
		InputStream istr = null;
		try {
			istr = assetManager.open(strName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		try {
			if (istr != null) {
				istr.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Picks a random frame different from the last one: 12 frames and Math.random() = 0.537 give
	 * 537 % 12 = 9, and if lastIndex is 9 the pick moves to 10.
	 */
	public void randomFrame() {
		int size = BackgroundBrowserAdapterForStick.dataList.length;

		int cur = (int) ((Math.random() * 1000)) % size;

		if (cur == lastIndex) {
			cur = (cur + 1) % size;
		}
		// 未购买时跳过需要内购的边框
		if (!BillingHelper.didPurchased(mContext,
				"solvalix.ipf.photoshake.edit")) {

			StickFrame tdata = BackgroundBrowserAdapterForStick.dataList[cur];
			while (tdata.isbIap()) {
				cur = (cur + 1) % size;
				tdata = BackgroundBrowserAdapterForStick.dataList[cur];

			}

		}

		StickFrame data = BackgroundBrowserAdapterForStick.dataList[cur];
		String imagebg = data.getImgId();
		Integer color;
		String borderid;
		color = data.getColor();

		borderid = data.getBorderId();
		// A blank image id means a solid color; otherwise the asset under background/pro/ is
		// tiled. Both use the border pieces in the frame's own folder.
		if (imagebg == null || imagebg.trim().equals("")) {

			changeBackground("background/border/" + borderid + "/", color);

		} else {
			changeBackground("background/border/" + borderid + "/",
					"background/pro/" + imagebg + ".jpg");
		}
		// Stored in the activity too, so a later view built with random false reapplies this frame
		// via setFrame(int).
		lastIndex = cur;
		mActivity.lastSelectedStickIndex = lastIndex;
	}

	/**
	 * Same as randomFrame without the choice; index must be within dataList.
	 */
	public void setFrame(int index) {

		StickFrame data = BackgroundBrowserAdapterForStick.dataList[index];
		String imagebg = data.getImgId();
		Integer color;
		String borderid;
		color = data.getColor();

		borderid = data.getBorderId();
		if (imagebg == null || imagebg.trim().equals("")) {

			changeBackground("background/border/" + borderid + "/", color);

		} else {
			changeBackground("background/border/" + borderid + "/",
					"background/pro/" + imagebg + ".jpg");
		}
		lastIndex = index;
		mActivity.lastSelectedStickIndex = lastIndex;
	}

	public Bitmap getIconEditImage() {
		Bitmap resBitmap = null;
		// size holds the dimensions backgroundBitmap was created with, including any shrinking
		// after OutOfMemoryError, so the crop stays inside the bitmap.
		if (backgroundBitmap != null) {
			// Crops a centered square whose side is the shorter edge. For 360x676 the crop starts
			// at y = (676 - 360) / 2 = 158.
			int side = Math.min(size.getWidth(), size.getHeight());
			resBitmap = Bitmap.createBitmap(backgroundBitmap, (size.getWidth() - side) / 2,
					(size.getHeight() - side) / 2, side,
					side, new Matrix(), true);
		}

		return resBitmap;
	}

	/**
	 * Skips null or already recycled bitmaps, so one bitmap can be passed more than once.
	 */
	public void releaseBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * The view's own drawing is skipped whenever backgroundBitmap is null or recycled, as after
	 * dispose().
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(backgroundBitmap != null && !backgroundBitmap.isRecycled()){
			super.onDraw(canvas);
		}
		
	}

}
