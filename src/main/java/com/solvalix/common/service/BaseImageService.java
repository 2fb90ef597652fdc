/*
 * Bitmap helpers built on BitmapFactory and MediaStore. They write a bitmap compressed to a file,
 * decode a file or a stream at a reduced size, compute a display size bounded by a longest side,
 * and register a file as a gallery entry. Both decode methods work in two passes: they read only
 * the dimensions, choose a power-of-two sample size with sampleSize, then decode for real.
 */
package com.solvalix.common.service;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.raldefen.android.common.image.BitmapSupport;
import com.solvalix.common.struct.TPSize;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseImageService {
	protected Context mContext;

	public BaseImageService(Context context) {
		mContext = context;
	}

	public void bitmapToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality)
			throws IOException {
		// A missing bitmap is reported as an IOException, the same as a failed write.
		if (bitmap == null) {
			throw new IOException("no bitmap for " + path);
		}
		// An existing file is overwritten, and the stream is closed even when compress throws.
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(format, quality, out);
		} finally {
			out.close();
		}
	}

	public Bitmap bitmapFromFile(File file, int inSampleSize) {
		return BitmapSupport.bitmapFromFile(file, inSampleSize);
	}

	// target の大きさ以上を保つ最大の縮小率で読み込む
	public Bitmap decodeImageFile(String path, TPSize target) throws FileNotFoundException {
		// A missing path, or a folder, fails before any decoding.
		if (!new File(path).isFile()) {
			throw new FileNotFoundException(path);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts, target);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	public Bitmap decodeImageInputStream(InputStream in, TPSize target) throws IOException {
		// The buffer is marked so that reset() can rewind the stream after the bounds pass. With a
		// mark limit of Integer.MAX_VALUE the rewind works however far the first pass read.
		InputStream is = new BufferedInputStream(in, 64 * 1024);
		is.mark(Integer.MAX_VALUE);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opts);
		is.reset();
		opts.inSampleSize = sampleSize(opts, target);
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(is, null, opts);
	}

	// 長辺が maxSide 以下になる表示サイズ (読めなければ null)
	public TPSize.TPImageSize getScaleSize(String path, int maxSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// Dimensions that are not positive mean the file could not be read as an image.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		// The scale is capped at 1, so small images are never enlarged. For 4000x3000 with maxSide
		// 1000 the scale is 0.25, giving 1000x750.
		float scale = Math.min(1f, (float) maxSide / Math.max(opts.outWidth, opts.outHeight));
		TPSize.TPImageSize size = new TPSize.TPImageSize();
		size.width = Math.round(opts.outWidth * scale);
		size.height = Math.round(opts.outHeight * scale);
		return size;
	}

	private static int sampleSize(BitmapFactory.Options opts, TPSize target) {
		int sample = 1;
		// The sample doubles while both halved sides stay at least the target. For 4000x3000 and a
		// 480x480 target: 2 passes (2000x1500), 4 passes (1000x750), and 8 fails (375 < 480), so
		// the result is 4. An image smaller than the target gives 1.
		while (opts.outWidth / (sample * 2) >= target.width && opts.outHeight / (sample * 2) >= target.height) {
			sample *= 2;
		}
		return sample;
	}

	// ギャラリーに表示されるよう MediaStore に登録する
	public static Uri saveMediaEntry(Context context, String path, String title, String description,
			long dateTaken, int orientation, Location loc, String mimeType) {
		File file = new File(path);
		ContentValues values = new ContentValues();
		// Before Android Q the entry points at the existing file through DATA. From Q on, the
		// file's bytes are copied into the new entry after the insert.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.DATA, path);
		} else {
			// the media store keeps its own copy, in Pictures/<folder>
			values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + file.getParentFile().getName());
		}
		values.put(MediaStore.Images.Media.TITLE, title != null ? title : file.getName());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		if (description != null) {
			values.put(MediaStore.Images.Media.DESCRIPTION, description);
		}
		// A dateTaken of 0 means the current time.
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken != 0 ? dateTaken : System.currentTimeMillis());
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		if (loc != null) {
			values.put(MediaStore.Images.Media.LATITUDE, loc.getLatitude());
			values.put(MediaStore.Images.Media.LONGITUDE, loc.getLongitude());
		}
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Images.Media.SIZE, file.length());
		Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// On Q and later the new entry is empty until these bytes are copied into it. A copy
		// failure is only printed, and the URI is still returned.
		if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				OutputStream out = context.getContentResolver().openOutputStream(uri);
				java.nio.file.Files.copy(file.toPath(), out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null when the insert failed.
		return uri;
	}
}
