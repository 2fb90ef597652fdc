/*
 * Checks two shared rules under Robolectric. SolvalixSupport.checkSolvalixPSVersion needs the
 * editor package installed at a minimum version code, and BaseImageService scales decoded photos
 * and throws on a missing file.
 */
package com.solvalix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.raldefen.android.common.R;
import com.raldefen.android.common.support.SolvalixSupport;
import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.struct.TPSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseRulesTest {
	/**
	 * JUnit creates a new test instance per test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Text of the alert dialog shown last.
	 */
	private String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void editorAppMustBeInstalledAndRecentEnough() {
		// Not installed gives false and the not-installed alert; version 13 against minimum 14
		// gives false and the out-of-date alert. Version 14 passes, so the minimum is inclusive.
		assertFalse(SolvalixSupport.checkSolvalixPSVersion(activity, 14));
		assertEquals(activity.getString(R.string.fotolrps_not_installed_msg), latestMessage());
		PackageInfo editor = new PackageInfo();
		editor.packageName = SolvalixSupport.SOLVALIX_PS_PACKAGE;
		editor.versionCode = 13;
		shadowOf(activity.getPackageManager()).installPackage(editor);
		assertFalse(SolvalixSupport.checkSolvalixPSVersion(activity, 14));
		assertEquals(activity.getString(R.string.fotolrps_version_not_uptodate), latestMessage());
		editor.versionCode = 14;
		shadowOf(activity.getPackageManager()).installPackage(editor);
		assertTrue(SolvalixSupport.checkSolvalixPSVersion(activity, 14));
	}

	@Test
	public void decodingScalesToTheTargetAndAMissingFileThrows() throws Exception {
		File photo = new File(activity.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		BaseImageService service = new BaseImageService(activity);
		// An 800x600 photo aimed at 200x150 comes back 200 wide; aimed at 240x360 it keeps its
		// full 800 width.
		assertEquals(200, service.decodeImageFile(photo.getPath(), new TPSize(200, 150)).getWidth());
		assertEquals(800, service.decodeImageFile(photo.getPath(), new TPSize(240, 360)).getWidth());
		// Scaling to 640 keeps the 4:3 ratio: 640 by 480.
		TPSize.TPImageSize size = service.getScaleSize(photo.getPath(), 640);
		assertEquals(640, size.width);
		assertEquals(480, size.height);
		try {
			// Must throw FileNotFoundException; fail() is reached only if the call returns.
			service.decodeImageFile(new File(activity.getCacheDir(), "none.jpg").getPath(), new TPSize(10, 10));
			fail();
		} catch (FileNotFoundException e) {
		}
	}
}
