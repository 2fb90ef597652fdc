/*
 * Lists collage background images and supplies small thumbnail bitmaps for them. A lazily created
 * singleton keeps two cached path lists, one for free backgrounds and one for model backgrounds.
 * Each list is filled on first use, or when a reload is requested, with downloaded resource paths
 * first and bundled asset paths after. getFrameThumb turns one of those paths into a bitmap. It
 * first tries a saved file in the thumbnail folder. Otherwise it reads the sibling icon file of a
 * downloaded resource, or a matching icon asset for a bundled one.
 */
package com.solvalix.photoshake.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.solvalix.common.service.BaseImageService;
import com.solvalix.common.struct.TPSize;
import com.solvalix.photoshake.constant.AppFilePath;
import com.solvalix.resmanager.bean.ResImageBean;
import com.solvalix.resmanager.constant.Define;
import com.solvalix.resmanager.db.ResDBService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FrameManager
{
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully constructed object
	 * to other threads.
	 */
	private static volatile FrameManager instance = null;
	private static Object lock = new Object();
	
	// 数据
	List<String> freeFrameList = new ArrayList<String>();
	List<String> modelFrameList = new ArrayList<String>();
	
	public static final FrameManager getInstance(){
		if (instance != null){
			return instance;
		}
		else {
			synchronized (lock){
				if (instance != null){
					return instance;
				}
				instance = new FrameManager();
			}
		}
		
		return instance;
	}
	
	// 获取assets目录资源列表
	public List<String> getAssets(Context context, String path) throws IOException {
		// A null path lists the asset root. Each entry is prefixed with path and "/", so
		// "background/free" plus "a.png" gives "background/free/a.png".
		if (path == null)
			path = "";
		
		List<String> rtList = new ArrayList<String>();
		try
		{
			AssetManager assetManager = context.getAssets();
			String[] files = assetManager.list(path);
			for (String fname : files)
			{
				rtList.add(path + "/" + fname);
			}
			
			return rtList;
		}
		catch (IOException e)
		{
			// Rethrown so the list getters can log the failure and pass it on.
			throw e;
		}
	}
	
	// 获取已下载的资源
	private List<String> getDownloadedRes(Context context, Define.ResType rType) {
		List<String> rtList = new ArrayList<String>();
		try
		{
			// A null result from the database yields an empty list. An IOException is logged and
			// the entries collected so far are returned.
			List<ResImageBean> downloadedResList = ResDBService.getInstance(context).getDownloadedResList(rType);
			if (downloadedResList != null) {
				for (ResImageBean res : downloadedResList) {
					String resPathBackGround = null;
					
					// The type decides which background file name to use: JIGFREE resources point
					// to background.jpg and JIGTEMP resources to background.png.
					if (rType.toString().equals(Define.ResType.JIGFREE.toString())) {
						resPathBackGround = res.resPath() + "/background.jpg";
					} else if (rType.toString().equals(Define.ResType.JIGTEMP.toString())) {
						resPathBackGround = res.resPath() + "/background.png";
					}
					
					rtList.add(resPathBackGround);
				}
				return rtList;
			}
		}
		catch (IOException e)
		{
			Log.e("Solvalix_PhotoShake", "获取下载的资源列表时发生错误!");
			e.printStackTrace();
		}
		
		return rtList;
	}
	
	// 获取自由拼接背景图列表
	public List<String> getFreeFrameList(Context context, boolean isReGet) throws IOException {
		// The list is rebuilt when isReGet is true or when it is empty. Downloaded entries come
		// before bundled assets, which sets the index order.
		if (isReGet)
			freeFrameList.clear();
		
		if (freeFrameList.size() == 0) {
			try
			{
				freeFrameList.addAll(getDownloadedRes(context, Define.ResType.JIGFREE));
				freeFrameList.addAll(getAssets(context, "background/free"));
			}
			catch (IOException e)
			{
				Log.e("Solvalix_PhotoShake", "获取自由拼图背景资源错误!");
				throw e;
			}
		}
		
		// Returns the cached list itself, so a later reload clears and refills the same object
		// that earlier callers hold.
		return freeFrameList;
	}
	
	// 获取模版拼接背景图列表
	public List<String> getModelFrameList(Context context, boolean isReGet) throws IOException {
		if (isReGet)
			modelFrameList.clear();
		
		if (modelFrameList.size() == 0) {
			try
			{
				modelFrameList.addAll(getDownloadedRes(context, Define.ResType.JIGTEMP));
				modelFrameList.addAll(getAssets(context, "background/model"));
			}
			catch (IOException e)
			{
				Log.e("Solvalix_PhotoShake", "获取模版拼图背景资源错误!");
				throw e;
			}
		}
		
		return modelFrameList;
	}
	
	// 获取背景图的缩略图
	public Bitmap getFrameThumb(Context context, String assetFramePath) throws IOException {
		File localFile = new File(getFrameThumbPath(context, assetFramePath));
		Bitmap bitmap = null;
		BaseImageService bis = new BaseImageService(context);
		
		if (!localFile.exists()) {
			// Target size handed to the asset decoder; the downloaded-icon branch ignores it.
			TPSize tps = new TPSize(30, 30);
			try
			{
				AssetManager assetManager = context.getAssets();
	
				// For downloaded resources, the extension is taken from the last dot and the icon
				// sits beside the background, e.g. ".../background.jpg" becomes ".../icon.jpg".
				if (assetFramePath.contains("/.FotoShakeRes")) {
					String ext = "png";
					int lastOf = assetFramePath.lastIndexOf('.');
					if (lastOf >= 0 && lastOf < assetFramePath.length())
						ext = assetFramePath.substring(lastOf + 1, assetFramePath.length());
					String strURL = assetFramePath.replace("background." + ext, "icon." + ext);
					bitmap = bis.bitmapFromFile(new File(strURL), 1);
				}
				else{
					// Bundled icons live in parallel asset folders, e.g. "background/free/a.png"
					// becomes "background/free_icon/a.png".
					String thumbPath = assetFramePath.replace("model", "model_icon").replace("free", "free_icon");
					InputStream openStream = assetManager.open(thumbPath);
					try
					{
						// An OutOfMemoryError while decoding leaves bitmap null. The stream is
						// closed in either case.
						bitmap = bis.decodeImageInputStream(openStream, tps);
					}
					catch (OutOfMemoryError e)
					{
						e.printStackTrace();
					}
					finally
					{
						openStream.close();
					}
				}
			}
			catch (IOException e)
			{
				Log.e("Solvalix_PhotoShake", "获取拼图背景缩略图发生错误!");
				throw e;
			}
		}
		else {
			// A saved thumbnail is read directly and skips the asset and icon lookup.
			bitmap = bis.bitmapFromFile(localFile.getAbsoluteFile(), 1);
		}
		
		return bitmap;
	}
	
	/**
	 * Appends the frame path to the thumbnail folder, e.g. "background/model/b.png" becomes
	 * "<thumb folder>/background/model/b.png".
	 */
	private String getFrameThumbPath(Context context, String assetFramePath){
		String filePath = null;

		if (assetFramePath.contains("/.FotoShakeRes")){
			filePath = AppFilePath.FRAME_THUMB_FOLDER(context) + "/" + assetFramePath;
		}
		else {
			filePath = AppFilePath.FRAME_THUMB_FOLDER(context) + "/" + assetFramePath;
		}

		return filePath;
	}
}
