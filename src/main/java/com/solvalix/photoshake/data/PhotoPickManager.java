/*
 * Keeps one shared list of photos the user has picked, with their decoded bitmaps, and lays them
 * out as editable PhotoFM items for two kinds of collage: free layouts of rotated rectangles and
 * template layouts of polygon cells. Layout data comes from PhotoPositionLoader, looked up by how
 * many photos are picked, and the i-th picked photo goes into the i-th cell. Photos must be added
 * before a create method builds a list; the random and set methods then re-lay an existing list
 * under another layout of the same count. Bitmaps are shared between PickedPhoto and every PhotoFM
 * built from it, and clear() recycles them.
 */
package com.solvalix.photoshake.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.struct.TPSize;
import com.raldefen.android.fotolrcs.data.FreePositionDO;
import com.raldefen.android.fotolrcs.data.ModelPositionDO;
import com.raldefen.android.fotolrcs.data.ModelPositionDO.ModelPosCell;
import com.raldefen.android.fotolrcs.data.ModelPositionDO.ModelPosCell.ModelPosCellPath;
import com.raldefen.android.fotolrcs.data.PhotoPositionLoader;
import com.raldefen.android.common.support.DisplaySupport;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class PhotoPickManager {

	private static PhotoPickManager instance = null;
	private static Object lock = new Object();
	
	/**
	 * Lazy singleton: the unlocked check serves the common case, and the second check inside the
	 * lock stops two threads that both saw null from each creating an instance.
	 */
	public static final PhotoPickManager getInstance() {
		if(instance!=null) {
			return instance;
		}
		
		synchronized (lock) {
			if(instance!=null) {
				return instance;
			}
			
			instance = new PhotoPickManager();
		}
		
		return instance;
	}
	
	/**
	 * Asks the system ActivityManager for a fresh MemoryInfo and returns its availMem, the memory
	 * still available to the system in bytes.
	 */
	public long getAvailMemory(Activity activity) {// 获取android当前可用内存大小

		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}
	
	/**
	 * Caps the number of photos by available memory: 10 at 50,000,000 bytes or more, 8 from
	 * 40,000,000 up to that, 6 below. For example, 45,000,000 passes the first test but not the
	 * second, giving 8.
	 */
	public int MAX_PICK_PHOTO_SIZE(Activity activity) {
		int size = 10;
		
		long  mem = getAvailMemory(activity);
		
		if(mem<50000000) {
			size = 8;
		}
		if(mem<40000000) {
			size = 6;
		}
		
		return size;
	}
	
	/**
	 * 已经添加了的照片列表
	 */
	private List<PickedPhoto> pickedPhotos = new ArrayList<PhotoPickManager.PickedPhoto>();
	
	
	/**
	 * Returns the live list, so changes the caller makes to it change this manager's state
	 * directly.
	 */
	public List<PickedPhoto> getPickedPhotos() {
		return pickedPhotos;
	}

	/**
	 * Swaps the list reference only; bitmaps held by the old list are not recycled here.
	 */
	public void setPickedPhotos(List<PickedPhoto> pickedPhotos) {
		this.pickedPhotos = pickedPhotos;
	}

	/**
	 * The photo is appended before loadImage so the new list size (1 for the first photo) can
	 * serve as its index for choosing the decode size; the bitmap arrives later on a worker
	 * thread.
	 */
	public void addPickedPhoto(String path, Activity activity) {
		PickedPhoto photo = new PickedPhoto();
		photo.setPath(path);
		pickedPhotos.add(photo);
		photo.loadImage(activity, pickedPhotos.size());
		
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Removes only the first entry whose path matches and recycles its bitmap; later entries with
	 * the same path stay.
	 */
	public void removePickedPhoto(String path) {
		for(int i=0; i<pickedPhotos.size(); i++) {
			PickedPhoto photo = pickedPhotos.get(i);
			if(photo.getPath().equals(path)) {
				if(photo.getBmp()!=null) {
					photo.getBmp().recycle();
				}
				photo.setBmp(null);
				pickedPhotos.remove(i);
				break;
			}
		}
		
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	public int size() {
		return pickedPhotos.size();
	}
	
	/**
	 * Empties the free and template lists along with the picked photos, since their PhotoFM items
	 * point to the bitmaps recycled here; the isRecycled check skips bitmaps already released.
	 */
	public void clear() {
		freePhotos.clear();
		modelPhotos.clear();
		
		for(PickedPhoto v : pickedPhotos) {
			if(v.getBmp()!=null) {
				if(v.getBmp().isRecycled()==false) {
					v.getBmp().recycle();
				}
			}
			v.setBmp(null);
		}
		pickedPhotos.clear();
		

		
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	
	///////上一页面的自由拼图，处理删除图片以后再new的问题///////////////////
	public void freePhotosClear() {
		freePhotos.clear();
	}
	
	
	
	// 自由拼图-------------------------------------------------------------------
	// 装载模版

	List<PhotoFM> freePhotos = new ArrayList<PhotoFM>();
	/**
	 * Last built template list, cached here (the free list is cached in freePhotos above); the
	 * three-argument createModelMakePhotos hands this same list back while its size matches the
	 * picked count.
	 */
	List<PhotoFM> modelPhotos = new ArrayList<PhotoFM>();
	/** The layout the last two-argument createModelMakePhotos chose. */
	public int modelPosIndex = 0;

	/**
	 * Builds one PhotoFM per picked photo from a free layout picked at random for the current
	 * count, giving each the cell's frame and angle, then stores the result as the new free cache.
	 */
	public List<PhotoFM> createFreeMakePhotos(View inView, Context ctx) {
		List<PhotoFM> photos = new ArrayList<PhotoFM>();
		BaseImageService imageService = new BaseImageService(ctx);

		int count = pickedPhotos.size();
		// Layouts are grouped by photo count, so a layout for three photos has three cells, one
		// per picked photo in list order.
		List<FreePositionDO> posList = PhotoPositionLoader.getInstance().getFreePosData(ctx).get(count);
		// Math.random()*1000 lies in [0, 1000), and the remainder by the list size truncates to a
		// valid index. For example, 0.4567 gives 456.7, and 456.7 % 3 = 0.7 becomes index 0.
		FreePositionDO fp = posList.get((int) (Math.random() * 1000.0 % posList.size()));
		// Decode bound of 240 by 360 dip, used only when the background load has not yet stored a
		// bitmap.
		TPSize size = new TPSize(DisplaySupport.dipToPx(ctx, 240), DisplaySupport.dipToPx(ctx, 360));

		
		int i = 0;
		for (PickedPhoto v : pickedPhotos) {
			try {
				PhotoFM fmPhoto = new PhotoFM();
				fmPhoto.setParentView(inView);
				RectF rect = fp.getCells().get(i).getFrame();
				
				Bitmap bmp = v.getBmp(); 
				// Decodes on this thread when no bitmap is stored yet, and keeps the result on the
				// PickedPhoto so later builds reuse it.
				if(bmp==null) {
					bmp = imageService.decodeImageFile(v.getPath(), size);
					v.setBmp(bmp);
				}
				
				fmPhoto.setPhoto(bmp);
				fmPhoto.setFilePath(v.getPath());
				fmPhoto.setAngle((float) fp.getCells().get(i).getAngle());
				
				// A copy, so the PhotoFM never shares the RectF held in the loaded layout cell.
				RectF newrect = new RectF(rect.left,rect.top,rect.right,rect.bottom);
				fmPhoto.setRect(newrect, true);
				
				photos.add(fmPhoto);
				
				i++;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		freePhotos.clear();
		freePhotos.addAll(photos);
		
		Log.i("Solvalix_PhotoShake", "创建新自由拼图列表");
		return photos;
	}

	/**
	 * @return 返回模版对应的索引值
	 */
	public int randomFreePosition(List<PhotoFM> photos, Context ctx) {
		// Applies a new random free layout for the current count to photos already built, and
		// returns its index so setFreePosition can restore the same layout later. Photos are
		// matched to cells by position in the list.
		int count = pickedPhotos.size();
		List<FreePositionDO> posList = PhotoPositionLoader.getInstance().getFreePosData(ctx).get(count);

		int posIndex = (int) (Math.random() * 1000.0 % posList.size());
		FreePositionDO fp = posList.get(posIndex);

		int i = 0;
		for (PhotoFM fmPhoto : photos) {
			RectF rect = (fp.getCells().get(i).getFrame());
			fmPhoto.setAngle((float) fp.getCells().get(i).getAngle());
			
			RectF newrect = new RectF(rect.left,rect.top,rect.right,rect.bottom);
			fmPhoto.setRect(newrect, true);

			i++;
		}

		return posIndex;
	}

	/**
	 * Same as randomFreePosition but with the layout index given, for example one returned earlier
	 * by it.
	 */
	public void setFreePosition(List<PhotoFM> photos, Context ctx, int pos) {
		int count = pickedPhotos.size();
		List<FreePositionDO> posList = PhotoPositionLoader.getInstance().getFreePosData(ctx).get(count);

		FreePositionDO fp = posList.get(pos);

		int i = 0;
		for (PhotoFM fmPhoto : photos) {
			RectF rect = (fp.getCells().get(i).getFrame());
			fmPhoto.setAngle((float) fp.getCells().get(i).getAngle());
			
			RectF newrect = new RectF(rect.left,rect.top,rect.right,rect.bottom);
			fmPhoto.setRect(newrect, true);

			i++;
		}
	}

	/**
	 * Drops both caches without recycling bitmaps, which stay owned by the picked photos.
	 */
	public void clearPhotos() {
		freePhotos.clear();
		modelPhotos.clear();
	}

	/**
	 * Builds template items from a random layout for the current count and records its index in
	 * modelPosIndex. Each cell's polygon becomes a closed Path and control points scaled by
	 * scaledX and scaledY, plus display points in pixels. No frame rect is set here.
	 */
	public List<PhotoFM> createModelMakePhotos(View inView, Context ctx) {
		List<PhotoFM> photos = new ArrayList<PhotoFM>();
		BaseImageService imageService = new BaseImageService(ctx);
		

		int count = pickedPhotos.size();
		List<ModelPositionDO> posList = PhotoPositionLoader.getInstance().getModelPosData(ctx).get(count);
		// When there is no template list for this count, returns null and leaves both
		// modelPosIndex and modelPhotos unchanged.
		if(posList==null) {
			return null;
		}
		modelPosIndex = (int) (Math.random() * 1000.0 % posList.size());
		ModelPositionDO mp = posList.get(modelPosIndex);
		

		DisplayMetrics dm = new DisplayMetrics();
		// Requires ctx to be an Activity; any other Context fails at this cast.
		Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);

		
		// 图片多的时候缩小个图片
		float k = 1.0f;
		// More than six photos halves the decode size: with seven, k is 0.5.
		if (pickedPhotos.size() > 6) {
			k = 0.5f;
		}

		TPSize size = null;

		// Without a view the bound is 240 by 360 scaled by scaledDensity and k; for example, a
		// density of 3 with eight photos gives (int)(240*3*0.5) = 360 by 540. With a view, its
		// current width and height times k are used.
		if (inView == null) {
			size = new TPSize((int) (240 * dm.scaledDensity * k), (int) (360 * dm.scaledDensity * k));
		} else {
			size = new TPSize((int) (inView.getWidth() * k), (int) (inView.getHeight() * k));
		}

		int i = 0;
		for (PickedPhoto v : pickedPhotos) {
			try {
				PhotoFM fmPhoto = new PhotoFM();
				fmPhoto.setParentView(inView);
				
				Bitmap bmp = v.getBmp(); 
				if(bmp==null) {
					bmp = imageService.decodeImageFile(v.getPath(), size);
					v.setBmp(bmp);
				}
				
				fmPhoto.setPhoto(bmp);
				fmPhoto.setFilePath(v.getPath());
				fmPhoto.setAngle(0.0f);
				ModelPosCell mpc = mp.getCells().get(i);

				Path path = new Path();
				boolean moveFirst = false;

				List<PointF> points = new ArrayList<PointF>(); // 用于显示点
				PointF lastTPoint = null, curPoint = null;
				PointF firPoint = null;
				// A cell may hold several point runs; they are joined into one outline, with the
				// first point starting the path and every later point adding a straight segment.
				for (ModelPosCellPath mpcp : mpc.getPaths()) {
					for (PointF point : mpcp.getPoints()) {
						if (!moveFirst) {
							path.moveTo(point.x * scaledX, point.y * scaledY);
							moveFirst = true;
							firPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx,
									point.y));
							points.add(firPoint);
						} else {
							path.lineTo(point.x * scaledX, point.y * scaledY);
						}
						curPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx, point.y));
						// Display points skip the first point's duplicate check but later omit any
						// point equal to the one before it or to the first point, so a closing
						// point that repeats the start is not shown twice.
						if (lastTPoint != null) {
							if ((lastTPoint.x != curPoint.x || lastTPoint.y != curPoint.y)) {
								if ((firPoint.x != curPoint.x || firPoint.y != curPoint.y)) {
									points.add(curPoint);
								}
							}
						}
						lastTPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx,
								point.y));

						// 控制点按 scaledX/scaledY 放大，跳过与上一个重复的点
						if (fmPhoto.getControlPoints().size() > 0) {
							PointF lastPoint = fmPhoto.getControlPoints().get(
									fmPhoto.getControlPoints().size() - 1);
							if (!lastPoint.equals(point.x * scaledX, point.y * scaledY)) {
								fmPhoto.addControlPoints(new PointF(point.x * scaledX, point.y * scaledY));
							}
						} else {
							fmPhoto.addControlPoints(new PointF(point.x * scaledX, point.y * scaledY));
						}
					}
				}
				// Closing adds the segment back to the first point, so the outline does not need
				// to repeat it.
				path.close();
				fmPhoto.setPath(path);
				fmPhoto.setPoints(points);
				photos.add(fmPhoto);

				i++;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		modelPhotos.clear();
		modelPhotos.addAll(photos);
		
		Log.i("Solvalix_PhotoShake", "创建新模版拼图列表");
		// Returns the cache itself rather than the local list, so callers and later calls share
		// the same list object.
		return modelPhotos;
	}

	/**
	 * Rebuilds template items from the layout at index only when the cached list has a different
	 * size from pickedPhotos; otherwise the cached list comes back unchanged and index is not
	 * used. Unlike the two-argument form, each rebuilt item also gets a frame rect from its
	 * control points.
	 */
	public List<PhotoFM> createModelMakePhotos(View inView, Context ctx, int index) {
		
		if(modelPhotos.size()!=pickedPhotos.size()) // 模版图片数不对了，新建模版
		{
			List<PhotoFM> photos = new ArrayList<PhotoFM>();
			BaseImageService imageService = new BaseImageService(ctx);
			
	
			int count = pickedPhotos.size();
			List<ModelPositionDO> posList = PhotoPositionLoader.getInstance().getModelPosData(ctx).get(count);
			ModelPositionDO mp = posList.get(index);
	
			DisplayMetrics dm = new DisplayMetrics();
			Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);
	
			// 图片多的时候缩小个图片
			float k = 1.0f;
			if (pickedPhotos.size() > 6) {
				k = 0.5f;
			}
	
			TPSize size = null;
	
			if (inView == null) {
				size = new TPSize((int) (240 * dm.scaledDensity * k), (int) (360 * dm.scaledDensity * k));
			} else {
				size = new TPSize((int) (inView.getWidth() * k), (int) (inView.getHeight() * k));
			}
	
			int i = 0;
			for (PickedPhoto v : pickedPhotos) {
				try {
					PhotoFM fmPhoto = new PhotoFM();
					fmPhoto.setParentView(inView);
					
					Bitmap bmp = v.getBmp(); 
					if(bmp==null) {
						bmp = imageService.decodeImageFile(v.getPath(), size);
						v.setBmp(bmp);
					}
					
					fmPhoto.setPhoto(bmp);
					fmPhoto.setFilePath(v.getPath());
					fmPhoto.setAngle(0.0f);
					ModelPosCell mpc = mp.getCells().get(i);
	
					Path path = new Path();
					boolean moveFirst = false;
	
					List<PointF> points = new ArrayList<PointF>(); // 用于显示点
					PointF lastTPoint = null, curPoint = null;
					PointF firPoint = null;
					for (ModelPosCellPath mpcp : mpc.getPaths()) {
						for (PointF point : mpcp.getPoints()) {
							if (!moveFirst) {
								path.moveTo(point.x * scaledX, point.y * scaledY);
								moveFirst = true;
								firPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx,
										point.y));
								points.add(firPoint);
							} else {
								path.lineTo(point.x * scaledX, point.y * scaledY);
							}
							curPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx, point.y));
							if (lastTPoint != null) {
								if ((lastTPoint.x != curPoint.x || lastTPoint.y != curPoint.y)) {
									if ((firPoint.x != curPoint.x || firPoint.y != curPoint.y)) {
										points.add(curPoint);
									}
								}
							}
							lastTPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx, point.y));
	
							// 控制点按 scaledX/scaledY 放大，跳过与上一个重复的点
							if (fmPhoto.getControlPoints().size() > 0) {
								PointF lastPoint = fmPhoto.getControlPoints().get(
										fmPhoto.getControlPoints().size() - 1);
								if (!lastPoint.equals(point.x * scaledX, point.y * scaledY)) {
									fmPhoto.addControlPoints(new PointF(point.x * scaledX, point.y * scaledY));
								}
							} else {
								fmPhoto.addControlPoints(new PointF(point.x * scaledX, point.y * scaledY));
							}
						}
					}
					path.close();
					fmPhoto.setPath(path);
					fmPhoto.setPoints(points);
					
					// The bounding box of the control points, then grown to the bitmap's aspect
					// ratio so the photo covers the whole cell.
					RectF r = computeRect(ctx, fmPhoto.getControlPoints());
					RectF newr = resizeRectByImageWH(r, fmPhoto.getPhoto());
					fmPhoto.setRect(newr, false);
					
					photos.add(fmPhoto);
	
					i++;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			modelPhotos.clear();
			modelPhotos.addAll(photos);

			Log.i("Solvalix_PhotoShake", "创建新模版拼图列表");
			return modelPhotos;
		}
		else //返回已有模版
		{
			Log.i("Solvalix_PhotoShake", "返回已有模版拼图列表");
			return modelPhotos;
		}
	}

	/**
	 * Bounding box of the points. left and top start at -1 and take the first point's values
	 * because of the less-than-zero check; right and bottom start at -1 and grow to the maximum.
	 * An empty list yields (-1, -1, -1, -1).
	 */
	public RectF computeRect(Context ctx, List<PointF> points) {

		float top = -1, left = -1, right = -1, bottom = -1;
		
		for (PointF point : points) {
			if (point.x < left || left < 0) {
				left = point.x;
			}
			if (point.y < top || top < 0) {
				top = point.y;
			}
			if (point.x > right) {
				right = point.x;
			}
			if (point.y > bottom) {
				bottom = point.y;
			}
		}

		RectF rect = new RectF(left, top, right, bottom);
		return rect;
	}
	
	/**
	 * Scales the image's aspect ratio to cover rect, keeping it centered. A 400x800 image in a
	 * 100x100 cell gives 100 wide and 2*100 = 200 high, which is not shorter than 100, so the
	 * result is 100x200 and the overflow is cropped top and bottom. An 800x400 image in a 100x300
	 * cell gives 600x300.
	 */
	public RectF resizeRectByImageWH(RectF rect, Bitmap img) {
		
		float neww, newh;
		if(img.getWidth()<img.getHeight()) { //竖的图
			neww = rect.width();
			newh = (float)img.getHeight() / (float)img.getWidth() * rect.width();
			if(newh<rect.height()) { //竖的图，且比格子矮，则按格子高度缩放，且左右裁剪
				newh = rect.height();
				neww = (float)img.getWidth() / (float)img.getHeight() * rect.height();
			}
		}
		else { //横向的图
			newh = rect.height();
			neww = (float)img.getWidth() / (float)img.getHeight() * rect.height();
			if(neww<rect.width()) { //横向的图，且比格子窄，则按格子宽度缩放，且上下裁剪
				neww = rect.width();
				newh = (float)img.getHeight() / (float)img.getWidth() * rect.width();
			}
		}
		
		// The new rect shares rect's center, so the overflow is split evenly between both sides.
		PointF center = new PointF(rect.centerX(), rect.centerY());
		RectF newRect = new RectF();
		newRect.left = center.x - neww/2;
		newRect.top = center.y - newh/2;
		newRect.right = center.x + neww/2;
		newRect.bottom = center.y + newh/2;
		return newRect;
	}
	
	/**
	 * Re-lays built template items under a random layout for the current count and returns its
	 * index. Each item's control points, path, display points and frame rect are rebuilt in the
	 * same way as the three-argument create method; its photo must be non-null for the resize.
	 */
	public int randomModelPosition(List<PhotoFM> photos, Context ctx) {

		int count = pickedPhotos.size();
		List<ModelPositionDO> posList = PhotoPositionLoader.getInstance().getModelPosData(ctx).get(count);
		int posIndex = (int) (Math.random() * 1000.0 % posList.size());
		ModelPositionDO mp = posList.get(posIndex);

		int i = 0;

		PointF curPoint = null;
		for (PhotoFM fmPhoto : photos) {
			List<PointF> points = new ArrayList<PointF>(); // 用于显示点
			// Control points are cleared first because the duplicate check below compares against
			// the last one, and old points from the previous layout would both remain and affect
			// that check.
			fmPhoto.getControlPoints().clear();
			fmPhoto.setAngle(0.0f);
			ModelPosCell mpc = mp.getCells().get(i);

			Path path = new Path();
			boolean moveFirst = false;
			PointF lastTPoint = null;
			PointF firPoint = null;

			for (ModelPosCellPath mpcp : mpc.getPaths()) {
				for (PointF point : mpcp.getPoints()) {
					if (!moveFirst) {
						path.moveTo(point.x * scaledX, point.y * scaledY);
						moveFirst = true;
						firPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx, point.y));
						points.add(firPoint);
					} else {
						path.lineTo(point.x * scaledX, point.y * scaledY);
					}
					curPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx, point.y));
					if (lastTPoint != null) {
						if ((lastTPoint.x != curPoint.x || lastTPoint.y != curPoint.y)) {
							if ((firPoint.x != curPoint.x || firPoint.y != curPoint.y)) {
								points.add(curPoint);
							}
						}
					}
					lastTPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx, point.y));

					// 控制点按 scaledX/scaledY 放大，跳过与上一个重复的点
					if (fmPhoto.getControlPoints().size() > 0) {
						PointF lastPoint = fmPhoto.getControlPoints().get(
								fmPhoto.getControlPoints().size() - 1);
						if (!lastPoint.equals(point.x * scaledX, point.y * scaledY)) {
							fmPhoto.addControlPoints(new PointF(point.x * scaledX, point.y * scaledY));
						}
					} else {
						fmPhoto.addControlPoints(new PointF(point.x * scaledX, point.y * scaledY));
					}
				}
			}
			path.close();
			fmPhoto.setPath(path);
			fmPhoto.setPoints(points);
			RectF r = computeRect(ctx, fmPhoto.getControlPoints());
			RectF newr = resizeRectByImageWH(r, fmPhoto.getPhoto());
			fmPhoto.setRect(newr, false);

			i++;
		}

		return posIndex;
	}
	
	/**
	 * Same as randomModelPosition with the layout index given.
	 */
	public void setModelPosition(List<PhotoFM> photos, Context ctx, int pos) {

		int count = pickedPhotos.size();
		List<ModelPositionDO> posList = PhotoPositionLoader.getInstance().getModelPosData(ctx).get(count);
		ModelPositionDO mp = posList.get(pos);

		int i = 0;

		PointF curPoint = null;
		for (PhotoFM fmPhoto : photos) {
			List<PointF> points = new ArrayList<PointF>(); // 用于显示点
			fmPhoto.getControlPoints().clear();
			fmPhoto.setAngle(0.0f);
			ModelPosCell mpc = mp.getCells().get(i);

			Path path = new Path();
			boolean moveFirst = false;
			PointF lastTPoint = null;
			PointF firPoint = null;

			for (ModelPosCellPath mpcp : mpc.getPaths()) {
				for (PointF point : mpcp.getPoints()) {
					if (!moveFirst) {
						path.moveTo(point.x * scaledX, point.y * scaledY);
						moveFirst = true;
						firPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx, point.y));
						points.add(firPoint);
					} else {
						path.lineTo(point.x * scaledX, point.y * scaledY);
					}
					curPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx, point.y));
					if (lastTPoint != null) {
						if ((lastTPoint.x != curPoint.x || lastTPoint.y != curPoint.y)) {
							if ((firPoint.x != curPoint.x || firPoint.y != curPoint.y)) {
								points.add(curPoint);
							}
						}
					}
					lastTPoint = new PointF(DisplaySupport.dipToPxF(ctx, point.x), DisplaySupport.dipToPxF(ctx, point.y));

					// 控制点按 scaledX/scaledY 放大，跳过与上一个重复的点
					if (fmPhoto.getControlPoints().size() > 0) {
						PointF lastPoint = fmPhoto.getControlPoints().get(
								fmPhoto.getControlPoints().size() - 1);
						if (!lastPoint.equals(point.x * scaledX, point.y * scaledY)) {
							fmPhoto.addControlPoints(new PointF(point.x * scaledX, point.y * scaledY));
						}
					} else {
						fmPhoto.addControlPoints(new PointF(point.x * scaledX, point.y * scaledY));
					}
				}
			}
			path.close();
			fmPhoto.setPath(path);
			fmPhoto.setPoints(points);
			RectF r = computeRect(ctx, fmPhoto.getControlPoints());
			RectF newr = resizeRectByImageWH(r, fmPhoto.getPhoto());
			fmPhoto.setRect(newr, false);

			i++;
		}
	}

	
	/**
	 * Factor from template coordinates to path and control point coordinates; display points use
	 * dipToPxF instead, so the two sets can differ in scale.
	 */
	float scaledX = 2, scaledY = 2;
	/**
	 * One picked photo: its file path and a bitmap that may be filled later by a background
	 * decode.
	 */
	public static class PickedPhoto {
		String path = null;
		Bitmap bmp = null;
		
		
		public String getPath() {
			return path;
		}
		public void setPath(String path) {
			this.path = path;
		}
		/**
		 * Both accessors lock on this PickedPhoto, the same monitor the background decode takes
		 * before storing its bitmap.
		 */
		public synchronized Bitmap getBmp() {
			return bmp;
		}
		public synchronized void setBmp(Bitmap bmp) {
			this.bmp = bmp;
		}
		
		
		/**
		 * Starts a background decode unless a bitmap is already stored. index is the 1-based
		 * position from addPickedPhoto: positions 1 to 4 use the full bound, 5 and later use 0.66
		 * of it.
		 */
		public void loadImage(Activity activity, final int index) {
			if(this.bmp!=null) {
				return;
			}
			
			DisplayMetrics dm = new DisplayMetrics();
			Display display = activity.getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);
			
			// 图片多的时候缩小个图片
			float k = 1.0f;
			if (index<5) {
				k = 1.0f;
			}
			else {
				k = 0.66f;
			}
			// For example, a scaledDensity of 2 gives 480x720 at k 1.0, and (int)(480*0.66) = 316
			// by (int)(720*0.66) = 475 at k 0.66.
			final TPSize size = new TPSize((int) (240 * dm.scaledDensity * k), (int) (360 * dm.scaledDensity * k));
			final BaseImageService imageService = new BaseImageService(activity);
			// 在后台线程中解码图片
			new Thread() {
				private TPSize size;

				// Stores the size in the thread's own field before start(), so run() reads it from
				// the thread.
				private void startload(TPSize t) {
					size = t;
				    start();
				 }
				// This writes the outer PickedPhoto.bmp from the worker thread. Until it finishes,
				// getBmp() returns null, and callers decode again on their own thread; a bitmap
				// stored by them meanwhile is kept and this one recycled.
				public void run() {
					try {
						// The decode runs on a new thread for each call, so the caller's thread is
						// not blocked.
						Bitmap b = imageService.decodeImageFile(path, size);
						synchronized (PickedPhoto.this) {
							if (bmp == null) {
								bmp = b;
							} else if (b != null) {
								b.recycle();
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
				}
			}.startload(size);
		}
	
	
	}
}
