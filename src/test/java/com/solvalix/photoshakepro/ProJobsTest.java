/*
 * Tests of the pro collage flow: choosing a frame by photo count, filling cells from the gallery
 * or camera, panning, zooming and rotating a cell, swapping cells by drag, moving a split line,
 * changing frame, ratio, style and border, exporting, and resuming the last edit. Tests open the
 * pro editor directly with a frame index or through the home screen's mode dialog via fromHome.
 * Private members such as framedisplayView and menuFrameSelect are read by reflection through
 * field. Menus are opened by view tag and their tiles found after scrolling. touch, tap, drag and
 * pinch build motion events, and the main looper is idled after steps that post work.
 */
package com.solvalix.photoshakepro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.raldefen.android.common.support.DisplaySupport;
import com.solvalix.photoshake.CollageTestBase;
import com.solvalix.photoshake.activity.PhotoShakeActivity;
import com.solvalix.photoshake.activity.export.PhotoExportActiviy;
import com.solvalix.photoshake.constant.AppFilePath;
import com.solvalix.photoshake.widget.MySeekBar;
import com.solvalix.photoshake.widget.RecyclableHorizontalScrollView;

import com.solvalix.photoshake.widget.STapViewForPro;
import com.solvalix.photoshakepro.activity.FrameSelectActivity;
import com.solvalix.photoshakepro.activity.editor.PhotoShakeProEditorActivity;
import com.solvalix.photoshakepro.data.FrameData;
import com.solvalix.photoshakepro.data.FrameImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.taptwo.android.widget.ViewFlow;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import kankan.wheel.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProJobsTest {

	@Test
	public void choosesFrameByFilter() throws Exception {
		Intent pro = fromHome(R.id.mode_selected_btn_collage_pro);
		assertEquals(FrameSelectActivity.class.getName(), pro.getComponent().getClassName());
		FrameSelectActivity activity = Robolectric.buildActivity(FrameSelectActivity.class, pro).setup().visible().get();
		ViewFlow flow = (ViewFlow) activity.findViewById(R.id.viewflow);
		// Unfiltered, the flow has two pages. After button_3 it has one page, whose grid holds
		// four frames.
		assertEquals(2, flow.getAdapter().getCount());
		activity.findViewById(R.id.button_3).performClick();
		assertEquals(1, flow.getAdapter().getCount());
		GridView grid = (GridView) ((ViewGroup) flow.getChildAt(0)).getChildAt(0);
		assertEquals(4, grid.getAdapter().getCount());
		// a cell that the grid recycles shows the frame of its new position
		FrameSelectActivity.MyAdapter cells = (FrameSelectActivity.MyAdapter) grid.getAdapter();
		// The view built for position 0 is passed back as the convertView for position 1. The
		// adapter must rebind the view's private frame field to position 1's data.
		View recycled = cells.getView(1, cells.getView(0, null, grid), grid);
		assertSame(cells.getFrameData(1), field(recycled, "frame", FrameData.class));
		// Tapping a frame must start the pro editor.
		grid.performItemClick(null, 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoShakeProEditorActivity.class.getName(), next.getComponent().getClassName());
		// f04 is the second 3-photo frame and the fourth in the whole list
		assertEquals(3, next.getIntExtra("extra-selected-frame-index", -1));
	}

	@Test
	public void fillsCellsFromGalleryAndCameraThenPansZoomsRotates() throws Exception {
		PhotoShakeProEditorActivity activity = editor(0);
		FrameImageView frame = frame(activity);
		STapViewForPro cell = frame.getElement(0);
		// Tapping a cell opens the import dialog, and its gallery option starts an ACTION_PICK.
		tap(cell);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.photo_import_from_gallery).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/1");
		CollageTestBase.paths.clear();
		CollageTestBase.paths.add(jpeg("wide.jpg", 400, 200).getPath());
		Robolectric.buildContentProvider(CollageTestBase.Media.class).create("media");
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// scaled to fill the cell, centred
		RectF shown = new RectF(0, 0, 400, 200);
		cell.matrix.mapRect(shown);
		// After filling, the image's height equals the cell's, and its centre sits at half the
		// cell width.
		assertEquals(cell.getHeight(), shown.height(), 1);
		assertEquals(cell.getWidth() / 2f, shown.centerX(), 1);

		STapViewForPro cell2 = frame.getElement(1);
		tap(cell2);
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_import_from_camera).performClick();
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The capture intent's EXTRA_OUTPUT names the file the app will read. A 100x300 JPEG is
		// written there before RESULT_OK is reported with no data.
		File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		jpeg(shot, 100, 300);
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		assertNotNull(cell2.getOriBitmap());
		assertEquals(shot.getPath(), frame.getViewBitmap(1).getFilePath());

		// pan
		RectF before = new RectF(0, 0, 400, 200);
		cell.matrix.mapRect(before);
		// Moving the finger from (20,20) to (50,60) must shift the mapped image by 30 and 40.
		touch(cell, MotionEvent.ACTION_DOWN, 20, 20);
		touch(cell, MotionEvent.ACTION_MOVE, 50, 60);
		touch(cell, MotionEvent.ACTION_UP, 50, 60);
		RectF after = new RectF(0, 0, 400, 200);
		cell.matrix.mapRect(after);
		assertEquals(before.left + 30, after.left, 0.5);
		assertEquals(before.top + 40, after.top, 0.5);
		// zoom: two fingers move twice as far apart
		pinch(cell, 40, 80);
		RectF zoomed = new RectF(0, 0, 400, 200);
		cell.matrix.mapRect(zoomed);
		assertEquals(after.width() * 2, zoomed.width(), 1);
		// rotate a quarter with the cell's rotate button
		cell.rotateBtn.performClick();
		RectF turned = new RectF(0, 0, 400, 200);
		cell.matrix.mapRect(turned);
		assertEquals(zoomed.width(), turned.height(), 1);
	}

	@Test
	public void movesPhotosBetweenCellsByDrag() throws Exception {
		PhotoShakeProEditorActivity activity = editor(0);
		FrameImageView frame = frame(activity);
		// Loads two photos directly, without the import dialog.
		frame.getElement(0).setFileAndLoadPicture(jpeg("a.jpg", 300, 200).getPath());
		frame.getElement(1).setFileAndLoadPicture(jpeg("b.jpg", 200, 300).getPath());
		tap(frame.getElement(0));
		// The Move option puts the frame into TYPE_EDIT, where dragging between cells is enabled.
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_opr_move).performClick();
		assertEquals(FrameImageView.TYPE_EDIT, frame.type);
		Rect from = frame.getElement(0).borderRect;
		Rect to = frame.getElement(1).borderRect;
		// Dragging from cell 0's centre to cell 1's centre must swap their files.
		drag(frame, MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
		drag(frame, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY());
		drag(frame, MotionEvent.ACTION_UP, to.centerX(), to.centerY());
		assertTrue(frame.getViewBitmap(0).getFilePath().endsWith("b.jpg"));
		assertTrue(frame.getViewBitmap(1).getFilePath().endsWith("a.jpg"));
		// After the finish button and one second of looper time, the frame is back in TYPE_MOVE.
		activity.findViewById(R.id.proedit_button_move_finish).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(FrameImageView.TYPE_MOVE, frame.type);
	}

	@Test
	public void dragsMovableSplitLineWithinItsLimits() throws Exception {
		PhotoShakeProEditorActivity activity = editor(0);
		FrameImageView frame = frame(activity);
		openMenu(activity, "frame");
		// The first child of frameAdjustLocView is the slider for the movable line, and its thumb
		// is dragged from the middle to the right edge.
		MySeekBar bar = (MySeekBar) field(activity, "frameAdjustLocView", ViewGroup.class).getChildAt(0);
		int y = bar.getHeight() / 2;
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, y);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, y);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, y);
		// the line at 0.5 stops 0.2 before its neighbour at 1
		assertEquals(0.8f, frame.getFrameData().getBoundarList().get(1).getSplitPercent(), 0.001f);
		// The cells next to the line sit half the paint width on either side of it. Example: width
		// 600 and paint width 10 give 480 - 5 = 475 and 485.
		assertEquals((int) (frame.getWidth() * 0.8f - frame.paintWidth / 2), frame.getElement(0).borderRect.right, 1);
		assertEquals((int) (frame.getWidth() * 0.8f + frame.paintWidth / 2), frame.getElement(1).borderRect.left, 1);
	}

	@Test
	public void changesFrameRatioStyleAndBorder() throws Exception {
		PhotoShakeProEditorActivity activity = editor(0);
		FrameImageView frame = frame(activity);
		openMenu(activity, "frame");
		// Frame tile 5 must load f06, whose four cells fill the quarters of the square.
		tile(activity, 5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("f06", frame.getFrameData().getId());
		assertEquals(4, frame.getElementCount());
		// outer lines take the whole border, the inner ones half of it
		int side = DisplaySupport.dipToPx(activity, 315);
		float border = frame.paintWidth;
		assertEquals(new Rect((int) border, (int) border, (int) (side / 2f - border / 2), (int) (side / 2f - border / 2)),
				frame.getElement(0).borderRect);
		assertEquals(new Rect((int) (side / 2f + border / 2), (int) (side / 2f + border / 2), (int) (side - border),
				(int) (side - border)), frame.getElement(3).borderRect);

		openMenu(activity, "ratio");
		// Ratio tile 5 makes height over width 9/16, with 16 allowed for rounding. With side 315
		// the height is 177, so cell 2 spans top 93 to bottom 167.
		tile(activity, 5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16 * frame.getHeight(), 9 * frame.getWidth(), 16);
		int height = (int) (9f / 16 * side);
		assertEquals((int) (height / 2f + border / 2), frame.getElement(2).borderRect.top);
		assertEquals((int) (height - border), frame.getElement(2).borderRect.bottom);
		assertEquals((int) (side - border), frame.getElement(3).borderRect.right);

		openMenu(activity, "style");
		// Style tile 1 makes the pixel at (1,1) black. The picture button then lists backgrounds,
		// and tile 1 picks bg02.
		tile(activity, 1).performClick();
		assertEquals(Color.BLACK, pixel(frame, 1, 1));
		field(activity, "menuFrameSelect", View.class).findViewById(R.id.button_picture).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tile(activity, 1).performClick();
		assertEquals("background/pro/bg02.png", frame.cacheBackPictures);
		assertEquals(0xffb3e5fc, pixel(frame, 1, 1));

		openMenu(activity, "edit");
		View menu = field(activity, "menuFrameSelect", View.class);
		((SeekBar) menu.findViewById(R.id.seekbar_framewidth)).setProgress(50);
		((SeekBar) menu.findViewById(R.id.seekbar_framecorner)).setProgress(100);
		// Progress 50 must give half the maximum border width, and progress 100 the full corner
		// radius.
		assertEquals(frame.maxPaintWidth / 2f, frame.paintWidth, 0.5f);
		assertEquals(frame.maxPaintCorner, frame.corner, 0.5f);
		// Cell 0's left edge is an outer line, so it takes the whole border width.
		assertEquals((int) (frame.maxPaintWidth / 2f), frame.getElement(0).borderRect.left);
	}

	@Test
	public void exportsAtChosenRatioAndGoesHome() throws Exception {
		PhotoShakeProEditorActivity activity = editor(0);
		FrameImageView frame = frame(activity);
		frame.getElement(0).setFileAndLoadPicture(jpeg("a.jpg", 300, 200).getPath());
		openMenu(activity, "ratio");
		tile(activity, 4).performClick();
		// The ratio from tile 4 must still hold after the menu is closed with cancel.
		field(activity, "menuFrameSelect", View.class).findViewById(R.id.button_ratio_cancel).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.proedit_button_next).performClick();
		Intent export = null;
		// The next button finishes its work in the background, so this polls up to 200 times at 50
		// ms, about ten seconds.
		for (int i = 0; i < 200 && export == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			export = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(PhotoExportActiviy.class.getName(), export.getComponent().getClassName());
		Bitmap png = BitmapFactory.decodeFile(AppFilePath.EXPORT_IMAGE_TMP_PATH(activity));
		// 3:4, shorter side 640
		assertEquals(640, png.getWidth());
		assertEquals(853, png.getHeight(), 2);
		assertEquals(png.getHeight(), export.getIntExtra("instapicwidth", 0));

		// A volume key is not consumed and starts nothing. Back must start the home screen with
		// FLAG_ACTIVITY_CLEAR_TOP as its only flag.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoShakeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}

	@Test
	public void resumesLastProEdit() throws Exception {
		// Frame index 5 is the f06 frame. The test loads a photo into cell 2, pans it, picks ratio
		// tile 4 and records the matrix.
		ActivityController<PhotoShakeProEditorActivity> first = Robolectric.buildActivity(
				PhotoShakeProEditorActivity.class, new Intent().putExtra("extra-selected-frame-index", 5)).setup().visible();
		FrameImageView frame = frame(first.get());
		String path = jpeg("a.jpg", 300, 200).getPath();
		frame.getElement(2).setFileAndLoadPicture(path);
		touch(frame.getElement(2), MotionEvent.ACTION_DOWN, 20, 20);
		touch(frame.getElement(2), MotionEvent.ACTION_MOVE, 50, 60);
		touch(frame.getElement(2), MotionEvent.ACTION_UP, 50, 60);
		openMenu(first.get(), "ratio");
		tile(first.get(), 4).performClick();
		float[] moved = new float[9];
		frame.getElement(2).matrix.getValues(moved);
		// The first editor is paused and stopped before the home screen's last-edit mode is used.
		// The resumed editor must show the same frame, file, matrix and layout.
		first.pause().stop();

		Intent last = fromHome(R.id.mode_selected_btn_lastopr);
		assertEquals(PhotoShakeProEditorActivity.class.getName(), last.getComponent().getClassName());
		PhotoShakeProEditorActivity activity = Robolectric.buildActivity(PhotoShakeProEditorActivity.class, last)
				.setup().visible().get();
		frame = frame(activity);
		// Waits up to about ten seconds for the resumed frame to finish loading its data.
		for (int i = 0; i < 200 && !frame.dataLoadFiished; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("f06", frame.getFrameData().getId());
		assertEquals(path, frame.getViewBitmap(2).getFilePath());
		float[] restored = new float[9];
		frame.getElement(2).matrix.getValues(restored);
		assertArrayEquals(moved, restored, 0.01f);
		// The restored layout must keep width to height at 3:4, within 4 px.
		assertEquals(3 * frame.getLayoutParams().height, 4 * frame.getLayoutParams().width, 4);
	}

	/** Opens the home screen's mode dialog and taps the given mode; gives the intent it sends. */
	static Intent fromHome(int button) {
		// The begin button opens the mode dialog. The intent the mode button sends is returned,
		// not started.
		PhotoShakeActivity home = Robolectric.buildActivity(PhotoShakeActivity.class).setup().get();
		home.findViewById(R.id.main_activity_button_begin_pick).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	static void openMenu(PhotoShakeProEditorActivity activity, String tag) {
		// The menu button is found by its tag anywhere in the decor view. One second of looper
		// time lets delayed posts run.
		activity.getWindow().getDecorView().findViewWithTag(tag).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static View tile(PhotoShakeProEditorActivity activity, int position) throws Exception {
		View menu = field(activity, "menuFrameSelect", View.class);
		// The tile row is element_scroll_view when present; otherwise it is the first child of
		// style_contain_view.
		RecyclableHorizontalScrollView row = (RecyclableHorizontalScrollView) menu.findViewById(R.id.element_scroll_view);
		if (row == null)
			row = (RecyclableHorizontalScrollView) ((ViewGroup) menu.findViewById(R.id.style_contain_view)).getChildAt(0);
		// The row only holds children near its scroll position. Scrolling by item 0's width times
		// position brings the tile in; example: position 5 with width 100 scrolls to 500 and looks
		// for tag 20005.
		row.scrollTo(row.getAdapter().getItemWidth(0) * position, 0);
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i).getTag().equals(20000 + position))
				return row.getChildAt(i);
		}
		throw new AssertionError("no tile " + position);
	}

	static int pixel(FrameImageView frame, int x, int y) {
		// Reads from the frame's rendered edit image, in bitmap coordinates.
		Bitmap image = frame.getEditImage();
		return image.getPixel(x, y);
	}

	static void drag(FrameImageView frame, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// the drag listener reads screen coordinates, the frame sits under the 50 dp spacer
		MotionEvent e = MotionEvent.obtain(now, now, action, frame.getLeft() + x,
				frame.getTop() + DisplaySupport.dipToPx(frame.getContext(), 50) + y, 0);
		// obtain sets both the raw and the view-local coordinates to the screen point. setLocation
		// then changes only the local ones, so raw stays in screen space.
		e.setLocation(x, y);
		frame.dispatchTouchEvent(e);
		e.recycle();
	}

	static <T> T field(Object o, String name, Class<T> type) throws Exception {
		// Only fields declared on the object's own class are found; an inherited field makes
		// getDeclaredField throw NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return type.cast(f.get(o));
	}

	static PhotoShakeProEditorActivity editor(int frameIndex) {
		// Opens the pro editor on the given frame with no photos picked.
		return Robolectric.buildActivity(PhotoShakeProEditorActivity.class,
				new Intent().putExtra("extra-selected-frame-index", frameIndex)).setup().visible().get();
	}

	static FrameImageView frame(PhotoShakeProEditorActivity activity) throws Exception {
		return field(activity, "framedisplayView", FrameImageView.class);
	}

	static File jpeg(String name, int w, int h) throws Exception {
		// The file goes in the external storage root.
		return jpeg(new File(Environment.getExternalStorageDirectory(), name), w, h);
	}

	static File jpeg(File file, int w, int h) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 40, 40));
		// FileOutputStream throws if the parent folder does not exist, which is why the camera
		// test creates it first.
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Sends a single-pointer event, then recycles it after dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_UP, 10, 10);
		// Idles so any dialog the tap opens is shown before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pinch(View v, float from, float to) {
		// Both fingers sit on a horizontal line through the view's centre, placed symmetrically
		// around c.
		float c = v.getWidth() / 2f;
		float y = v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
		}
		// Steps are first finger down, second finger down, move apart, second finger up. With from
		// 40 and to 80 the fingers go from c ± 20 to c ± 40.
		float[][] steps = { { from, 0 }, { from, 1 }, { to, 2 }, { to, 3 } };
		// Pointer index 1 is shifted into the action, so these events refer to the second finger.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) };
		for (int s = 0; s < 4; s++) {
			float d = steps[s][0] / 2;
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
			coords[0] = new MotionEvent.PointerCoords();
			coords[0].x = c - d;
			coords[0].y = y;
			coords[1] = new MotionEvent.PointerCoords();
			coords[1].x = c + d;
			coords[1].y = y;
			// The first event carries one pointer, so only props[0] and coords[0] are used.
			int count = s == 0 ? 1 : 2;
			MotionEvent e = MotionEvent.obtain(now, now, actions[s], count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		// A final single-pointer up at the centre ends the gesture.
		touch(v, MotionEvent.ACTION_UP, c, y);
	}
}
