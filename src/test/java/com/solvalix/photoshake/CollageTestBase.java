/*
 * Shared setup for the collage tests at xhdpi with native graphics. Before each test it resets the
 * pick manager, writes eight one-colour JPEGs under the app's files folder and registers Media
 * under the media authority. The static helpers chain into the usual path: pick opens the folder
 * screen, taps its first folder, waits through started for the import screen and taps photos;
 * create presses Create and starts the editor; editor does both. started polls the main looper
 * because those screens post their next step from background work.
 */
package com.solvalix.photoshake;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.solvalix.photoshake.activity.editor.PhotoShakeEditorActivity;
import com.solvalix.photoshake.activity.importer.SysPhotoFolderActivity;
import com.solvalix.photoshake.activity.importer.SysPhotoImportActivity;
import com.solvalix.photoshake.constant.CollageConstant;
import com.solvalix.photoshake.data.PhotoPickManager;
import com.solvalix.photoshake.view.model.PhotoShakeModelView;
import com.solvalix.photoshake.widget.STapViewManageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Eight JPEG photos of one colour each in one folder, served by a MediaStore provider (row i + 1 is paths[i]).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CollageTestBase {
	/**
	 * Photo i is filled with COLORS[i], and tests compare decoded centres against these values.
	 */
	static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA,
			Color.BLACK, Color.GRAY };
	/**
	 * Public and static so Media, which the framework instantiates itself, and the pro tests can
	 * read or replace it. It is cleared before each test.
	 */
	public static final List<String> paths = new ArrayList<String>();

	public static class Media extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Projection, selection and sort are not used. Row ids start at 1, so row i + 1 is
		 * paths[i], and every row is in bucket Camera. A URI ending in digits, such as
		 * .../media/1, returns only that row (paths[0]); any other URI lists every photo.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "bucket_display_name", "_data" });
			String id = uri.getLastPathSegment();
			for (int i = 0; i < paths.size(); i++)
				if (!id.matches("\\d+") || Integer.parseInt(id) == i + 1)
					c.addRow(new Object[] { i + 1, "Camera", paths.get(i) });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes change nothing: insert gives null, and delete and update report zero rows.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void makePhotos() throws Exception {
		// The pick manager singleton outlives a test, so it is emptied along with paths before new
		// photos are made.
		PhotoPickManager.getInstance().clear();
		paths.clear();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/Camera");
		dir.mkdirs();
		for (int i = 0; i < COLORS.length; i++) {
			// Each photo is 300x400 at JPEG quality 95. assertColor's per-channel tolerance
			// absorbs the compression error.
			Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
			b.eraseColor(COLORS[i]);
			File f = new File(dir, "p" + i + ".jpg");
			FileOutputStream os = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 95, os);
			os.close();
			paths.add(f.getPath());
		}
		Robolectric.setupContentProvider(Media.class, "media");
		// the last collage's copies go to a fixed /sdcard folder: this test's own storage instead of the host's
		CollageConstant.SDCARD_COLLAGE_LASTOPR_TEMP_FOLDER_NAME = Environment.getExternalStorageDirectory() + "/Solvalix/PHOTOSHAKE/COLLAGE/.Temp/";
	}

	static PhotoShakeEditorActivity editor(int... photos) throws Exception {
		return create(pick(new android.content.Intent(RuntimeEnvironment.getApplication(), SysPhotoFolderActivity.class), photos));
	}

	static STapViewManageView grid(PhotoShakeEditorActivity editor) {
		// Casts the editor area's first child to the grid-mode view and returns its cell
		// container. The cast fails if the editor is in free mode.
		return ((PhotoShakeModelView) ((ViewGroup) editor.findViewById(R.id.editor_area_layout)).getChildAt(0)).mDragLayer;
	}

	/**
	 * The colour is the photo's within JPEG error.
	 */
	static void assertColor(int expected, int actual) {
		// Each channel may differ by at most 11, and the failure message shows the actual colour
		// in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 12 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
	}

	static int centre(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static <T extends Activity> T start(Class<T> c, android.content.Intent intent) {
		// setup runs create, start and resume; visible attaches the window, so views get laid out
		// and clicks and touches reach them.
		return Robolectric.buildActivity(c, intent).setup().visible().get();
	}

	/**
	 * Runs the main looper until the activity has started another (background work posts back).
	 */
	static android.content.Intent started(Activity a) throws InterruptedException {
		// Polls up to 300 times with 20 ms pauses, about six seconds in all, and gives null on
		// timeout. Callers assert the result is not null.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			android.content.Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(20);
		}
		return null;
	}

	/**
	 * Opens the first folder and picks the given photos there; returns the import screen.
	 */
	static SysPhotoImportActivity pick(android.content.Intent folderIntent, int... photos) throws Exception {
		SysPhotoFolderActivity folder = start(SysPhotoFolderActivity.class, folderIntent);
		((GridView) folder.findViewById(R.id.sys_photo_folder_gridview)).performItemClick(null, 0, 0);
		android.content.Intent importIntent = started(folder);
		assertNotNull(importIntent);
		SysPhotoImportActivity screen = start(SysPhotoImportActivity.class, importIntent);
		// Each position is also passed as the item id.
		for (int p : photos)
			((GridView) screen.findViewById(R.id.sdcard)).performItemClick(null, p, p);
		return screen;
	}

	/**
	 * Create on the import screen, then the editor it opens.
	 */
	static PhotoShakeEditorActivity create(SysPhotoImportActivity screen) throws Exception {
		screen.findViewById(R.id.button2).performClick();
		android.content.Intent editor = started(screen);
		assertNotNull(editor);
		return start(PhotoShakeEditorActivity.class, editor);
	}
}
