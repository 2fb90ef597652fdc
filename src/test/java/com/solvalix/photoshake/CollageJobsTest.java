/*
 * Robolectric tests of the collage flow, built on CollageTestBase helpers such as editor, grid,
 * pick, create, start and started. They cover starting or resuming a collage from the home
 * screen's mode dialog, shaking and swapping grid slots, moving, zooming and shaking a free
 * layout, backgrounds, adding photos, export, and the photo folder screens. The static helpers
 * turn gestures and pixels into values the tests can compare: outlines concatenates slot outlines,
 * area counts selected lattice points, and snapshot renders a view to a bitmap. PhotoPickManager
 * is a shared singleton that several tests clear or inspect between screens.
 */
package com.solvalix.photoshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.solvalix.photoshake.activity.PhotoShakeActivity;
import com.solvalix.photoshake.activity.editor.PhotoShakeEditorActivity;
import com.solvalix.photoshake.activity.export.PhotoExportActiviy;
import com.solvalix.photoshake.activity.frame.BackgroundBrowserActivity;
import com.solvalix.photoshake.activity.importer.SysPhotoFolderActivity;
import com.solvalix.photoshake.activity.importer.SysPhotoImportActivity;
import com.solvalix.photoshake.config.CacheInfo;
import com.solvalix.photoshake.config.CacheMode;
import com.solvalix.photoshake.constant.AppFilePath;
import com.solvalix.photoshake.constant.CollageConstant;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.solvalix.photoshake.widget.STapImageView;
import com.solvalix.photoshake.widget.STapView;
import com.solvalix.photoshake.widget.STapViewContainer;
import com.solvalix.photoshake.widget.STapViewManageView;
import com.solvalix.photoshakepro.activity.FrameSelectActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

public class CollageJobsTest extends CollageTestBase {

	static void touch(View target, int action, float x, float y) {
		// Down time and event time are both now and the meta state is 0; a gesture needs separate
		// down, move and up calls, in that order.
		long t = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * Drags one slot onto another through the window, in screen coordinates.
	 */
	static void drag(Activity a, View from, View to) {
		// Screen coordinates let the decor view route each event to whatever lies under the slot
		// centres, the way a finger on the window would.
		int[] p = new int[2], q = new int[2];
		from.getLocationOnScreen(p);
		to.getLocationOnScreen(q);
		View root = a.getWindow().getDecorView();
		touch(root, MotionEvent.ACTION_DOWN, p[0] + from.getWidth() / 2, p[1] + from.getHeight() / 2);
		touch(root, MotionEvent.ACTION_MOVE, q[0] + to.getWidth() / 2, q[1] + to.getHeight() / 2);
		touch(root, MotionEvent.ACTION_UP, q[0] + to.getWidth() / 2, q[1] + to.getHeight() / 2);
	}

	static void shake(Activity a) {
		// After the click, the main looper runs two seconds ahead so that steps posted with delays
		// up to that long have run before the caller compares.
		a.findViewById(R.id.shake_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	static String outlines(STapViewManageView grid) {
		// Concatenates each child's getPoints text; if any slot outline moves, the string differs.
		String s = "";
		for (int i = 0; i < grid.getChildNum(); i++)
			s += grid.getChild(i).getPoints();
		return s;
	}

	static int area(STapImageView photo) {
		// Counts the points of an 8-pixel lattice over 480 by 720 that the photo reports as
		// selected, which is at most 60 times 90, or 5400. A bigger count after a drag means the
		// photo covers more.
		int n = 0;
		for (int y = 0; y < 720; y += 8)
			for (int x = 0; x < 480; x += 8)
				n += photo.isSelected(new float[] { x, y }) ? 1 : 0;
		return n;
	}

	static Bitmap snapshot(View v) {
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw; the result can be compared with sameAs.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	static PhotoShakeActivity home() {
		// Clicking begin pick opens the mode dialog that callers then read through ShadowDialog.
		PhotoShakeActivity home = start(PhotoShakeActivity.class, null);
		home.findViewById(R.id.main_activity_button_begin_pick).performClick();
		return home;
	}

	static STapViewContainer free(PhotoShakeEditorActivity editor) {
		// Idles the main looper first so the free layout is attached, then takes the first child
		// of editor_area_layout's first child.
		shadowOf(Looper.getMainLooper()).idle();
		return (STapViewContainer) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.editor_area_layout))
				.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void startCollage() throws Exception {
		CacheInfo cache = new CacheInfo(RuntimeEnvironment.getApplication());
		// Leaves behind a cached photo name and the exit flag, both of which starting a normal
		// collage must clear.
		cache.saveString(CollageConstant.CAMERA_PHOTO_CACHE_NAME, paths.get(5));
		cache.saveBoolean(CollageConstant.CAMERA_PHOTO_CACHE_EXIT_NOCREATE, true);
		PhotoShakeActivity home = home();
		ShadowDialog.getLatestDialog().findViewById(R.id.mode_selected_btn_normal).performClick();
		// a fresh collage drops what the last one cached, but not the mode
		assertFalse(cache.getBoolean(CollageConstant.CAMERA_PHOTO_CACHE_EXIT_NOCREATE));
		assertNull(cache.getString(CollageConstant.CAMERA_PHOTO_CACHE_NAME));
		assertEquals(CollageConstant.CAMERA_PHOTO_CACHE_MODE_COLLAGE, new CacheMode(home).getString(CollageConstant.CAMERA_PHOTO_CACHE_MODE));
		// Picks photos 0 and 1 on the screen that the mode choice started; the editor's grid must
		// hold them in pick order.
		STapViewManageView grid = grid(create(pick(shadowOf(home).getNextStartedActivity(), 0, 1)));
		assertEquals(2, grid.getChildNum());
		assertColor(COLORS[0], centre(grid.getChild(0).getOriBitmap()));
		assertColor(COLORS[1], centre(grid.getChild(1).getOriBitmap()));
	}

	@Test
	public void resumeLastCollage() throws Exception {
		editor(2, 3).findViewById(R.id.free_button).performClick();
		// Clearing the shared picks means the resumed editor has to restore photos 2 and 3 by
		// itself, and the second one restored must be photo 3.
		PhotoPickManager.getInstance().clear();
		PhotoShakeActivity home = home();
		ShadowDialog.getLatestDialog().findViewById(R.id.mode_selected_btn_lastopr).performClick();
		Intent resume = started(home);
		assertTrue(resume.getBooleanExtra("direct-photo-edit", false));
		assertEquals(PhotoShakeEditorActivity.EDITOR_TYPE_FREE, resume.getIntExtra("currentEditorType", 0));
		assertEquals(2, free(start(PhotoShakeEditorActivity.class, resume)).getChildNum());
		assertColor(COLORS[3], centre(PhotoPickManager.getInstance().getPickedPhotos().get(1).getBmp()));
	}

	@Test
	public void gridShakeSwapApplyCancel() throws Exception {
		PhotoShakeEditorActivity editor = editor(0, 1);
		STapViewManageView grid = grid(editor);
		// A shake must move at least one outline. In edit mode a drag swaps two photos: exit
		// reverts the swap, apply keeps it, and an edit exited later keeps what was applied.
		String before = outlines(grid);
		shake(editor);
		assertNotEquals(before, outlines(grid));
		Bitmap first = grid.getChild(0).getOriBitmap(), second = grid.getChild(1).getOriBitmap();
		editor.findViewById(R.id.edit_button).performClick();
		drag(editor, grid.getChild(0), grid.getChild(1));
		assertSame(second, grid.getChild(0).getOriBitmap());
		editor.findViewById(R.id.exit_editing_button).performClick();
		assertSame(first, grid.getChild(0).getOriBitmap());
		editor.findViewById(R.id.edit_button).performClick();
		drag(editor, grid.getChild(1), grid.getChild(0));
		editor.findViewById(R.id.apply_editing_button).performClick();
		assertSame(second, grid.getChild(0).getOriBitmap());
		// a later edit cancelled keeps what was applied
		editor.findViewById(R.id.edit_button).performClick();
		editor.findViewById(R.id.exit_editing_button).performClick();
		assertSame(first, grid.getChild(1).getOriBitmap());
	}

	@Test
	public void deviceShakeReshufflesTheGrid() throws Exception {
		// The accelerometer must exist before editor() creates the screen, so the editor has a
		// sensor to listen to.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		PhotoShakeEditorActivity editor = editor(0, 1);
		STapViewManageView grid = grid(editor);
		String before = outlines(grid);
		Vibrator vibrator = (Vibrator) editor.getSystemService(Context.VIBRATOR_SERVICE);
		// a gentle tilt, about 1 g, then a shake of about 3 g
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.8f, 3 }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(before, outlines(grid));
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		// The magnitude of (25, 9.8, 15) is about 30.8, roughly three times 9.8, whereas the first
		// event's is about 10.2. Only this second event must reshuffle the grid and vibrate for
		// 100 ms.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 25, 9.8f, 15 }).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotEquals(before, outlines(grid));
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void freeCollageMovesAndShakes() throws Exception {
		PhotoShakeEditorActivity editor = editor(0, 1, 2);
		editor.findViewById(R.id.free_button).performClick();
		STapViewContainer free = free(editor);
		assertEquals(3, free.getChildNum());
		STapImageView top = free.getChild(2);
		// Scans in 4-pixel steps, left to right then downward, for the first point that child 2
		// (the top photo) reports as selected.
		int y = 0, x = 0;
		while (!top.isSelected(new float[] { x, y }) && y < 720)
			if ((x += 4) > 480) {
				x = 0;
				y += 4;
			}
		// Dragging 40 px left from 10 px inside that point moves the photo, so the point 4 px
		// right of and 4 px below where the found point now lies must still hit it. The photo must
		// also stay at index 2.
		touch(free, MotionEvent.ACTION_DOWN, x + 10, y + 10);
		touch(free, MotionEvent.ACTION_MOVE, x - 30, y + 10);
		touch(free, MotionEvent.ACTION_UP, x - 30, y + 10);
		assertTrue(top.isSelected(new float[] { x - 36, y + 4 }));
		assertSame(top, free.getChild(2));
		// dragging the selected photo's corner handle outwards zooms it
		int size = area(top);
		// The scan stops at the first point, in 2-pixel steps, that isTouchIn accepts but
		// isSelected rejects, which is a handle outside the photo body.
		for (y = 0, x = 0; y < 720 && (!top.isTouchIn(new float[] { x, y }) || top.isSelected(new float[] { x, y })); x += 2)
			if (x > 480) {
				x = 0;
				y += 2;
			}
		touch(free, MotionEvent.ACTION_DOWN, x, y);
		touch(free, MotionEvent.ACTION_MOVE, x + 40, y + 60);
		touch(free, MotionEvent.ACTION_UP, x + 40, y + 60);
		assertTrue(area(top) > size);
		// A shake must change what the free layout draws, and model_button then goes back to a
		// grid that still holds all three photos.
		Bitmap before = snapshot(free);
		shake(editor);
		assertFalse(before.sameAs(snapshot(free)));
		editor.findViewById(R.id.model_button).performClick();
		assertEquals(3, grid(editor).getChildNum());
	}

	@Test
	public void changeBackground() throws Exception {
		PhotoShakeEditorActivity editor = editor(0, 1);
		editor.findViewById(R.id.frame_button).performClick();
		// The background browser is opened for a result. It lists 3 frames, and picking the third
		// must return RESULT_OK with the bg2 path, which the editor then applies to the grid's
		// background frame.
		Intent browse = shadowOf(editor).getNextStartedActivityForResult().intent;
		BackgroundBrowserActivity browser = start(BackgroundBrowserActivity.class, browse);
		GridView frames = (GridView) browser.findViewById(R.id.frame_activity_gridview);
		assertEquals(3, frames.getAdapter().getCount());
		frames.performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		Intent chosen = shadowOf(browser).getResultIntent();
		assertEquals("background/model/bg2.png", chosen.getStringExtra("frame_path"));
		shadowOf(editor).receiveResult(browse, Activity.RESULT_OK, chosen);
		assertEquals(0xFF2F2F2F, grid(editor).getBackgroundFrame().getPixel(0, 0));
	}

	@Test
	public void addPhotos() throws Exception {
		PhotoShakeEditorActivity editor = editor(0, 1);
		// The add button opens the folder screen with add-button set to true; picking photo 2 must
		// yield a three-slot grid with the new photo last.
		editor.findViewById(R.id.add_button).performClick();
		Intent folder = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertTrue(folder.getBooleanExtra("add-button", false));
		STapViewManageView grid = grid(create(pick(folder, 2)));
		assertEquals(3, grid.getChildNum());
		assertColor(COLORS[2], centre(grid.getChild(2).getOriBitmap()));
	}

	@Test
	public void exportAndHome() throws Exception {
		PhotoShakeEditorActivity editor = editor(0, 1);
		editor.findViewById(R.id.editor_activity_button_export).performClick();
		// Export writes a 480 wide image to the export temp path and passes instapicwidth 720.
		Intent export = started(editor);
		assertEquals(PhotoExportActiviy.class.getName(), export.getComponent().getClassName());
		assertEquals(720, export.getIntExtra("instapicwidth", 0));
		Bitmap out = BitmapFactory.decodeFile(AppFilePath.EXPORT_IMAGE_TMP_PATH(editor));
		assertEquals(480, out.getWidth());
		STapView slot = grid(editor).getChild(0);
		// Maps grid coordinates onto the 480 wide image; for example, on a 720 wide grid the scale
		// is 2/3, so a slot centre at x 360 becomes x 240.
		float scale = 480f / grid(editor).getWidth();
		assertColor(COLORS[0], out.getPixel((int) ((slot.getLeft() + slot.getWidth() / 2) * scale),
				(int) ((slot.getTop() + slot.getHeight() / 2) * scale)));
		// Home must start PhotoShakeActivity, leave a 72 px tall icon.png under
		// InstaPicFrame/.export, and empty PhotoPickManager.
		editor.findViewById(R.id.editor_activity_button_home).performClick();
		Intent home = shadowOf(editor).getNextStartedActivity();
		assertEquals(PhotoShakeActivity.class.getName(), home.getComponent().getClassName());
		Bitmap icon = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(),
				"InstaPicFrame/.export/icon.png").getPath());
		assertEquals(72, icon.getHeight());
		assertEquals(0, PhotoPickManager.getInstance().size());
	}

	@Test
	public void createAgainAfterTheEditor() throws Exception {
		SysPhotoImportActivity screen = pick(new Intent(RuntimeEnvironment.getApplication(), SysPhotoFolderActivity.class), 0, 1);
		screen.findViewById(R.id.button2).performClick();
		Intent editor = started(screen);
		// A RESULT_OK return from a free editor must not stop the create button from starting the
		// editor again.
		shadowOf(screen).receiveResult(editor, Activity.RESULT_OK,
				new Intent().putExtra("currentEditorType", PhotoShakeEditorActivity.EDITOR_TYPE_FREE));
		screen.findViewById(R.id.button2).performClick();
		assertEquals(PhotoShakeEditorActivity.class.getName(), started(screen).getComponent().getClassName());
	}

	@Test
	public void folderScreenPausedThenLeftByBack() throws Exception {
		// Collects every destroyed activity so the test can show that the folders screen survives
		// being paused and stopped.
		final List<Activity> destroyed = new ArrayList<Activity>();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {
				destroyed.add(a);
			}
		});
		PhotoShakeActivity home = home();
		ShadowDialog.getLatestDialog().findViewById(R.id.mode_selected_btn_normal).performClick();
		ActivityController<SysPhotoFolderActivity> folders = Robolectric.buildActivity(SysPhotoFolderActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().visible();
		GridView grid = (GridView) folders.get().findViewById(R.id.sys_photo_folder_gridview);
		grid.performItemClick(null, 0, 0);
		Intent open = started(folders.get());
		// opening a folder pauses the folders screen, which lives on
		folders.pause().stop();
		assertFalse(destroyed.contains(folders.get()));
		// Photos 4 and 5 are picked on the import screen while the folders screen sits stopped,
		// and after restart and resume the folder grid must still list one folder.
		SysPhotoImportActivity screen = start(SysPhotoImportActivity.class, open);
		((GridView) screen.findViewById(R.id.sdcard)).performItemClick(null, 4, 4);
		((GridView) screen.findViewById(R.id.sdcard)).performItemClick(null, 5, 5);
		folders.restart().resume();
		assertEquals(1, grid.getAdapter().getCount());
		// back with photos picked, then the last operation gets them again
		folders.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(folders.get().isFinishing());
		// Back empties the shared picks, yet starting the folders screen through last operation
		// must restore both photos in the order they were picked.
		assertEquals(0, PhotoPickManager.getInstance().size());
		home = home();
		ShadowDialog.getLatestDialog().findViewById(R.id.mode_selected_btn_lastopr).performClick();
		start(SysPhotoFolderActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals(2, PhotoPickManager.getInstance().size());
		assertColor(COLORS[4], centre(PhotoPickManager.getInstance().getPickedPhotos().get(0).getBmp()));
		assertColor(COLORS[5], centre(PhotoPickManager.getInstance().getPickedPhotos().get(1).getBmp()));
	}

	@Test
	public void proFrameStopsTheLastCollageLoad() throws Exception {
		// AsyncTasks run on the calling thread, so any load that the lastopr click starts happens
		// at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The cached names are two photo paths joined by a comma, stored together with the collage
		// mode.
		new CacheInfo(RuntimeEnvironment.getApplication()).saveString(CollageConstant.CAMERA_PHOTO_CACHE_NAME, paths.get(0) + "," + paths.get(1));
		new CacheMode(RuntimeEnvironment.getApplication()).saveString(CollageConstant.CAMERA_PHOTO_CACHE_MODE,
				CollageConstant.CAMERA_PHOTO_CACHE_MODE_COLLAGE);
		PhotoShakeActivity home = home();
		Dialog modes = ShadowDialog.getLatestDialog();
		modes.findViewById(R.id.mode_selected_btn_lastopr).performClick();
		// Choosing the pro frame right after lastopr must start FrameSelectActivity and no other
		// screen.
		modes.findViewById(R.id.mode_selected_btn_collage_pro).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FrameSelectActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void folderPreviewsStayWithTheirCells() throws Exception {
		paths.clear();
		// Forty folders, each holding one photo path, make the grid longer than the screen.
		for (int i = 0; i < 40; i++)
			paths.add("/sdcard/DCIM/f" + i + "/p.jpg");
		SysPhotoFolderActivity folders = start(SysPhotoFolderActivity.class, new Intent(RuntimeEnvironment.getApplication(), SysPhotoFolderActivity.class));
		GridView grid = (GridView) folders.findViewById(R.id.sys_photo_folder_gridview);
		// Lets the previews of the initially visible folders load before the scroll.
		previewsLoaded();
		// folders come into view at the bottom and start loading their previews ...
		grid.scrollListBy(600);
		int first = grid.getFirstVisiblePosition();
		// ... and a drag back up gives their cells to the folders above, which wait for the drag to end
		touch(grid, MotionEvent.ACTION_DOWN, 100, 100);
		touch(grid, MotionEvent.ACTION_MOVE, 100, 140);
		touch(grid, MotionEvent.ACTION_MOVE, 100, 900);
		assertTrue(grid.getFirstVisiblePosition() < first);
		// Holds one drawable per cell that the drag brought into view at the top, in order, as
		// they stand before the next load round.
		Drawable[] blank = new Drawable[first - grid.getFirstVisiblePosition()];
		for (int i = 0; i < blank.length; i++)
			blank[i] = ((ImageView) grid.getChildAt(i).findViewById(R.id.imageView1)).getDrawable();
		// late previews of the folders the cells showed before stay off them
		previewsLoaded();
		for (int i = 0; i < blank.length; i++)
			assertSame(blank[i], ((ImageView) grid.getChildAt(i).findViewById(R.id.imageView1)).getDrawable());
	}

	/**
	 * Sleeps 20 ms and idles the main looper 100 times, about two seconds in all, so background
	 * loads can post their results.
	 */
	static void previewsLoaded() throws InterruptedException {
		for (int k = 0; k < 100; k++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
