/*
 * Drives the share screen and the PelreRo sharers under Robolectric against a SocialStandIn
 * started fresh in setUp. Each share test opens SKMainActivity with a PNG written in setUp and
 * logs in through one Login step. It then sends text and picture, waits for the success toast,
 * finds the same text and bytes among the uploads SocialStandIn recorded, and logs out. The Login
 * steps differ per network: a web dialog, a separate OAuth screen whose result is handed back, a
 * browser callback resolved through the manifest, or a user-and-password alert. The last two tests
 * call PelreRoFactory directly and read outcomes from the record callback.
 */
package com.pelrero.diguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrero.facebook.android.FacebookSessionStore;
import com.pelrero.mixi.android.MixiSessionStore;
import com.pelrero.qq.android.QQSessionStore;
import com.pelrero.qq.android.activity.SHQQOauthActivity;
import com.pelrero.renren.android.RenrenSessionStore;
import com.pelrero.tumblr.android.TumblrSessionStore;
import com.pelrero.wy.android.WySessionStore;
import com.pelrero.wy.android.activity.SHWyCallbackActivity;
import com.pelrero.wy.android.activity.SHWyOauthActivity;
import com.raldefen.android.common.app.FAppUtil;
import com.solvalix.lib.sharekit.R;
import com.solvalix.lib.sharekit.activity.SKMainActivity;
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
 * The SHSessionPelreRo sharers (Facebook, QQ Weibo, Renren, NetEase, Tumblr, mixi): log in on the share
 * screen, send, find the upload.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SHSessionShareJobsTest {
	private SocialStandIn standIn;
	private Application app;
	private String export;
	private byte[] picture;

	@Before
	public void setUp() throws Exception {
		standIn = SocialStandIn.start();
		app = RuntimeEnvironment.getApplication();
		// Gives SocialStandIn the mixi callback URL from the app's manifest meta-data before any
		// login.
		standIn.setCallback("mixi", FAppUtil.getMetaData(app, "MIXI_CALLBACK_URL"));
		export = AppFilePath.EXPORT_IMAGE_TMP_PATH(app);
		new File(export).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(export);
		// A 40x60 PNG at the export path the share screen is handed; picture keeps its exact bytes
		// to compare with the upload.
		Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		picture = Files.readAllBytes(new File(export).toPath());
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper on each
	 * round so callbacks posted from worker threads run. The closing assert fails the test if done
	 * never turns true.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	/** Plays the browser on the stand-in's login page: where it redirects. */
	private static String browse(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location of the 302 is returned as it stands; any
		// other status fails the test.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	private static void followLogin(WebView web) throws Exception {
		// Hands that redirect target to the web view's client as a navigation; true means the
		// client handled the URL itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, browse(shadowOf(web).getLastLoadedUrl())));
	}

	private int position(int name) {
		// Rows follow the order of sharer_type_list, so a network's row index is the position of
		// its label there.
		return Arrays.asList(app.getResources().getStringArray(R.array.sharer_type_list)).indexOf(app.getString(name));
	}

	private View row(SKMainActivity sk, int name) {
		ListView list = (ListView) sk.findViewById(R.id.content_listview);
		// Builds the row from the adapter with no view to reuse, rather than looking up a laid-out
		// child of the list.
		return list.getAdapter().getView(position(name), null, list);
	}

	private void clickRow(SKMainActivity sk, int name) {
		((ListView) sk.findViewById(R.id.content_listview)).performItemClick(row(sk, name), position(name), 0);
	}

	/**
	 * One network's steps from pressing login until the account counts as logged in.
	 */
	private interface Login {
		void run(SKMainActivity sk) throws Exception;
	}

	/** The network's own web dialog (Facebook, Renren, mixi). */
	private static final Login WEB_DIALOG = sk -> {
		// Waits until the latest dialog is an SHAuthDialog before using its web view.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof SHAuthDialog);
		followLogin((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview));
	};

	/**
	 * On the share screen (the export screen's intent): log in through the row, send the picture with a
	 * message, find both at the stand-in, log out.
	 */
	private void share(int name, String service, Login login) throws Exception {
		Intent intent = new Intent(app, SKMainActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(export)));
		ActivityController<SKMainActivity> controller = Robolectric.buildActivity(SKMainActivity.class, intent).setup();
		final SKMainActivity sk = controller.get();
		final String label = app.getString(name);
		clickRow(sk, name);
		// Clicking the row opens the account dialog, and its login button starts that network's
		// own login.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button_setAccount_login).performClick();
		login.run(sk);
		// Being logged in shows as the row's check box turning checked; the label then reads
		// R.string.logined with the network's name.
		waitFor(() -> ((CheckBox) row(sk, name).findViewById(R.id.CheckBox_shareSelected)).isChecked());
		assertEquals(app.getString(R.string.logined, label),
				((TextView) row(sk, name).findViewById(R.id.TextView_shareType)).getText().toString());

		((EditText) sk.findViewById(R.id.edittext_blogcontent)).setText("hello " + service);
		// Uploads already recorded for this service are counted, so the new one is read at index
		// before.
		int before = standIn.uploads(service).size();
		sk.findViewById(R.id.yjt_btn).performClick();
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.upload_success, label)));
		SocialStandIn.Upload upload = standIn.uploads(service).get(before);
		assertEquals("hello " + service, upload.text);
		assertArrayEquals(picture, upload.photo);

		clickRow(sk, name);
		// Logout goes through the same row dialog; once the looper settles, the row's check box is
		// disabled.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button_changeAccount_logout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((CheckBox) row(sk, name).findViewById(R.id.CheckBox_shareSelected)).isEnabled());
		// Destroyed so that the next share call in the same test starts on a new activity.
		controller.destroy();
	}

	@Test
	public void shareToFacebookRenrenAndMixi() throws Exception {
		share(R.string.facebook, "facebook", WEB_DIALOG);
		share(R.string.renren, "renren", WEB_DIALOG);
		share(R.string.mixi, "mixi", WEB_DIALOG);
	}

	@Test
	public void shareToQQWeibo() throws Exception {
		share(R.string.qq_weibo, "qqweibo", sk -> {
			// Here login starts SHQQOauthActivity for a result. The intent is taken from the share
			// screen, and the screen built from it finishes after the redirect. Its result code
			// and data are then delivered to the share screen, as the system would on return.
			waitFor(() -> shadowOf(sk).peekNextStartedActivity() != null);
			Intent login = shadowOf(sk).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(SHQQOauthActivity.class, login).setup().get();
			followLogin((WebView) screen.findViewById(R.id.WebView_qq));
			assertTrue(screen.isFinishing());
			shadowOf(sk).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		});
	}

	@Test
	public void shareToNetEaseThroughTheBrowserCallback() throws Exception {
		share(R.string.wangyi, "netease", sk -> {
			waitFor(() -> shadowOf(sk).peekNextStartedActivity() != null);
			Intent login = shadowOf(sk).getNextStartedActivity();
			ActivityController<SHWyOauthActivity> screen = Robolectric.buildActivity(SHWyOauthActivity.class, login).setup();
			// For this network the login page's redirect leaves the app: its target is a callback
			// URL opened in the browser.
			String callback = browse(shadowOf((WebView) screen.get().findViewById(R.id.WebView_wy)).getLastLoadedUrl());
			// the browser opens the callback URL: the manifest's filter leads it to SHWyCallbackActivity
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(callback)).addCategory(Intent.CATEGORY_BROWSABLE);
			assertEquals(SHWyCallbackActivity.class.getName(),
					app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
			// The callback screen receives the browser's intent. Pausing and resuming the OAuth
			// screen plays the user's return from the browser, after which that screen must be
			// finishing, and its result goes back as in the QQ flow.
			Robolectric.buildActivity(SHWyCallbackActivity.class, view).setup();
			screen.pause().resume();
			assertTrue(screen.get().isFinishing());
			shadowOf(sk).receiveResult(login, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		});
	}

	@Test
	public void shareToTumblrWithUserAndPassword() throws Exception {
		share(R.string.tumblr, "tumblr", sk -> {
			// This login asks for user name and password in an alert, and the positive button
			// sends them.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.Tumblr_EditText_username)).setText("standin");
			((EditText) dialog.findViewById(R.id.Tumblr_EditTexts_userpwd)).setText("secret");
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		});
	}

	// ---- the rules the jobs rest on ----

	private final List<String> results = new ArrayList<String>();
	/**
	 * Only login and upload outcomes are recorded, so results holds nothing else.
	 */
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
		}
	};

	@Test
	public void tumblrRefusesAnEmptyUserNameOrPassword() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// With both fields left empty, confirming shows the pls_input_username toast and reports
		// login with code 1 for TUMBLR.
		new PelreRoFactory(a, a.getString(R.string.tumblr), record).getInstance().login(a);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.pls_input_username), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("login TUMBLR 1"), results);
	}

	/** A stored session counts as logged in; when the network no longer honours it, the upload is reported failed. */
	@Test
	public void rejectedUploadsAreReportedAsFailures() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Each store gets a saved session, so each sharer counts as configured without a login in
		// this test.
		new FacebookSessionStore().save("old", null, "x", a);
		new QQSessionStore().save("old", "s", "x", a);
		new RenrenSessionStore().save("old", null, "x", a);
		new WySessionStore().save("old", "s", "x", a);
		new TumblrSessionStore().save("old", "s", "x", a);
		new MixiSessionStore().save("old", null, "x", a);
		int[] names = { R.string.facebook, R.string.qq_weibo, R.string.renren, R.string.wangyi, R.string.tumblr,
				R.string.mixi };
		// Type names in the same order as names; these are the strings the sharers pass to the
		// callback.
		String[] types = { "FACEBOOK", "QQWEIBO", "RENREN", "WANGYI", "TUMBLR", "MIXI" };
		for (int i = 0; i < names.length; i++) {
			PelreRo sharer = new PelreRoFactory(a, a.getString(names[i]), record).getInstance();
			assertTrue(sharer.didConfiguration());
			sharer.sendPhoto(export, "hello");
			final String failed = "upload " + types[i] + " 1";
			// failed is a final local because the lambda cannot capture the changing index i.
			waitFor(() -> results.contains(failed));
		}
	}
}
