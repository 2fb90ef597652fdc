/*
 * Robolectric tests for the pro editor's rules. They check that the frame files load with their
 * split lines and cells, that dragging a split line stops short of its neighbours, and that a
 * fresh start ignores the cached frame and ratio while cached picture JSON still parses. They also
 * check that a resumed editor whose cached background file is gone stays white, and that a file
 * URI maps back to its path. Editors, menus, fields, touches and pixels come from the ProJobsTest
 * helpers, and slide drives a seek bar with a full touch gesture.
 */
package com.solvalix.photoshakepro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.solvalix.photoshake.config.ProModeCache;
import com.solvalix.photoshake.widget.MySeekBar;
import com.solvalix.photoshake.widget.VerticalSeekBar;
import com.solvalix.photoshakepro.activity.editor.PhotoShakeProEditorActivity;
import com.solvalix.photoshakepro.data.Boundaries;
import com.solvalix.photoshakepro.data.CustomBitmap;
import com.solvalix.photoshakepro.data.FrameData;
import com.solvalix.photoshakepro.data.FrameDataLoader;
import com.solvalix.photoshakepro.data.FrameImageView;
import com.solvalix.photoshakepro.data.FrameRects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProRulesTest {

	@Test
	public void parsesFrameFiles() {
		List<FrameData> frames = FrameDataLoader.getInstance().getFrameData(RuntimeEnvironment.getApplication());
		// Indexed by photo count, so only counts 0 to 5 fit; a frame with six or more photos would
		// throw ArrayIndexOutOfBoundsException here.
		int[] perPhotos = new int[6];
		for (FrameData f : frames)
			perPhotos[f.getPhotos()]++;
		// Twelve frames in all: three with two photos, four with three, three with four and two
		// with five.
		assertArrayEquals(new int[] { 0, 0, 3, 4, 3, 2 }, perPhotos);
		// Index 3 being f04 relies on the loader keeping the frame files in their order.
		FrameData f04 = frames.get(3);
		assertEquals("f04", f04.getId());
		// Boundary 4 of f04 has direction 0, splits at exactly one half and is movable.
		Boundaries line = f04.getBoundarList().get(4);
		assertEquals(0, line.getDirection());
		assertEquals(0.5f, line.getSplitPercent(), 0);
		assertEquals(1, line.getMovable());
		FrameRects left = f04.getRectList().get(0);
		// A cell names its edges by index into the frame's boundary list, here boundaries 0, 3, 1
		// and 5.
		assertArrayEquals(new int[] { 0, 3, 1, 5 },
				new int[] { left.getLeftId(), left.getTopId(), left.getRightId(), left.getBottomId() });
	}

	@Test
	public void splitLinesKeepTheirDistanceFromNeighbours() throws Exception {
		PhotoShakeProEditorActivity activity = ProJobsTest.editor(3);
		FrameImageView frame = ProJobsTest.frame(activity);
		ProJobsTest.openMenu(activity, "frame");
		ViewGroup bars = ProJobsTest.field(activity, "frameAdjustLocView", ViewGroup.class);
		MySeekBar across = (MySeekBar) bars.getChildAt(0);
		VerticalSeekBar upright = (VerticalSeekBar) bars.getChildAt(1);
		// Drags the horizontal bar from its middle to its left edge without moving vertically.
		slide(across, across.getWidth() / 2, 0, across.getHeight() / 2, across.getHeight() / 2);
		// Drags the vertical bar from its middle to its last pixel row.
		slide(upright, upright.getWidth() / 2, upright.getWidth() / 2, upright.getHeight() / 2, upright.getHeight() - 1);
		List<Boundaries> lines = frame.getFrameData().getBoundarList();
		// Both edge drags stop at 0.2 and 0.8 rather than 0 or 1, keeping a gap to the
		// neighbouring lines.
		assertEquals(0.2f, lines.get(1).getSplitPercent(), 0.001f);
		assertEquals(0.8f, lines.get(4).getSplitPercent(), 0.001f);
		slide(upright, upright.getWidth() / 2, upright.getWidth() / 2, upright.getHeight() / 2, 0);
		assertEquals(0.2f, lines.get(4).getSplitPercent(), 0.001f);
	}

	@Test
	public void freshStartIgnoresCacheAndCachedPicturesParse() throws Exception {
		ProModeCache cache = new ProModeCache(RuntimeEnvironment.getApplication());
		// The cache holds a different frame and a 16x9 ratio, so the asserts below show that
		// neither is applied.
		cache.saveString("pro_cache_frame", "{\"id\":\"f06\",\"photos\":4,\"boundaries\":[],\"rects\":[]}");
		cache.saveString("pro_cache_ratio", "16x9");
		PhotoShakeProEditorActivity activity = ProJobsTest.editor(0);
		FrameImageView frame = ProJobsTest.frame(activity);
		assertEquals("f01", frame.getFrameData().getId());
		// A square layout confirms that the cached 16x9 ratio was not used.
		assertEquals(frame.getLayoutParams().width, frame.getLayoutParams().height);

		// The first entry has an empty path and the second carries a 3x3 matrix written as nine
		// comma-separated floats.
		List<CustomBitmap> list = frame.getCustomBitmapList("[{\"imagepath\":\"\",\"matrix info\":\"\"},"
				+ "{\"imagepath\":\"/x.jpg\",\"matrix info\":\"[2.0, 0.0, 5.0, 0.0, 2.0, 7.0, 0.0, 0.0, 1.0]\"}]");
		// The empty entry still takes a slot, as null, so later entries keep their positions.
		assertNull(list.get(0));
		assertEquals("/x.jpg", list.get(1).getFilePath());
		assertArrayEquals(new float[] { 2, 0, 5, 0, 2, 7, 0, 0, 1 }, list.get(1).getMatrixValues(), 0);
	}

	@Test
	public void resumeWithItsDownloadedBackgroundGoneKeepsWhite() throws Exception {
		ProModeCache cache = new ProModeCache(RuntimeEnvironment.getApplication());
		// This cached background path is never written, so the file is absent when the editor
		// resumes.
		cache.saveString("pro_cache_back_picture", Environment.getExternalStorageDirectory() + "/.FotoShakeRes/JIGPRO/1");
		// The last-opr extra makes the editor start from the cached state.
		Intent last = new Intent().putExtra("last-opr", true);
		FrameImageView frame = ProJobsTest.frame(Robolectric.buildActivity(PhotoShakeProEditorActivity.class, last)
				.setup().visible().get());
		// Pixel (1, 1) is checked to be white.
		assertEquals(Color.WHITE, ProJobsTest.pixel(frame, 1, 1));
		// with a photo in a cell the background is restored once the photos are loaded
		cache.saveString("pro_cache_grid_pictures", "[{\"imagepath\":\"" + ProJobsTest.jpeg("a.jpg", 300, 200)
				+ "\",\"matrix info\":\"[1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0]\"}]");
		frame = ProJobsTest.frame(Robolectric.buildActivity(PhotoShakeProEditorActivity.class, last).setup().visible().get());
		// Polls for up to 200 × 50 ms, about 10 s, and drains the main looper each time so results
		// posted by the photo loading get applied.
		for (int i = 0; i < 200 && !frame.dataLoadFiished; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Color.WHITE, ProJobsTest.pixel(frame, 1, 1));
	}

	@Test
	public void galleryFileUriGivesItsPath() throws Exception {
		PhotoShakeProEditorActivity activity = ProJobsTest.editor(0);
		// Uri.fromFile encodes the space, so getPath has to return the decoded path.
		assertEquals("/sdcard/my photo.jpg", activity.getPath(Uri.fromFile(new File("/sdcard/my photo.jpg"))));
	}

	/**
	 * Sends down at (x0, y0), then move and up at (x1, y1), and finally idles the main looper so
	 * updates posted by the bar run before the caller asserts.
	 */
	static void slide(android.view.View bar, float x0, float x1, float y0, float y1) {
		ProJobsTest.touch(bar, MotionEvent.ACTION_DOWN, x0, y0);
		ProJobsTest.touch(bar, MotionEvent.ACTION_MOVE, x1, y1);
		ProJobsTest.touch(bar, MotionEvent.ACTION_UP, x1, y1);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
