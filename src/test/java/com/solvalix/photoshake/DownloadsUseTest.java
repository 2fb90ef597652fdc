/*
 * Before each test, downloads one background package through the download manager from a local
 * server that DownloadsTest starts once for the class. The test then applies it from the grid
 * editor's background browser and checks where the package was unpacked and how FrameManager lists
 * it.
 */
package com.solvalix.photoshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.solvalix.photoshake.activity.editor.PhotoShakeEditorActivity;
import com.solvalix.photoshake.activity.frame.BackgroundBrowserActivity;
import com.solvalix.photoshake.data.FrameManager;
import com.solvalix.resmanager.DownloadsTest;
import com.solvalix.resmanager.bean.ResImageBean;
import com.solvalix.resmanager.constant.Define;
import com.solvalix.resmanager.http.ResDownloadManager;
import com.solvalix.resmanager.http.ResImageDownloader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import kankan.wheel.R;

/** A background downloaded from the stand-in server is listed first and applies in the grid editor. */
public class DownloadsUseTest extends CollageTestBase {

	@BeforeClass
	public static void startServer() throws Exception {
		DownloadsTest.startServer();
	}

	@AfterClass
	public static void stopServer() {
		DownloadsTest.stopServer();
	}

	ResImageDownloader downloader;

	@Before
	public void download() throws Exception {
		// Resets the download singletons, then builds a downloader whose bean names both a .png
		// and a .zip at the same base URL.
		DownloadsTest.freshSingletons();
		String url = DownloadsTest.url + "JIGTEMP/temp1/temp1_a";
		downloader = new ResImageDownloader(RuntimeEnvironment.getApplication(), new ResImageBean(
				"temp1_a", Define.ResType.JIGTEMP, url + ".png", url + ".zip", false));
		ResDownloadManager.getInstance().setmContext(RuntimeEnvironment.getApplication());
		ResDownloadManager.getInstance().addDownload(downloader);
		ResDownloadManager.getInstance().startDownloadList(null, null);
		// Blocks until the downloader reports completion, so each test starts with the package on
		// disk.
		DownloadsTest.waitFor(() -> downloader.is_completed());
	}

	@Test
	public void downloadedBackgroundAppliesInEditor() throws Exception {
		PhotoShakeEditorActivity editor = editor(0, 1);
		editor.findViewById(R.id.frame_button).performClick();
		Intent browse = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The browser is started by hand from the intent the frame button sent, because
		// Robolectric launches no activity by itself.
		BackgroundBrowserActivity browser = start(BackgroundBrowserActivity.class, browse);
		((GridView) browser.findViewById(R.id.frame_activity_gridview)).performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// The browser's result is handed back to the editor explicitly, paired with the request
		// intent.
		shadowOf(editor).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		// The top-left pixel of the grid's background frame must match this exact colour.
		assertEquals(0xFFD9C84A, grid(editor).getBackgroundFrame().getPixel(0, 0));

		// unpacked where the frame list finds it, the zip removed
		String path = downloader.get_image().resPath();
		assertTrue(new File(path, "icon.png").exists());
		assertFalse(new File(path + ".zip").exists());
		// The downloaded background must come first in the model frame list.
		assertEquals(path + "/background.png", FrameManager.getInstance().getModelFrameList(editor, true).get(0));
		assertTrue(new File(path, "background.png").exists());
	}
}
