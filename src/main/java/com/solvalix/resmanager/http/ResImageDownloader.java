/*
 * start() hands the resource to ResDBService as not downloaded. A worker thread then streams the
 * zip through copy(), unpacks it, deletes the archive and posts the outcome to the UI thread,
 * which sets the flags and tells the listener. While copying, percent changes land in progress and
 * refresh the download manager's processingAdapter. The static read() and loadThumb() reuse copy()
 * with no downloader, so they report no progress.
 */
package com.solvalix.resmanager.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solvalix.resmanager.bean.ResImageBean;
import com.solvalix.resmanager.db.ResDBService;
import com.solvalix.util.zip.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads one resource zip on its own thread and unpacks it into the resource's resPath(); the
 * result is reported on the UI thread.
 */
public class ResImageDownloader {
	/**
	 * Bound to the main looper, so every Runnable posted through it runs on the UI thread,
	 * whichever thread posts it.
	 */
	private static Handler uiHandler = new Handler(Looper.getMainLooper());

	private Context context;
	private ResImageBean _image;
	private boolean _completed = false;
	/**
	 * A whole percent from 0 to 100, written by the download thread inside copy() and read by the
	 * list when it redraws.
	 */
	private int progress = 0;
	private OneByOneDownloadInterface oneByOneDownloadInterface;

	public ResImageDownloader(Context context, ResImageBean image) {
		this.context = context;
		this._image = image;
	}

	public ResImageBean get_image() {
		return _image;
	}

	public boolean is_completed() {
		return _completed;
	}

	public int getProgress() {
		return progress;
	}

	public void setOneByOneDownloadInterface(OneByOneDownloadInterface oneByOneDownloadInterface) {
		this.oneByOneDownloadInterface = oneByOneDownloadInterface;
	}

	public void start() throws IOException {
		// The resource is marked not downloaded and handed to ResDBService before the thread
		// starts, whatever the download's outcome turns out to be.
		_image.setDownloaded(false);
		ResDBService.getInstance(context).insertResImage(_image);
		new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					File zip = new File(_image.resPath() + ".zip");
					new File(_image.resPath()).mkdirs();
					copy(_image.getDownloadUrl(), new FileOutputStream(zip), ResImageDownloader.this);
					ZipUtil.upZipFile(zip, _image.resPath());
					// The archive is deleted only after a successful unpack; any exception before
					// this skips it and leaves ok false.
					zip.delete();
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A final copy, because the anonymous Runnable can only capture effectively final
				// locals.
				final boolean done = ok;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						_completed = done;
						_image.setDownloaded(done);
						if (oneByOneDownloadInterface == null)
							return;
						if (done)
							oneByOneDownloadInterface.oneDownloadCompleted(ResImageDownloader.this);
						else
							oneByOneDownloadInterface.oneDownloadFailed(ResImageDownloader.this);
					}
				});
			}
		}.start();
	}

	// copies the body of url to out; a downloader's percentage shows in the manager's processing list
	private static void copy(String url, OutputStream out, ResImageDownloader dl) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		int length = connection.getContentLength();
		InputStream in = connection.getInputStream();
		byte[] buffer = new byte[4096];
		int len, total = 0;
		try {
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				total += len;
				// Posts only when the whole percent changes: with length 8192 and 4096-byte reads,
				// total 4096 gives 50 and 8192 gives 100, so there are two posts. The 100L keeps
				// total*100 in long, which as an int would overflow past about 21 MB. A missing
				// Content-Length (-1) skips progress entirely.
				if (dl != null && length > 0 && dl.progress != (int) (total * 100L / length)) {
					dl.progress = (int) (total * 100L / length);
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							BaseAdapter adapter = ResDownloadManager.getInstance().processingAdapter;
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					});
				}
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public static byte[] read(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(url, out, null);
		return out.toByteArray();
	}

	/** Shows the picture at url in view, unless the view has been given another url meanwhile. */
	public static void loadThumb(final ImageView view, final String url) {
		// This url is already tagged, so its load is under way or done and nothing restarts.
		if (url.equals(view.getTag()))
			return;
		view.setTag(url);
		view.setImageBitmap(null);
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] data = read(url);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// The tag check drops a bitmap whose view was given another url
							// meanwhile, as happens when a list reuses the view.
							if (url.equals(view.getTag()))
								view.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
