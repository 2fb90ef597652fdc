package com.pelrero.diguo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.pelrero.facebook.android.FacebookSessionStore;
import com.pelrero.mixi.android.MixiSessionStore;
import com.pelrero.qq.android.QQSessionStore;
import com.pelrero.qq.android.activity.SHQQOauthActivity;
import com.pelrero.renren.android.RenrenSessionStore;
import com.pelrero.tumblr.android.TumblrSessionStore;
import com.pelrero.wy.android.WySessionStore;
import com.pelrero.wy.android.activity.SHWyCallbackActivity;
import com.pelrero.wy.android.activity.SHWyOauthActivity;
import com.solvalix.lib.sharekit.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SocialStandIn;

/** Facebook, QQ Weibo, Renren, NetEase, Tumblr and mixi: log in, send a photo, find it at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Share2JobsTest {
	private static SocialStandIn standIn;
	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private String photo;

	private final PelreRoCallback callback = new PelreRoCallback() {
		public void onLoginComplete(int code, String type, Bundle params) {
			events.add("login " + type + " " + code);
		}

		public void onLogoutComplete(int code, String type) {
			events.add("logout " + type + " " + code);
		}

		public void onUploadComplete(String s, String type, int code) {
			events.add("upload " + type + " " + code);
		}

		public void onUploadStatus(String s, String type, int code) {
			events.add("status " + type + " " + code);
		}
	};

	@BeforeClass
	public static void startStandIn() throws Exception {
		standIn = SocialStandIn.start();
		standIn.setCallback("mixi", "mixi-connect://success");
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		File file = new File(activity.getFilesDir(), "export.jpg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		photo = file.getPath();
	}

	private PelreRo sharer(int name) {
		return new PelreRoFactory(activity, activity.getString(name), callback).getInstance();
	}

	private void await(String event) throws InterruptedException {
		for (int i = 0; !events.contains(event); i++) {
			if (i == 1000) {
				fail("no " + event + " in " + events);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private IntentForResult awaitStarted() throws InterruptedException {
		IntentForResult started;
		for (int i = 0; (started = shadowOf(activity).getNextStartedActivityForResult()) == null; i++) {
			if (i == 1000) {
				fail("no login screen started; " + events);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return started;
	}

	/** Plays the browser on the stand-in's login page: returns where it redirects. */
	private static String browse(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		return conn.getHeaderField("Location");
	}

	/** Follows the login page shown in webView and hands the redirect to its WebViewClient. */
	private static void followLogin(WebView webView) throws Exception {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				browse(shadowOf(webView).getLastLoadedUrl()));
	}

	private void dialogLogin(int name, String type) throws Exception {
		sharer(name).login(activity);
		followLogin((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview));
		await("login " + type + " 0");
	}

	/** A new sharer (as the share screen builds it) is logged in and ticked, and its photo arrives. */
	private void sendAndCheck(int name, String type, String service) throws Exception {
		PelreRo sharer = sharer(name);
		assertTrue(sharer.didConfiguration());
		assertTrue(sharer.didSendConfiguration());
		sharer.sendPhoto(photo, "hello " + service);
		await("upload " + type + " 0");
		List<SocialStandIn.Upload> uploads = standIn.uploads(service);
		SocialStandIn.Upload upload = uploads.get(uploads.size() - 1);
		assertEquals("hello " + service, upload.text);
		assertArrayEquals(SHHttpUtil.readFile(photo), upload.photo);
	}

	@Test
	public void facebookLogsInSendsAndLogsOut() throws Exception {
		assertFalse(sharer(R.string.facebook).didConfiguration());
		dialogLogin(R.string.facebook, "FACEBOOK");
		sendAndCheck(R.string.facebook, "FACEBOOK", "facebook");
		sharer(R.string.facebook).logout(activity);
		assertEquals("logout FACEBOOK 0", events.get(events.size() - 1));
		PelreRo after = sharer(R.string.facebook);
		assertFalse(after.didConfiguration());
		assertFalse(after.didSendConfiguration());
	}

	@Test
	public void renrenAndMixiLogInInTheWebDialogAndSend() throws Exception {
		dialogLogin(R.string.renren, "RENREN");
		sendAndCheck(R.string.renren, "RENREN", "renren");
		dialogLogin(R.string.mixi, "MIXI");
		sendAndCheck(R.string.mixi, "MIXI", "mixi");
	}

	@Test
	public void qqWeiboLogsInThroughItsOauthScreenAndSends() throws Exception {
		PelreRo qq = sharer(R.string.qq_weibo);
		qq.login(activity);
		IntentForResult started = awaitStarted();
		SHQQOauthActivity screen = Robolectric.buildActivity(SHQQOauthActivity.class, started.intent).setup().get();
		followLogin((WebView) screen.findViewById(R.id.WebView_qq));
		assertTrue(screen.isFinishing());
		qq.authorizeCallback(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		await("login QQWEIBO 0");
		sendAndCheck(R.string.qq_weibo, "QQWEIBO", "qqweibo");
	}

	@Test
	public void neteaseLogsInThroughTheBrowserCallbackAndSends() throws Exception {
		PelreRo wy = sharer(R.string.wangyi);
		wy.login(activity);
		IntentForResult started = awaitStarted();
		assertEquals(SHWyOauthActivity.class.getName(), started.intent.getComponent().getClassName());
		ActivityController<SHWyOauthActivity> screen = Robolectric.buildActivity(SHWyOauthActivity.class,
				started.intent).setup();
		String location = browse(shadowOf((WebView) screen.get().findViewById(R.id.WebView_wy)).getLastLoadedUrl());
		// the browser opens the callback URL: the manifest's filter leads it to SHWyCallbackActivity
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(SHWyCallbackActivity.class.getName(),
				activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		assertTrue(Robolectric.buildActivity(SHWyCallbackActivity.class, view).setup().get().isFinishing());
		screen.pause().resume();
		assertTrue(screen.get().isFinishing());
		wy.authorizeCallback(started.requestCode, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());
		await("login WANGYI 0");
		sendAndCheck(R.string.wangyi, "WANGYI", "netease");
	}

	@Test
	public void tumblrAsksForUserAndPasswordThenSends() throws Exception {
		sharer(R.string.tumblr).login(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.Tumblr_EditText_username)).setText("standin");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("login TUMBLR 1");
		assertEquals(activity.getString(R.string.pls_input_password), ShadowToast.getTextOfLatestToast());

		sharer(R.string.tumblr).login(activity);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.Tumblr_EditText_username)).setText("standin");
		((EditText) dialog.findViewById(R.id.Tumblr_EditTexts_userpwd)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("login TUMBLR 0");
		sendAndCheck(R.string.tumblr, "TUMBLR", "tumblr");
	}

	/** A session the network no longer honours: each sharer reports the upload as failed. */
	@Test
	public void rejectedUploadsAreReportedAsFailures() throws Exception {
		FacebookSessionStore.save("old", null, "x", activity);
		QQSessionStore.save("old", "s", "x", activity);
		RenrenSessionStore.save("old", null, "x", activity);
		WySessionStore.save("old", "s", "x", activity);
		TumblrSessionStore.save("old", "s", "x", activity);
		MixiSessionStore.save("old", null, "x", activity);
		int[] names = { R.string.facebook, R.string.qq_weibo, R.string.renren, R.string.wangyi, R.string.tumblr,
				R.string.mixi };
		String[] types = { "FACEBOOK", "QQWEIBO", "RENREN", "WANGYI", "TUMBLR", "MIXI" };
		for (int i = 0; i < names.length; i++) {
			sharer(names[i]).sendPhoto(photo, "hello");
			await("upload " + types[i] + " 1");
		}
	}
}
