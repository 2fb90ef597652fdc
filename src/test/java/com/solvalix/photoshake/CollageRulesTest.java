/*
 * Robolectric tests run against the base class's eight one-colour photos and check the collage
 * app's rules. They cover the pick limit and what Create or Back records in the cache, how the
 * layout templates parse for each photo count, and the editors' handling of touches, failed loads,
 * drags, relayouts and downloaded frames. Each test drives activities through the base's pick,
 * started, start and editor helpers. It then inspects the PhotoPickManager singleton, the cache or
 * view bitmaps, and relies on the base clearing that singleton before every test.
 */
package com.solvalix.photoshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.raldefen.android.fotolrcs.data.FreePositionDO;
import com.raldefen.android.fotolrcs.data.ModelPositionDO;
import com.raldefen.android.fotolrcs.data.PhotoPositionLoader;
import com.solvalix.photoshake.activity.editor.PhotoShakeEditorActivity;
import com.solvalix.photoshake.activity.importer.SysPhotoFolderActivity;
import com.solvalix.photoshake.activity.importer.SysPhotoImportActivity;
import com.solvalix.photoshake.config.CacheInfo;
import com.solvalix.photoshake.constant.CollageConstant;
import com.solvalix.photoshake.data.PhotoFM;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.solvalix.photoshake.view.freemake.PhotoShakeFreeMakeView;
import com.solvalix.photoshake.view.model.PhotoShakeModelView;
import com.solvalix.photoshake.widget.STapViewManageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import kankan.wheel.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class CollageRulesTest extends CollageTestBase {

	/**
	 * Callers may add extras to this intent before handing it to pick, as the direct-edit test
	 * does.
	 */
	static Intent folder() {
		return new Intent(RuntimeEnvironment.getApplication(), SysPhotoFolderActivity.class);
	}

	/**
	 * Reads the message of the most recent alert dialog, so a test can tell which pick-limit alert
	 * appeared.
	 */
	static CharSequence lastMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	@Test
	public void pickLimitTooFewAndTheListCreateRecords() throws Exception {
		// Only photo 0 is picked, so Create must show the minimum-photos alert and start nothing.
		SysPhotoImportActivity screen = pick(folder(), 0);
		screen.findViewById(R.id.button2).performClick();
		assertEquals(screen.getString(R.string.min_photos_pick_alert_msg), lastMessage());
		assertNull(shadowOf(screen).getNextStartedActivity());
		// Position 0 is already picked, so tapping positions 1 to 6 tries to reach seven photos.
		// Six are accepted and the seventh tap is refused with the maximum alert formatted with 6.
		for (int p = 1; p < 7; p++)
			((GridView) screen.findViewById(R.id.sdcard)).performItemClick(null, p, p);
		// the host reports no free memory: the lowest limit
		assertEquals(6, PhotoPickManager.getInstance().size());
		assertEquals(String.format(screen.getString(R.string.max_photos_pick_alert_msg), 6), lastMessage());
		// With six picks Create starts the next screen. The cache then holds all six paths joined
		// by commas, and the exit-without-create flag is false.
		screen.findViewById(R.id.button2).performClick();
		assertNotNull(started(screen));
		CacheInfo cache = new CacheInfo(screen);
		assertEquals(6, cache.getString(CollageConstant.CAMERA_PHOTO_CACHE_NAME).split(",").length);
		assertFalse(cache.getBoolean(CollageConstant.CAMERA_PHOTO_CACHE_EXIT_NOCREATE));
		// Reporting 60,000,000 bytes of available memory raises the limit to 10 on the same
		// screen. The limit is therefore computed from the memory info when it is asked for.
		ActivityManager.MemoryInfo plenty = new ActivityManager.MemoryInfo();
		plenty.availMem = 60000000;
		shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(plenty);
		assertEquals(10, PhotoPickManager.getInstance().MAX_PICK_PHOTO_SIZE(screen));
	}

	@Test
	public void folderScreenRefillsFromTheCacheAndBackRecordsNoCreate() throws Exception {
		CacheInfo cache = new CacheInfo(RuntimeEnvironment.getApplication());
		// Stores photos 3 and 4 as an earlier pick, so the folder screen refills the pick manager
		// with two photos even though pick taps none.
		cache.saveString(CollageConstant.CAMERA_PHOTO_CACHE_NAME, paths.get(3) + "," + paths.get(4));
		SysPhotoImportActivity screen = pick(folder().putExtra("direct-photo-edit", true));
		assertEquals(2, PhotoPickManager.getInstance().size());
		// Create carries the direct-photo-edit flag into the intent it starts.
		screen.findViewById(R.id.button2).performClick();
		assertTrue(started(screen).getBooleanExtra("direct-photo-edit", false));
		// A fresh folder screen closed with Back must finish, set the exit-without-create flag and
		// empty the pick list.
		SysPhotoFolderActivity back = start(SysPhotoFolderActivity.class, folder());
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
		assertTrue(cache.getBoolean(CollageConstant.CAMERA_PHOTO_CACHE_EXIT_NOCREATE));
		assertEquals(0, PhotoPickManager.getInstance().size());
	}

	@Test
	public void templatesParseForEveryPickCount() {
		Context ctx = RuntimeEnvironment.getApplication();
		PhotoPositionLoader loader = PhotoPositionLoader.getInstance();
		// The loader is a singleton, so both template sets are reparsed before the maps are read
		// instead of reusing earlier state.
		loader.reloadFreePosData(ctx);
		loader.reloadModelPosData(ctx);
		Map<Integer, List<FreePositionDO>> free = loader.getFreePosData(ctx);
		Map<Integer, List<ModelPositionDO>> model = loader.getModelPosData(ctx);
		// For each count from 2 to 10 there must be at least two free and two model templates.
		// Each free template needs one cell per photo, and the last cell of each model template
		// needs a first path of four points.
		for (int n = 2; n <= 10; n++) {
			assertTrue(free.get(n).size() >= 2 && model.get(n).size() >= 2);
			for (FreePositionDO fp : free.get(n))
				assertEquals(n, fp.getCells().size());
			for (ModelPositionDO mp : model.get(n))
				assertEquals(4, mp.getCells().get(n - 1).getPaths().get(0).getPoints().size());
		}
		// free_2_1.xml, first cell: origin (10,26) size 94x295 dip, rotate -0.08; xhdpi doubles it
		List<FreePositionDO> two = free.get(2);
		// The template with id 102 is found by its id wherever it sits in the list. Its first cell
		// at xhdpi gives left 20 and top 52, with right 20 + 188 = 208 and bottom 52 + 590 = 642.
		FreePositionDO.FreePosCell cell = two.get(two.get(0).getId().equals("102") ? 0 : 1).getCells().get(0);
		assertEquals(new RectF(20, 52, 208, 642), cell.getFrame());
		assertEquals(-0.08, cell.getAngle(), 1e-9);
	}

	@Test
	public void freeLaunchedEditorTakesATouchWhileAdding() throws Exception {
		SysPhotoImportActivity screen = pick(folder(), 0, 1);
		screen.findViewById(R.id.button2).performClick();
		// The launch extra switches the editor into free mode.
		Intent launch = started(screen).putExtra("currentEditorType", PhotoShakeEditorActivity.EDITOR_TYPE_FREE);
		PhotoShakeEditorActivity editor = start(PhotoShakeEditorActivity.class, launch);
		editor.findViewById(R.id.add_button).performClick();
		View area = editor.findViewById(R.id.editor_area_layout);
		long t = SystemClock.uptimeMillis();
		// After Add is pressed, one down event in the middle of the editor area is enough to start
		// a picker for result carrying add-button true.
		area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, area.getWidth() / 2, area.getHeight() / 2, 0));
		assertTrue(shadowOf(editor).getNextStartedActivityForResult().intent.getBooleanExtra("add-button", false));
	}

	@Test
	public void gridSwapsRightAfterAPhotoFailsToLoad() throws Exception {
		// Photo 1 is overwritten with text so it cannot decode. The editor then builds only two
		// grid cells, and the second cell shows photo 2's blue.
		FileOutputStream os = new FileOutputStream(paths.get(1));
		os.write("no image".getBytes());
		os.close();
		PhotoShakeEditorActivity editor = editor(0, 1, 2);
		STapViewManageView grid = grid(editor);
		assertEquals(2, grid.getChildNum());
		Bitmap second = grid.getChild(1).getOriBitmap();
		assertColor(COLORS[2], centre(second));
		// Edit mode enables dragging. assertSame checks that the very bitmap in cell 1 lands in
		// cell 0.
		editor.findViewById(R.id.edit_button).performClick();
		CollageJobsTest.drag(editor, grid.getChild(1), grid.getChild(0));
		assertSame(second, grid.getChild(0).getOriBitmap());
	}

	@Test
	public void pickedPhotoKeepsTheBitmapStoredDuringItsDecode() throws Exception {
		SysPhotoImportActivity screen = pick(folder());
		// Adds the photo without a tap, then sets a bitmap of its own right away while the decode
		// may still be running.
		PhotoPickManager.getInstance().addPickedPhoto(paths.get(0), screen);
		PhotoPickManager.PickedPhoto photo = PhotoPickManager.getInstance().getPickedPhotos().get(0);
		Bitmap own = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
		photo.setBmp(own);
		// Joins every live thread whose class is nested in PickedPhoto, so that decode has
		// finished before the check.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(PhotoPickManager.PickedPhoto.class.getName() + "$"))
				t.join();
		assertSame(own, photo.getBmp());
	}

	@Test
	public void relaidModelPhotosShowTheNewOutline() throws Exception {
		PhotoShakeEditorActivity editor = editor(0, 1);
		PhotoPickManager pm = PhotoPickManager.getInstance();
		List<PhotoFM> photos = pm.createModelMakePhotos(null, editor);
		int before = pm.modelPosIndex;
		// Relays the layout until the template index differs from the starting one; with two
		// photos at least two templates exist.
		while (pm.randomModelPosition(photos, editor) == before)
			;
		// After the relayout, each photo's outline rectangle from its control points must match
		// the rectangle from its points.
		for (PhotoFM photo : photos)
			assertEquals(pm.computeRect(editor, photo.getControlPoints()), pm.computeRect(editor, photo.getPoints()));
	}

	/**
	 * A downloaded frame twice the view's width: its right and bottom halves are brown.
	 */
	@Test
	public void iconsScaleAWideFrameByItsOwnWidth() throws Exception {
		Bitmap wide = Bitmap.createBitmap(960, 1440, Bitmap.Config.ARGB_8888);
		wide.eraseColor(0xFF804020);
		// A default Paint fills black, so brown remains only outside the top-left 480x720 quarter.
		new Canvas(wide).drawRect(0, 0, 480, 720, new Paint());
		File frame = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".FotoShakeRes/wide.png");
		frame.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(frame);
		wide.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		// The same frame result is delivered twice: first to the grid editor, then to the free
		// editor after switching with the free button.
		Intent chosen = new Intent().putExtra("frame_path", frame.getPath());
		PhotoShakeEditorActivity editor = editor(0, 1);
		ViewGroup area = (ViewGroup) editor.findViewById(R.id.editor_area_layout);
		editor.findViewById(R.id.frame_button).performClick();
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen);
		// Each editor's icon image must contain at least one pixel of the exact brown.
		assertTrue(hasPixel(((PhotoShakeModelView) area.getChildAt(0)).getIConEditImage(), 0xFF804020));
		editor.findViewById(R.id.free_button).performClick();
		editor.findViewById(R.id.frame_button).performClick();
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, chosen);
		assertTrue(hasPixel(((PhotoShakeFreeMakeView) area.getChildAt(0)).getIconEditImage(), 0xFF804020));
	}

	/**
	 * Scans row by row and returns at the first pixel whose ARGB equals color exactly. Unlike
	 * assertColor in the base, it applies no tolerance.
	 */
	static boolean hasPixel(Bitmap b, int color) {
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) == color)
					return true;
		return false;
	}
}
