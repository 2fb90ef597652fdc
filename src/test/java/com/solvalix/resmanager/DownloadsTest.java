/*
 * Robolectric tests for resource browsing and downloading, each run against a local HTTP server
 * that is started once per class. Every test starts by closing the database and clearing the
 * database and download-manager singletons, so nothing carries over between tests. Work runs on
 * background threads, so waitFor polls a condition while draining the main looper, and
 * thumbsLoaded joins the adapter's loader threads. The helpers bean, downloaded and ids build
 * resource records, install one without the network and list ids for compact asserts. The tests
 * cover batch paging, thumbnail cell reuse, queued downloads with failure counts, deletion,
 * DownloadService notifications and the database queries.
 */
package com.solvalix.resmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvalix.photoshake.activity.frame.BackgroundBrowserActivity;
import com.solvalix.photoshake.adapter.frame.BackgroundBrowserAdapter;
import com.solvalix.photoshake.download.DownloadService;
import com.solvalix.resmanager.activity.ResBatchActivity;
import com.solvalix.resmanager.activity.ResBrowserActivity;
import com.solvalix.resmanager.bean.ResImageBean;
import com.solvalix.resmanager.constant.Define.ResType;
import com.solvalix.resmanager.constant.Define;
import com.solvalix.resmanager.db.ResDBService;
import com.solvalix.resmanager.http.OneByOneDownloadInterface;
import com.solvalix.resmanager.http.ResDownloadManager;
import com.solvalix.resmanager.http.ResImageDownloader;
import com.solvalix.util.zip.ZipUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kankan.wheel.R;

import standin.ResServer;

/** The download jobs, then the rules they rest on, against the stand-in resource server, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * Shared by every test in the class; url is the server's base address, ending in a slash, that
	 * bean builds zip URLs from.
	 */
	static HttpServer server;
	public static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS choose a free port, and the chosen one is read back from the server's
		// address.
		server = ResServer.start(0, new File("stubs/standin/resserver"));
		url = "http://localhost:" + server.getAddress().getPort() + "/";
		// The system property under Define.RES_SERVER_KEY points the resource code at this server.
		System.setProperty(Define.RES_SERVER_KEY, url);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		// Clearing the property keeps later test classes from reaching a stopped server.
		System.clearProperty(Define.RES_SERVER_KEY);
	}

	@Before
	public void fresh() throws Exception {
		freshSingletons();
	}

	public static void freshSingletons() throws Exception {
		// Closes the open database before its singleton is dropped; if none exists yet,
		// getInstance creates one first.
		ResDBService.getInstance(context()).close();
		// Nulls each class's static field named instance by reflection, so the next getInstance
		// builds a new object; this throws if the field is renamed.
		for (Class<?> c : new Class<?>[] { ResDBService.class, ResDownloadManager.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 500 × 20 ms, about 10 s, draining the main looper between checks; the final
		// assert fails the test if the condition never holds.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static ResBrowserActivity browser(String type, String batch) {
		Intent intent = new Intent(context(), ResBrowserActivity.class).putExtra("RES_TYPE_KEY", type)
				.putExtra("batch_id", batch);
		return Robolectric.buildActivity(ResBrowserActivity.class, intent).setup().get();
	}

	@Test
	public void browseBatchesPageByPageThenOpenOne() throws Exception {
		// Clicking the first cell of the frame grid starts the batch list for the JIGFREE type.
		Intent intent = new Intent(context(), BackgroundBrowserActivity.class).putExtra("requestCode", 2001);
		BackgroundBrowserActivity frames = Robolectric.buildActivity(BackgroundBrowserActivity.class, intent).setup().get();
		((GridView) frames.findViewById(R.id.frame_activity_gridview)).performItemClick(null, 0, 0);
		intent = shadowOf(frames).getNextStartedActivity();
		assertEquals("JIGFREE", intent.getStringExtra("RES_TYPE_KEY"));
		ResBatchActivity activity = Robolectric.buildActivity(ResBatchActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.res_batch_view_listview);
		final View more = activity.findViewById(R.id.res_batch_view_loadinglayout);
		// The first page holds one batch while the load-more row stays visible; clicking it loads
		// a second batch, after which the row is hidden.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.GONE, more.getVisibility());

		// Opening the first batch starts the resource browser with that batch's id.
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResBrowserActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("free1", next.getStringExtra("batch_id"));
	}

	// waits for the thumbnail loads that the frame grid's adapter has started, then shows their results
	static void thumbsLoaded() throws Exception {
		// Joins threads whose class name begins with the adapter's class name, which covers its
		// own Thread subclasses only; a loader run as a plain Thread would not be waited for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(BackgroundBrowserAdapter.class.getName()))
				t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void frameCellReusedWhileScrollingGetsNoStaleThumbnail() throws Exception {
		Intent intent = new Intent(context(), BackgroundBrowserActivity.class).putExtra("requestCode", 2001);
		BackgroundBrowserActivity frames = Robolectric.buildActivity(BackgroundBrowserActivity.class, intent).setup().get();
		GridView grid = (GridView) frames.findViewById(R.id.frame_activity_gridview);
		BackgroundBrowserAdapter adapter = (BackgroundBrowserAdapter) grid.getAdapter();
		// Binding position 1 with no convert view creates the cell that is reused below.
		ImageView cell = (ImageView) adapter.getView(1, null, grid);
		adapter.mBusy = true; // a fling reuses the cell for the next frame, whose thumbnail waits
		adapter.getView(2, cell, grid);
		thumbsLoaded();
		// While the adapter is busy, the reused cell's old thumbnail is cleared to a null bitmap
		// instead of staying on screen.
		assertEquals(null, ((BitmapDrawable) cell.getDrawable()).getBitmap());
		adapter.mBusy = false;
		// Binding the same cell again once the adapter is no longer busy loads the thumbnail for
		// position 2.
		adapter.getView(2, cell, grid);
		thumbsLoaded();
		assertTrue(((BitmapDrawable) cell.getDrawable()).getBitmap() != null);
	}

	@Test
	public void pickedResourcesDownloadOneByOneAndFailureIsCounted() throws Exception {
		ResBrowserActivity activity = browser("JIGFREE", "free1");
		final GridView grid = (GridView) activity.findViewById(R.id.res_browser_activity_gridview);
		// Batch free1 lists three resources.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 2, 2); // its zip is missing on the server
		activity.findViewById(R.id.res_browser_activity_download_button).performClick();
		// After Download is pressed, the grid shows the two queued items, each with a progress
		// bar.
		assertEquals(2, grid.getAdapter().getCount()); // the queue, each with its progress
		assertTrue(grid.getAdapter().getView(0, null, grid).findViewById(R.id.res_image_download_view_progressbar) != null);
		// Waits until the latest dialog is no longer the progress dialog, which means the result
		// dialog has replaced it.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1 download(s) failed", shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first pick's zip is unpacked into the folder for its type and id, and only that item
		// is recorded as downloaded.
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".FotoShakeRes/JIGFREE/free1_a/background.jpg").exists());
		assertEquals(1, ResDBService.getInstance(activity).getDownloadedResList(Define.ResType.JIGFREE).size());
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals(View.VISIBLE, first.findViewById(R.id.res_browser_downloaded_icon).getVisibility());
	}

	// as if downloaded earlier
	static ResImageBean downloaded(String id) throws Exception {
		// Unpacks the server's zip directly into the resource's folder and records it as
		// downloaded, without any HTTP request.
		ResImageBean res = bean(id, ResType.JIGFREE, true);
		ZipUtil.upZipFile(new File("stubs/standin/resserver/JIGFREE/free1/" + id + ".zip"), res.resPath());
		ResDBService.getInstance(context()).insertResImage(res);
		return res;
	}

	@Test
	public void longClickDeletesDownloadedResource() throws Exception {
		ResImageBean res = downloaded("free1_b");
		ResBrowserActivity activity = browser("JIGFREE", "free1");
		final GridView grid = (GridView) activity.findViewById(R.id.res_browser_activity_gridview);
		waitFor(() -> grid.getAdapter().getCount() == 3);

		// Long-clicking position 1 and confirming removes the files, the database row and the
		// downloaded mark.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(res.resPath()).exists());
		assertTrue(ResDBService.getInstance(activity).getDownloadedResList(Define.ResType.JIGFREE).isEmpty());
		View item = grid.getAdapter().getView(1, null, grid);
		assertEquals(View.GONE, item.findViewById(R.id.res_browser_downloaded_icon).getVisibility());
	}

	private Notification finishedNotification(String zip) throws Exception {
		// Registers 1000 total, free and available blocks so the service's free-space check
		// passes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		Intent intent = new Intent(context(), DownloadService.class).putExtra("downloadUrl", url + zip);
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for the progress notification to appear, then advances the main looper in 500 ms
		// steps until it is removed.
		waitFor(() -> shadowOf(nm).getNotification(19172439) != null);
		// the progress notification goes 2 s after the download has ended, the result comes with it
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shadowOf(nm).getNotification(19172439) == null;
		});
		// the result is notified just after on the service's worker thread
		java.lang.reflect.Field looper = DownloadService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(service)).idle();
		// The result notification is posted under the app_name string id; this returns null when
		// none was posted.
		return shadowOf(nm).getNotification(com.blundell.test.R.string.app_name);
	}

	@Test
	public void downloadServiceUnzipsPackAndReportsFinished() throws Exception {
		Notification finished = finishedNotification("iap/backgrounds.zip");
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".FotoShakeRes/.res/pack1/background.jpg").exists());
		assertEquals("Download finished", shadowOf(finished).getContentText().toString());
	}

	@Test
	public void downloadServiceFailureIsNotReportedFinished() throws Exception {
		// A zip the server does not have leads to no result notification at all.
		assertEquals(null, finishedNotification("iap/missing.zip"));
	}

	@Test
	public void downloadServiceWarnsOfNoRoomWithoutSayingFinished() throws Exception {
		// With zero free and available blocks, the service posts a notification under the result
		// id whose ticker reads Warning.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
		Intent intent = new Intent(context(), DownloadService.class).putExtra("downloadUrl", url + "iap/backgrounds.zip");
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(com.blundell.test.R.string.app_name) != null);
		assertEquals("Warning", shadowOf(nm).getNotification(com.blundell.test.R.string.app_name).tickerText.toString());
	}

	static ResImageBean bean(String id, ResType type, boolean downloaded) {
		// The folder is the id up to its first underscore. For example, free1_a of JIGFREE gives
		// url + "JIGFREE/free1/free1_a.zip" and the same path ending in .png for the thumbnail; an
		// id without an underscore, such as it's, is its own folder.
		String zip = url + type + "/" + id.replaceAll("_.*", "") + "/" + id + ".zip";
		return new ResImageBean(id, type, zip.replace(".zip", ".png"), zip, downloaded);
	}

	static List<String> ids(List<ResImageBean> list) {
		List<String> ids = new ArrayList<String>();
		for (ResImageBean res : list)
			ids.add(res.getResId());
		return ids;
	}

	@Test
	public void databaseListsByTypeAndState() throws Exception {
		ResDBService db = ResDBService.getInstance(context());
		db.insertResImage(bean("free1_a", ResType.JIGFREE, true));
		db.insertResImage(bean("free1_b", ResType.JIGFREE, true));
		db.insertResImage(bean("temp1_a", ResType.JIGTEMP, true));
		// The apostrophe checks that an id with a quote character is stored and read back intact.
		db.insertResImage(bean("it's", ResType.JIGFREE, false));
		// The list is filtered by type and puts the later insert first.
		assertEquals("[free1_b, free1_a]", ids(db.getDownloadedResList(ResType.JIGFREE)).toString());
		assertEquals("[temp1_a]", ids(db.getDownloadedResList(ResType.JIGTEMP)).toString());
		assertEquals("[it's]", ids(db.getUnDownloadResList()).toString());

		// Inserting free1_a again as not downloaded replaces its state, moving it from the
		// downloaded list to the other list instead of adding a second row.
		db.insertResImage(bean("free1_a", ResType.JIGFREE, false));
		db.deleteResImage(bean("it's", ResType.JIGFREE, false));
		assertEquals("[free1_b]", ids(db.getDownloadedResList(ResType.JIGFREE)).toString());
		assertEquals("[free1_a]", ids(db.getUnDownloadResList()).toString());
	}

	@Test
	public void queueRunsOneAtATimeAndCountsFailures() throws Exception {
		final List<String> events = new ArrayList<String>();
		ResDownloadManager manager = ResDownloadManager.getInstance();
		manager.setmContext(context());
		manager.setOneByOneDownloadInterface(new OneByOneDownloadInterface() {
			public void oneDownloadCompleted(ResImageDownloader d) {
				events.add("done " + d.get_image().getResId());
			}

			public void oneDownloadFailed(ResImageDownloader d) {
				events.add("failed " + d.get_image().getResId());
			}

			public void allDownloadCompleted() {
				events.add("all");
			}
		});
		for (String id : new String[] { "free1_a", "free1_c", "free1_b" })
			manager.addDownload(new ResImageDownloader(context(), bean(id, ResType.JIGFREE, false)));
		// free1_a is queued a second time.
		manager.addDownload(new ResImageDownloader(context(), bean("free1_a", ResType.JIGFREE, false)));
		manager.startDownloadList(null, null);
		// Right after the start, the not-downloaded list holds free1_a once.
		assertEquals("[free1_a]", ids(ResDBService.getInstance(context()).getUnDownloadResList()).toString());

		waitFor(() -> events.contains("all"));
		// Callbacks arrive one at a time in queue order, with free1_c failing, then free1_b
		// completing, then the all-done callback.
		assertEquals("[failed free1_c, done free1_b, all]", events.toString());
		assertEquals("1 download(s) failed", ShadowToast.getTextOfLatestToast());
		// Both free1_b and free1_a end up downloaded, listed later-first.
		assertEquals("[free1_b, free1_a]", ids(ResDBService.getInstance(context()).getDownloadedResList(ResType.JIGFREE)).toString());
	}

	@Test
	public void downloaderThatCannotStartFailsAndTheQueueGoesOn() throws Exception {
		ResDownloadManager manager = ResDownloadManager.getInstance();
		manager.setmContext(context());
		// This downloader's start throws IOException, so it must be counted as a failure while the
		// queue still goes on to download free1_b.
		manager.addDownload(new ResImageDownloader(context(), bean("free1_a", ResType.JIGFREE, false)) {
			@Override
			public void start() throws IOException {
				throw new IOException("disk I/O error");
			}
		});
		manager.addDownload(new ResImageDownloader(context(), bean("free1_b", ResType.JIGFREE, false)));
		manager.startDownloadList(null, null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("1 download(s) failed", ShadowToast.getTextOfLatestToast());
		assertEquals("[free1_b]", ids(ResDBService.getInstance(context()).getDownloadedResList(ResType.JIGFREE)).toString());
	}
}
