/*
 * Exercises the multi-lens camera and its preview screens under Robolectric. The JpegCamera shadow
 * makes each takePicture hand over the next prepared solid-colour JPEG: red, then blue, then
 * green. A test can therefore tell which shot landed where by sampling pixels of the composed
 * result, read back from SDCARD_TEMP_FOLDER_NAME plus PHOTO_RESULT. Tests reach the camera through
 * the home screen's mode dialog or a direct intent, pick a scene, shoot, and check the result's
 * proportions and colours. The preview tests start from a file written by writeResult and follow
 * the save, share and missing-app paths, plus a half-size retry under LowMemoryBitmapFactory.
 */
package com.raldefen.android.fotolrcs.mutillenscamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldefen.android.fotolrcs.constant.MultiConstant;
import com.raldefen.android.fotolrcs.widget.PhotoStoreDialog;
import com.raldefen.android.fotolrcs.widget.SceneConfigDialog;
import com.raldefen.android.mlc.R;
import com.solvalix.lib.sharekit.activity.SKNewMainActivity;
import com.solvalix.photoshake.activity.MutilLensCameraActivityInPhotoShake;
import com.solvalix.photoshake.activity.PhotoShakeActivity;
import com.solvalix.photoshake.activity.PhotoPreviewActivityInPhotoShake;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNativeBitmapFactory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraJobsTest.JpegCamera.class)
public class CameraJobsTest {

	/** The device: each shot is the next JPEG of {@link #shots}; open fails when {@link #broken}. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Static so the tests can read them from outside the shadow. opened is the Camera last
		 * returned by open; it is passed to the picture callback and inspected through shadowOf.
		 */
		static Camera opened;
		static byte[][] shots;
		/**
		 * Index of the next shot. setUp resets it, and a fourth shot in one test would run past
		 * the three JPEGs.
		 */
		static int taken;
		static boolean broken;

		@Implementation
		protected static Camera open(int id) {
			if (broken) {
				throw new RuntimeException("camera in use");
			}
			return opened = ShadowCamera.open(id);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is called, and synchronously, so the shot reaches the
			// activity before performClick returns.
			jpeg.onPictureTaken(shots[taken++], opened);
		}
	}

	/** A device short of memory: a full-size decode fails, a smaller one gives its size. */
	@Implements(BitmapFactory.class)
	public static class LowMemoryBitmapFactory extends ShadowNativeBitmapFactory {
		@Implementation
		protected static Bitmap decodeFile(String path, BitmapFactory.Options opts) {
			// inSampleSize 1 means a full-size decode and throws; 2 gives 64/2 by 48/2, a 32x24
			// bitmap.
			if (opts.inSampleSize == 1) {
				throw new OutOfMemoryError();
			}
			return Bitmap.createBitmap(64 / opts.inSampleSize, 48 / opts.inSampleSize, Bitmap.Config.ARGB_8888);
		}
	}

	@Before
	public void setUp() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers camera id 0 as back-facing so the activity has a camera to open.
		ShadowCamera.addCameraInfo(0, info);
		// The shadow's static fields outlive a test, so they are reset here.
		JpegCamera.shots = new byte[][] { jpeg(Color.RED), jpeg(Color.BLUE), jpeg(Color.GREEN) };
		JpegCamera.taken = 0;
		JpegCamera.broken = false;
	}

	static byte[] jpeg(int color) {
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 64x48 image filled with one colour at quality 100, so decoded pixels stay within
		// assertColor's tolerance.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	static ActivityController<MutilLensCameraActivityInPhotoShake> camera(Intent intent) {
		ActivityController<MutilLensCameraActivityInPhotoShake> c = Robolectric.buildActivity(MutilLensCameraActivityInPhotoShake.class,
				intent).setup();
		// the device's surface comes up
		c.get().surfaceCreated(null);
		return c;
	}

	/** The intent the home screen's mode dialog sends for the given button. */
	static Intent fromHome(int button) {
		PhotoShakeActivity home = Robolectric.buildActivity(PhotoShakeActivity.class).setup().get();
		// The begin button opens the mode dialog, and clicking the given mode button starts the
		// camera; that started intent is returned.
		home.findViewById(kankan.wheel.R.id.main_activity_button_begin_pick).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	static Intent cameraIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), MutilLensCameraActivityInPhotoShake.class);
	}

	/** Confirms the scene dialog with a splice strip of num shots; portrait when portrait. */
	static void chooseSplice(int num, boolean portrait) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.scenedialog_button_splice).performClick();
		dialog.findViewById(portrait ? R.id.scenedialog_button_oritationp : R.id.scenedialog_button_oritationl)
				.performClick();
		ViewGroup nums = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.scenedialog_layout_numborder2))
				.getChildAt(0);
		// The strip buttons start at two shots, so num 3 clicks child 1;
		// templateSceneComposesClippedToItsCells checks there are four of them.
		nums.getChildAt(num - 2).performClick();
		dialog.findViewById(R.id.scenedialog_button_confirm).performClick();
	}

	static void shoot(Activity a, int times) {
		for (int i = 0; i < times; i++) {
			a.findViewById(R.id.button_takepicture).performClick();
		}
	}

	static Bitmap result() {
		return BitmapFactory.decodeFile(MultiConstant.SDCARD_TEMP_FOLDER_NAME + MultiConstant.PHOTO_RESULT);
	}

	static void assertColor(int expected, int actual) {
		// Each channel must be within 15 of the expected one, which absorbs JPEG rounding; the
		// failure message is the actual colour in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}

	@Test
	public void openCameraShowsSceneDialogThenPreviews() {
		MutilLensCameraActivity a = camera(fromHome(R.id.mode_selected_btn_multilens)).get();
		// The scene dialog comes first, and the preview starts only when it is confirmed.
		assertTrue(ShadowDialog.getLatestDialog() instanceof SceneConfigDialog);
		assertFalse(shadowOf(JpegCamera.opened).isPreviewing());
		ShadowDialog.getLatestDialog().findViewById(R.id.scenedialog_button_confirm).performClick();
		assertTrue(shadowOf(JpegCamera.opened).isPreviewing());
		assertFalse(a.bDialogOpen);
	}

	@Test
	public void cameraThatFailsToOpenSaysSo() {
		JpegCamera.broken = true;
		MutilLensCameraActivity a = camera(cameraIntent()).get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Opening throws here; the alert gives the reason, and its positive button ends the
		// activity once the looper runs.
		assertEquals(a.getString(R.string.camera_openfailreason), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void spliceSceneIsChosenAndComposedSideBySide() {
		MutilLensCameraActivity a = camera(cameraIntent()).get();
		chooseSplice(3, false);
		// A landscape splice of three gives camera type 1, splice type 0 and three shots.
		assertEquals(1, a.getmCameraType());
		assertEquals(0, a.getmSpliceType());
		assertEquals(3, a.getmNumberOfSplice());
		// After two of three shots the preview runs again and nothing has been started yet; the
		// third shot starts the preview screen with need-zoom 1.
		shoot(a, 2);
		assertTrue(shadowOf(JpegCamera.opened).isPreviewing());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		shoot(a, 1);
		Intent preview = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoPreviewActivityInPhotoShake.class.getName(), preview.getComponent().getClassName());
		assertEquals(1, preview.getIntExtra("need-zoom", 0));
		Bitmap r = result();
		// Each third is three quarters as wide as the result is tall: a height of 640 gives
		// 3*640*3/4 = 1440.
		assertEquals(3 * r.getHeight() * 3 / 4, r.getWidth());
		// Sampling the centre of each third, at w/6, w/2 and 5w/6, finds the shots left to right
		// in the order taken.
		assertColor(Color.RED, r.getPixel(r.getWidth() / 6, r.getHeight() / 2));
		assertColor(Color.BLUE, r.getPixel(r.getWidth() / 2, r.getHeight() / 2));
		assertColor(Color.GREEN, r.getPixel(r.getWidth() * 5 / 6, r.getHeight() / 2));
	}

	@Test
	public void templateSceneComposesClippedToItsCells() {
		MutilLensCameraActivity a = camera(cameraIntent()).get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup puzzleNums = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.scenedialog_layout_numborder))
				.getChildAt(0);
		// There are three photo-count buttons for templates and four for splices; child 1 of the
		// template row selects three photos, as the count checked below shows.
		assertEquals(3, puzzleNums.getChildCount());
		assertEquals(4, ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.scenedialog_layout_numborder2))
				.getChildAt(0)).getChildCount());
		puzzleNums.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// four templates for 3 photos, the last two are not listed
		ViewGroup list = (ViewGroup) dialog.findViewById(R.id.appconfig_scrollview_element);
		assertEquals(2, list.getChildCount());
		// The second listed template, giving type index 1.
		list.getChildAt(1).performClick();
		dialog.findViewById(R.id.scenedialog_button_confirm).performClick();
		assertEquals(3, a.getmNumberOfPuzzle());
		assertEquals(1, a.getmTypeIndex());
		shoot(a, 3);
		// template 203: two cells on the left, one on the right, 6 dip apart, times 3
		Bitmap r = result();
		assertEquals(720, r.getWidth());
		assertColor(Color.RED, r.getPixel(180, 270));
		assertColor(Color.BLUE, r.getPixel(180, 810));
		assertColor(Color.GREEN, r.getPixel(540, 540));
		// The two white samples fall in the gap between the columns and between the two left
		// cells, so each photo stays clipped to its own cell.
		assertColor(Color.WHITE, r.getPixel(360, 540));
		assertColor(Color.WHITE, r.getPixel(180, 540));
	}

	@Test
	public void portraitSpliceStacksShots() {
		MutilLensCameraActivity a = camera(cameraIntent()).get();
		chooseSplice(2, true);
		shoot(a, 2);
		Bitmap r = result();
		// Portrait stacks the shots, each four thirds as tall as the result is wide: a width of
		// 480 gives 2*480*4/3 = 1280.
		assertEquals(2 * r.getWidth() * 4 / 3, r.getHeight());
		// Red in the top half and blue in the bottom, in shot order.
		assertColor(Color.RED, r.getPixel(r.getWidth() / 2, r.getHeight() / 4));
		assertColor(Color.BLUE, r.getPixel(r.getWidth() / 2, r.getHeight() * 3 / 4));
	}

	@Test
	public void cancelAndBackKeepTheSceneAndRestartThePreview() {
		MutilLensCameraActivity a = camera(cameraIntent()).get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.scenedialog_button_splice).performClick();
		// Cancelling drops the splice choice, so camera type stays 0, and the preview resumes.
		dialog.findViewById(R.id.scenedialog_button_cancel).performClick();
		assertEquals(0, a.getmCameraType());
		assertTrue(shadowOf(JpegCamera.opened).isPreviewing());
		// The cancel button stops the preview and opens the scene dialog; back on that dialog
		// starts the preview again.
		a.findViewById(R.id.button_cancel).performClick();
		assertFalse(shadowOf(JpegCamera.opened).isPreviewing());
		ShadowDialog.getLatestDialog().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(JpegCamera.opened).isPreviewing());
		// the scene dialog opens again after back
		a.findViewById(R.id.button_cancel).performClick();
		assertTrue(a.bDialogOpen);
	}

	@Test
	public void readCacheResumesTheShotsTaken() {
		ActivityController<MutilLensCameraActivityInPhotoShake> c = camera(fromHome(R.id.mode_selected_btn_multilens));
		chooseSplice(2, false);
		shoot(c.get(), 1);
		c.pause().stop().destroy();
		// Reopening through the mode_selected_btn_lastopr button skips the scene dialog. taken is
		// not reset, so the one new shot is blue, and red on the left shows the first session's
		// shot came back.
		MutilLensCameraActivity a = camera(fromHome(R.id.mode_selected_btn_lastopr)).get();
		assertFalse(a.bDialogOpen);
		shoot(a, 1);
		Bitmap r = result();
		assertColor(Color.RED, r.getPixel(r.getWidth() / 4, r.getHeight() / 2));
		assertColor(Color.BLUE, r.getPixel(r.getWidth() * 3 / 4, r.getHeight() / 2));
	}

	static void writeResult(int color) throws Exception {
		// Writes a solid JPEG where the preview screens read the result, creating the folder
		// first.
		new File(MultiConstant.SDCARD_TEMP_FOLDER_NAME).mkdirs();
		FileOutputStream out = new FileOutputStream(MultiConstant.SDCARD_TEMP_FOLDER_NAME + MultiConstant.PHOTO_RESULT);
		out.write(jpeg(color));
		out.close();
	}

	@Test
	public void photoShakePreviewSavesThroughTheShareKit() throws Exception {
		writeResult(Color.RED);
		ActivityController<PhotoPreviewActivityInPhotoShake> c = Robolectric.buildActivity(
				PhotoPreviewActivityInPhotoShake.class, new Intent().putExtra("need-zoom", 1)).setup();
		PhotoPreviewActivityInPhotoShake p = c.get();
		p.findViewById(R.id.multilens_button_previewsave).performClick();
		// Saving from this preview hands over to SKNewMainActivity, with the result path both as
		// origin_path and as the EXTRA_STREAM Uri.
		Intent share = shadowOf(p).getNextStartedActivity();
		assertEquals(SKNewMainActivity.class.getName(), share.getComponent().getClassName());
		String result = MultiConstant.SDCARD_TEMP_FOLDER_NAME + MultiConstant.PHOTO_RESULT;
		assertEquals(result, share.getStringExtra("origin_path"));
		assertEquals(result, ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(share.getStringExtra("gallary_save_path").endsWith(".jpg"));
		assertEquals("image/jpeg", share.getStringExtra("pic_type"));
		assertNotNull(share.getStringExtra("insta_pic_tmp_path"));
		assertNotNull(share.getStringExtra("app_name"));
		// the gallery button saves on a fresh install, where the app's folder does not exist yet
		File saved = new File(share.getStringExtra("gallary_save_path"));
		// The target folder is missing beforehand, so the gallery button must create it. The saved
		// file then decodes red at 32,24, the centre of the 64x48 shot.
		assertFalse(saved.getParentFile().exists());
		SKNewMainActivity kit = Robolectric.buildActivity(SKNewMainActivity.class, share).setup().get();
		kit.findViewById(R.id.export_activity_button_garally).performClick();
		assertTrue(kit.isFinishing());
		assertColor(Color.RED, BitmapFactory.decodeFile(saved.getPath()).getPixel(32, 24));
		// Back then finishes the preview.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(p.isFinishing());
	}

	@Test
	public void previewSavesToGalleryAndPromptsForMissingApps() throws Exception {
		writeResult(Color.RED);
		PhotoPreviewActivity p = Robolectric.buildActivity(PhotoPreviewActivity.class,
				new Intent().putExtra("need-zoom", 1)).setup().get();
		// The result shows as a single image inside the wrap layout.
		assertEquals(1, ((ViewGroup) p.findViewById(R.id.multilens_layout_wrapimg)).getChildCount());
		p.findViewById(R.id.multilens_button_previewsave).performClick();
		Dialog store = ShadowDialog.getLatestDialog();
		assertTrue(store instanceof PhotoStoreDialog);
		// With no app installed for it, the insta button prompts with download_instagram_first.
		store.findViewById(R.id.multilensdialog_button_insta).performClick();
		assertEquals(p.getString(R.string.download_instagram_first),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		store.findViewById(R.id.multilensdialog_button_save).performClick();
		// The save button writes exactly one decodable picture into the public Pictures folder.
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, saved.length);
		assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));
		// With the editor app not installed, the edit button shows fotolrps_not_installed_msg.
		p.findViewById(R.id.multilens_button_previewedit).performClick();
		assertEquals(p.getString(R.string.fotolrps_not_installed_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	@Config(shadows = LowMemoryBitmapFactory.class)
	public void previewRetriesAtHalfSizeWhenMemoryIsShort() throws Exception {
		writeResult(Color.RED);
		PhotoPreviewActivity p = Robolectric.buildActivity(PhotoPreviewActivity.class,
				new Intent().putExtra("need-zoom", 1)).setup().get();
		ImageView shown = (ImageView) ((ViewGroup) p.findViewById(R.id.multilens_layout_wrapimg)).getChildAt(0);
		// 32 is 64/2: the full-size decode failed, so the bitmap shown is the retry at
		// inSampleSize 2.
		assertEquals(32, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
	}
}
