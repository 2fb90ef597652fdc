/*
 * Robolectric tests that drive the export screens and the social sharing screen from end to end,
 * against a SocialStandIn started fresh in setUp whose per-service upload lists the tests read
 * back. setUp writes a 40 by 60 red PNG to the export temp path and keeps its bytes, so gallery
 * copies and shared photos can be compared with them. The share helper chains shareScreen,
 * clickRow, a Browser login and the post button, and uses waitFor to poll while the main looper is
 * drained. Later tests call PelreRoFactory sharers and the session stores directly, with callbacks
 * recorded into the results list.
 */
package com.solvalix.lib.sharekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrero.diguo.PelreRo;
import com.pelrero.diguo.PelreRoCallback;
import com.pelrero.diguo.PelreRoFactory;
import com.pelrero.flickr.android.FlickrSessionStore;
import com.pelrero.flickr.android.activity.SHFlickrCallbackActivity;
import com.pelrero.flickr.android.activity.SHFlickrOauthActivity;
import com.pelrero.qqspace.android.QQSpaceSessionStore;
import com.pelrero.sina.android.SinaSessionStore;
import com.pelrero.sina.android.activity.SHSinaCallbackActivity;
import com.pelrero.sina.android.activity.SHSinaOauthActivity;
import com.pelrero.twitter.android.TwitterSessionStore;
import com.pelrero.twitter.android.activity.SHTwitterCallbackActivity;
import com.pelrero.twitter.android.activity.SHTwitterOauthActivity;
import com.raldefen.android.common.app.FAppUtil;
import com.solvalix.lib.sharekit.activity.SKMainActivity;
import com.solvalix.lib.sharekit.activity.SKNewMainActivity;
import com.solvalix.photoshake.activity.export.PhotoExportActiviy;
import com.solvalix.photoshake.constant.AppFilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SocialStandIn;

/**
 * Native graphics mode makes Bitmap compress, decode and getPixel work on real pixels, which every
 * size and colour check below relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {
	/**
	 * A new one is started before each test, and its uploads are looked up by service key such as
	 * "twitter", "sina", "flickr" or "qqspace".
	 */
	private SocialStandIn standIn;
	private Application app;
	private String export;
	private byte[] picture;

	@Before
	public void setUp() throws Exception {
		standIn = SocialStandIn.start();
		app = RuntimeEnvironment.getApplication();
		// The app's Flickr callback URL, read from manifest metadata, is registered with standIn
		// under the "flickr" key before any screen is built.
		standIn.setCallback("flickr", FAppUtil.getMetaData(app, "FLICKR_CALLBACK_URL"));
		export = AppFilePath.EXPORT_IMAGE_TMP_PATH(app);
		// Every test begins with a 40 by 60 picture at the export path, and picture holds its PNG
		// bytes for byte-for-byte comparisons.
		picture = writePicture(export, 40, 60);
	}

	/**
	 * Creates the parent folders, overwrites path with a solid red w by h PNG, and returns the
	 * bytes as stored on disk, so callers compare against the file rather than the bitmap.
	 */
	private static byte[] writePicture(String path, int w, int h) throws Exception {
		new File(path).getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(path);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * Polls done up to 500 times, draining the main looper and sleeping 20 ms between tries, which
	 * gives background work about ten seconds to finish. The final assertTrue fails the test if
	 * done is still false at that point.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	/** The editor's intent to the export screen. */
	private PhotoExportActiviy exportScreen() {
		// These extras match the 40 by 60 picture from setUp, and instapicwidth 60 is the side
		// that assertWhiteSquare later expects for the Instagram square.
		Intent intent = new Intent(app, PhotoExportActiviy.class).putExtra("instapicwidth", 60)
				.putExtra("originwidth", 40).putExtra("originheight", 60);
		// setup() carries the screen through create, start and resume, so its buttons can be
		// clicked right away.
		return Robolectric.buildActivity(PhotoExportActiviy.class, intent).setup().get();
	}

	private void registerInstagram() throws Exception {
		// Makes the package manager report an activity in the Instagram package that accepts
		// ACTION_SEND of image/png; until this runs, the export screen shows the download prompt
		// instead.
		ComponentName c = new ComponentName("com.instagram.android", "com.instagram.android.Share");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("image/png");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
	}

	/**
	 * Checks that the square has the given side, white padding at x 2 and red at the centre. With
	 * the 40 wide picture in a 60 square, x 2 lies in the padding and x 30 lies inside the
	 * picture.
	 */
	private void assertWhiteSquare(String path, int side) {
		Bitmap square = BitmapFactory.decodeFile(path);
		assertEquals(side, square.getWidth());
		assertEquals(side, square.getHeight());
		assertEquals(Color.WHITE, square.getPixel(2, side / 2));
		assertEquals(Color.RED, square.getPixel(side / 2, side / 2));
	}

	@Test
	public void galleryButtonSavesTimestampedCopyAndRegistersIt() throws Exception {
		exportScreen().findViewById(R.id.export_activity_button_garally).performClick();
		// The gallery copy must be named with 17 digits plus .png in the app folder, match the
		// export bytes exactly, and be inserted into the media store under the same display name.
		File[] saved = new File(AppFilePath.APP_PATH(app)).listFiles((d, n) -> n.matches("\\d{17}\\.png"));
		assertEquals(1, saved.length);
		assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
		assertEquals(saved[0].getName(), shadowOf(app.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString("_display_name"));
		assertEquals(app.getString(R.string.save_to_sd_success_msg), ShadowToast.getTextOfLatestToast());

		// With the export file removed, a fresh screen's gallery button must show the error toast.
		new File(export).delete();
		exportScreen().findViewById(R.id.export_activity_button_garally).performClick();
		assertEquals(app.getString(R.string.save_to_sd_err_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void instagramGetsWhiteSquareOrDownloadPrompt() throws Exception {
		// No Instagram activity is registered at this point, so the button only opens the download
		// prompt.
		exportScreen().findViewById(R.id.export_activity_button_other).performClick();
		assertEquals(app.getString(R.string.download_instagram_first),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		registerInstagram();
		final PhotoExportActiviy screen = exportScreen();
		screen.findViewById(R.id.export_activity_button_other).performClick();
		// The chooser may start after performClick returns, so the test polls for it rather than
		// reading it at once.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent, which is aimed at the Instagram package and
		// streams the square file, not the original export.
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.instagram.android", target.getPackage());
		assertEquals(Uri.fromFile(new File(AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(app))),
				target.getParcelableExtra(Intent.EXTRA_STREAM));
		assertWhiteSquare(AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(app), 60);
	}

	@Test
	public void instagramSquareCentresLandscapePicturesVertically() throws Exception {
		registerInstagram();
		// A 60 by 30 landscape picture fills the full width of the 60 square and sits in rows 15
		// to 44. Rows 5 and 55 are therefore white padding, while (2, 30) is red.
		writePicture(export, 60, 30);
		Intent intent = new Intent(app, PhotoExportActiviy.class).putExtra("instapicwidth", 60)
				.putExtra("originwidth", 60).putExtra("originheight", 30);
		final PhotoExportActiviy screen = Robolectric.buildActivity(PhotoExportActiviy.class, intent).setup().get();
		screen.findViewById(R.id.export_activity_button_other).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Bitmap square = BitmapFactory.decodeFile(AppFilePath.EXPORT_IMAGE_TMP_PATH_FORINSTAGRAM(app));
		assertEquals(Color.WHITE, square.getPixel(30, 5));
		assertEquals(Color.RED, square.getPixel(2, 30));
		assertEquals(Color.WHITE, square.getPixel(30, 55));
	}

	@Test
	public void cameraPreviewSaveAndShare() throws Exception {
		registerInstagram();
		String gallery = AppFilePath.APP_PATH(app) + "/20261212080000000.jpg";
		String square = AppFilePath.APP_PATH(app) + "/.export/export_instagram.png";
		// Every path reaches SKNewMainActivity through extras, so each button below is checked
		// against the paths given here rather than the default export paths.
		Intent intent = new Intent(app, SKNewMainActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(export)))
				.putExtra("origin_path", export).putExtra("gallary_save_path", gallery).putExtra("pic_type", "image/png")
				.putExtra("insta_pic_tmp_path", square).putExtra("app_name", "InstaPicFrame");
		final SKNewMainActivity screen = Robolectric.buildActivity(SKNewMainActivity.class, intent).setup().get();

		screen.findViewById(R.id.export_activity_button_sns).performClick();
		// The SNS button forwards the picture's stream Uri to SKMainActivity.
		Intent sns = shadowOf(screen).getNextStartedActivity();
		assertEquals(SKMainActivity.class.getName(), sns.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(export)), sns.getParcelableExtra(Intent.EXTRA_STREAM));

		screen.findViewById(R.id.export_activity_button_other).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent target = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.instagram.android", target.getPackage());
		// The square is written to the insta_pic_tmp_path extra, not the default Instagram path.
		assertWhiteSquare(square, 60);

		// The gallery save writes to the gallary_save_path extra and stores pic_type as the media
		// store MIME type.
		screen.findViewById(R.id.export_activity_button_garally).performClick();
		assertArrayEquals(picture, Files.readAllBytes(new File(gallery).toPath()));
		assertEquals("image/png", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString("mime_type"));
	}

	// ---- SNS share ----

	/** The SNS button of the export screen, then the screen it opens. */
	private ActivityController<SKMainActivity> shareScreen() {
		// Clicks SNS on a new export screen and builds SKMainActivity from the intent it started,
		// so the share screen receives exactly the extras the export screen sends.
		PhotoExportActiviy screen = exportScreen();
		screen.findViewById(R.id.export_activity_button_sns).performClick();
		return Robolectric.buildActivity(SKMainActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
	}

	private int row(int name) {
		// Finds the list position of a sharer by matching its label in the sharer_type_list array,
		// and returns -1 when the label is absent.
		return Arrays.asList(app.getResources().getStringArray(R.array.sharer_type_list)).indexOf(app.getString(name));
	}

	private ViewGroup rowView(SKMainActivity sk, int name) {
		ListView list = (ListView) sk.findViewById(R.id.content_listview);
		// Asks the adapter for a new row view (null convertView), so the row can be read whether
		// or not it is currently laid out on screen.
		return (ViewGroup) list.getAdapter().getView(row(name), null, list);
	}

	private void clickRow(SKMainActivity sk, int name) {
		ListView list = (ListView) sk.findViewById(R.id.content_listview);
		// Goes through the list's item click listener, passing the row position as both the
		// position and the id.
		list.performItemClick(rowView(sk, name), row(name), row(name));
	}

	/**
	 * Opens the URL without following redirects, requires a 302 response, and returns its Location
	 * header, which is where a browser would go next.
	 */
	private static String browse(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** Plays the browser on a WebView login screen: the page's redirect goes to its client. */
	private void webLogin(SKMainActivity sk, Intent login, Class<? extends Activity> callbackScreen, int webView)
			throws Exception {
		// Builds whichever login screen class the share screen asked for, using the very intent it
		// started.
		ActivityController<? extends Activity> oauth = Robolectric.buildActivity(
				Class.forName(login.getComponent().getClassName()).asSubclass(Activity.class), login).setup();
		WebView web = (WebView) oauth.get().findViewById(webView);
		// Fetches the page the WebView last loaded to obtain the redirect target, which the
		// WebView client must then claim as its callback.
		String callback = browse(shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		// Runs the callback screen that the client started; the login screen is then cycled
		// through pause and resume and must end up finishing. Its result code and intent are
		// delivered to the share screen as if it had returned.
		Robolectric.buildActivity(callbackScreen, shadowOf(oauth.get()).getNextStartedActivity()).setup();
		oauth.pause().resume();
		assertTrue(oauth.get().isFinishing());
		shadowOf(sk).receiveResult(login, shadowOf(oauth.get()).getResultCode(), shadowOf(oauth.get()).getResultIntent());
	}

	/**
	 * Completes a login from the intent the share screen started, since each service logs in a
	 * different way.
	 */
	private interface Browser {
		void logIn(SKMainActivity sk, Intent login) throws Exception;
	}

	/** Log in through the row, send the picture with a message, find it at the stand-in, log out. */
	private SocialStandIn.Upload share(int name, String service, Browser browser) throws Exception {
		final ActivityController<SKMainActivity> controller = shareScreen();
		final SKMainActivity sk = controller.get();
		final String label = app.getString(name);
		clickRow(sk, name);
		// The row click opens an account dialog whose login button starts the login screen,
		// possibly after the click returns, hence the wait.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button_setAccount_login).performClick();
		waitFor(() -> shadowOf(sk).peekNextStartedActivity() != null);
		browser.logIn(sk, shadowOf(sk).getNextStartedActivity());
		// The row counts as logged in only once its label shows the logined text for this service
		// and its checkbox is ticked; both may lag behind the login result.
		waitFor(() -> app.getString(R.string.logined, label).equals(
				((TextView) rowView(sk, name).findViewById(R.id.TextView_shareType)).getText().toString())
				&& ((CheckBox) rowView(sk, name).findViewById(R.id.CheckBox_shareSelected)).isChecked());

		EditText message = (EditText) sk.findViewById(R.id.edittext_blogcontent);
		message.setText("hello " + service);
		// The counter is msg_count formatted with the message length; for example, "hello twitter"
		// gives 13.
		assertEquals(app.getString(R.string.msg_count, message.length()),
				((TextView) sk.findViewById(R.id.text_contentlength)).getText().toString());
		// Remembering the count means the upload made here is the one at index before.
		final int before = standIn.uploads(service).size();
		sk.findViewById(R.id.yjt_btn).performClick();
		waitFor(() -> standIn.uploads(service).size() > before);
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.upload_success, label)));

		// Clicking a logged-in row opens the change-account dialog, and logging out from it must
		// leave the row's checkbox disabled.
		clickRow(sk, name);
		ShadowDialog.getLatestDialog().findViewById(R.id.Button_changeAccount_logout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((CheckBox) rowView(sk, name).findViewById(R.id.CheckBox_shareSelected)).isEnabled());
		controller.destroy();
		return standIn.uploads(service).get(before);
	}

	/**
	 * Sina and Flickr uploads are checked only for the original 40 by 60 size, not for identical
	 * bytes.
	 */
	private void assertPicture(byte[] sent) {
		Bitmap b = BitmapFactory.decodeByteArray(sent, 0, sent.length);
		assertEquals(40, b.getWidth());
		assertEquals(60, b.getHeight());
	}

	@Test
	public void shareToTwitter() throws Exception {
		SocialStandIn.Upload u = share(R.string.twitter, "twitter",
				(sk, login) -> webLogin(sk, login, SHTwitterCallbackActivity.class, R.id.WebView_twitter));
		// The text must be an img.ly link followed by the message, and the text itself serves as
		// the failure message; the photo must arrive byte for byte.
		assertTrue(u.text, u.text.matches("http://img\\.ly/\\w+ hello twitter"));
		assertArrayEquals(picture, u.photo);
	}

	@Test
	public void shareToSinaWeibo() throws Exception {
		SocialStandIn.Upload u = share(R.string.sina_weibo, "sina",
				(sk, login) -> webLogin(sk, login, SHSinaCallbackActivity.class, R.id.WebView_sina));
		assertEquals("hello sina", u.text);
		assertPicture(u.photo);
	}

	@Test
	public void shareToFlickr() throws Exception {
		SocialStandIn.Upload u = share(R.string.flickr, "flickr",
				(sk, login) -> webLogin(sk, login, SHFlickrCallbackActivity.class, R.id.WebView_flickr));
		assertEquals("hello flickr", u.text);
		assertPicture(u.photo);
	}

	@Test
	public void shareToQQSpace() throws Exception {
		SocialStandIn.Upload u = share(R.string.qq_space, "qqspace", (sk, login) -> {
			// QQ Space logs in through TAuthView, whose WebView is the first child of its content
			// view. The redirect goes straight to that client, with no callback screen and no
			// result to deliver.
			Activity auth = Robolectric.buildActivity(com.tencent.tauth.TAuthView.class, login).setup().get();
			WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, browse(shadowOf(web).getLastLoadedUrl()));
		});
		assertEquals("hello qqspace", u.text);
		assertArrayEquals(picture, u.photo);
		// leaving the screen let go of the login receiver
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			// Once share destroyed the screen, no registered receiver may still listen for the QQ
			// login broadcast.
			assertFalse(w.getIntentFilter().hasAction("com.tencent.auth.BROWSER"));
		}
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void factoryBuildsTheSharerOfEachListedName() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Each name in sharer_type_list must yield a sharer reporting that same name, and
		// doSomethingLast is called on each one. "Instagram" is not a sharer name, so the factory
		// returns null for it.
		for (String name : a.getResources().getStringArray(R.array.sharer_type_list)) {
			PelreRo sharer = new PelreRoFactory(a, name, null).getInstance();
			assertEquals(name, sharer.getShareType());
			sharer.doSomethingLast();
		}
		assertNull(new PelreRoFactory(a, "Instagram", null).getInstance());
	}

	@Test
	public void loginStateComesFromTheSessionStores() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		int[] names = { R.string.twitter, R.string.sina_weibo, R.string.flickr, R.string.qq_space };
		// All four services get a saved session, but Sina gets no setSend call, so only Sina must
		// report didSendConfiguration false. QQ Space reports true with no send flag set.
		TwitterSessionStore.save("v1", "at-t", "s", a);
		TwitterSessionStore.setSend(a, true);
		SinaSessionStore.save("v2", "at-s", "s", a);
		// The Flickr session is written straight into the flickr-session preferences under the
		// token and send keys.
		a.getSharedPreferences("flickr-session", Context.MODE_PRIVATE).edit().putString("token", "at-f").putBoolean("send", true).commit();
		QQSpaceSessionStore.save("at-q", "OIDat-q", a);
		for (int name : names) {
			PelreRo sharer = new PelreRoFactory(a, a.getString(name), null).getInstance();
			assertTrue(a.getString(name), sharer.didConfiguration());
			assertEquals(a.getString(name), name != R.string.sina_weibo, sharer.didSendConfiguration());
			sharer.doSomethingLast();
		}
		// After each store is cleared, no sharer may be both configured and set to send.
		TwitterSessionStore.clear(a);
		SinaSessionStore.clear(a);
		FlickrSessionStore.clear(a);
		QQSpaceSessionStore.clear(a);
		for (int name : names) {
			PelreRo sharer = new PelreRoFactory(a, a.getString(name), null).getInstance();
			assertFalse(a.getString(name), sharer.didConfiguration() && sharer.didSendConfiguration());
			sharer.doSomethingLast();
		}
	}

	@Test
	public void onlyTickedLoggedInNetworksGetThePicture() throws Exception {
		final ActivityController<SKMainActivity> controller = shareScreen();
		final SKMainActivity sk = controller.get();
		// With no service logged in, posting only shows the configure-first toast.
		sk.findViewById(R.id.yjt_btn).performClick();
		assertEquals(app.getString(R.string.config_the_sns_first), ShadowToast.getTextOfLatestToast());

		// Twitter and Sina get tokens issued by standIn and are both marked for sending.
		String twitterToken = standIn.newToken("at", "7001");
		String sinaToken = standIn.newToken("at", "7001");
		TwitterSessionStore.save("v", twitterToken, "s", sk);
		TwitterSessionStore.setSend(sk, true);
		SinaSessionStore.save("v", sinaToken, "s", sk);
		SinaSessionStore.setSend(sk, true);
		// a Flickr session that the service no longer knows: its failure is shown
		sk.getSharedPreferences("flickr-session", Context.MODE_PRIVATE).edit().putString("token", "at-revoked").putBoolean("send", true).commit();
		// A new share screen reads these sessions, and clicking the Twitter checkbox leaves
		// Twitter out. The checks then require Sina to upload and succeed, the revoked Flickr
		// session to show network_work_err, and Twitter's upload count to stay unchanged.
		final SKMainActivity next = shareScreen().get();
		((CheckBox) rowView(next, R.string.twitter).findViewById(R.id.CheckBox_shareSelected)).performClick();
		final int twitter = standIn.uploads("twitter").size();
		final int sina = standIn.uploads("sina").size();
		next.findViewById(R.id.yjt_btn).performClick();
		waitFor(() -> standIn.uploads("sina").size() > sina);
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.upload_success, app.getString(R.string.sina_weibo)))
				&& ShadowToast.showedToast(app.getString(R.string.network_work_err, app.getString(R.string.flickr))));
		assertEquals(twitter, standIn.uploads("twitter").size());
	}

	/**
	 * Filled by the record callbacks as event, type and code, such as "upload FLICKR 0"; logouts
	 * add nothing, and the list is emptied only by JUnit's new instance per test.
	 */
	private final List<String> results = new ArrayList<String>();
	private final PelreRoCallback record = new PelreRoCallback() {
		public void onLoginComplete(int code, String type, Bundle params) {
			results.add("login " + type + " " + code);
		}

		public void onLogoutComplete(int code, String type) {
		}

		public void onUploadComplete(String s, String type, int code) {
			results.add("upload " + type + " " + code);
		}

		public void onUploadStatus(String s, String type, int code) {
			results.add("status " + type + " " + code);
		}
	};

	private PelreRo sharer(Activity a, int name) {
		// Builds the sharer for a service label, wired to record so its callbacks land in results.
		return new PelreRoFactory(a, a.getString(name), record).getInstance();
	}

	/** Flickr: a picture that can't be read is reported failed; a status is a comment on the photo sent last. */
	@Test
	public void flickrReportsUnreadablePicturesAndCommentsOnTheLastPhoto() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.getSharedPreferences("flickr-session", Context.MODE_PRIVATE).edit().putString("token", standIn.newToken("at", "7001")).commit();
		PelreRo flickr = sharer(a, R.string.flickr);
		// A path that does not exist must report upload code 1 and the real export code 0.
		// uploadStatus must then reach standIn as the text of the latest flickr upload.
		flickr.sendPhoto(export + ".missing", "hello");
		waitFor(() -> results.contains("upload FLICKR 1"));
		flickr.sendPhoto(export, "hello");
		waitFor(() -> results.contains("upload FLICKR 0"));
		flickr.uploadStatus(a, "nice one");
		waitFor(() -> results.contains("status FLICKR 0"));
		List<SocialStandIn.Upload> sent = standIn.uploads("flickr");
		assertEquals("nice one", sent.get(sent.size() - 1).text);
	}

	/** A login screen closed without a result (back pressed) is a failed login. */
	@Test
	public void cancelledLoginScreensAreFailedLogins() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Each cancelled result with no data must return false and record login code 1, in call
		// order.
		assertFalse(sharer(a, R.string.sina_weibo).authorizeCallback(363738, Activity.RESULT_CANCELED, null));
		assertFalse(sharer(a, R.string.twitter).authorizeCallback(383736, Activity.RESULT_CANCELED, null));
		assertEquals(Arrays.asList("login SINA 1", "login TWITTER 1"), results);
	}

	/** After a QQ Space logout, a new login whose open id lookup fails leaves it logged out. */
	@Test
	public void qqSpaceLogoutForgetsTheOpenId() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		QQSpaceSessionStore.save("at-q", "OIDat-q", a);
		PelreRo qq = sharer(a, R.string.qq_space);
		// A logout, then a login broadcast carrying only an access token, must end with login code
		// 1 and the sharer still not configured.
		qq.logout(a);
		a.sendBroadcast(new Intent("com.tencent.auth.BROWSER").setPackage(a.getPackageName()).putExtra("access_token", "at-new"));
		waitFor(() -> results.contains("login QQSPACE 1"));
		assertFalse(qq.didConfiguration());
		qq.doSomethingLast();
	}
}
