/*
 * Parses every JSON frame definition in the assets folder smodel into FrameData objects and keeps
 * them in one list on a lazily created singleton. getFrameData returns that list and parses only
 * when it is null or empty, so every later caller gets the same list and FrameData objects. Each
 * file is one JSON object whose id, photos, boundaries and rects keys fill one frame.
 */
package com.solvalix.photoshakepro.data;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FrameDataLoader {

	private static FrameDataLoader instance = null;
	private static Object lock = new Object();
	
	List<FrameData> frameDataList = null;
	
	/**
	 * Double-checked creation: the lock is taken only while no instance exists yet.
	 */
	public static final FrameDataLoader getInstance() {
	     if (instance != null) return instance;
	      synchronized (lock) {
	        if (instance != null) return instance;
	        instance = new FrameDataLoader();
	      }
	      return instance;
	    }
	
	/**
	 * Appends to the existing list rather than replacing it; getFrameData calls it only when the
	 * list is null or empty.
	 */
	public void reloadFrameData(Context context) {
		if (frameDataList == null) {
			frameDataList = new ArrayList<FrameData>();
		}

		AssetManager assetManager = context.getAssets();  
		
		try {
			// 载入smodel目录下所有图框定义
			String[] fileList = assetManager.list("smodel");
			// Frames are added in the order that assetManager.list returns file names, and that
			// order gives the index the selection screen passes on.
			for (String modelFile : fileList) {
				FrameData frameData = new FrameData();
				
				InputStream is = assetManager.open("smodel/" + modelFile);
				JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));  
				
				reader.beginObject();
				while (reader.hasNext()) {
					String tagName = reader.nextName();
					if (tagName.equals("id")) {
						String id = reader.nextString();
						frameData.setId(id);
					} else if (tagName.equals("photos")) {
						int photos = reader.nextInt();
						frameData.setPhotos(photos);
					}  else if (tagName.equals("boundaries")) {
						// Each boundaries entry becomes a Boundaries object appended in file
						// order. Its list position, not its index field, is what the adjust view's
						// bar ids and neighbour lookups use.
						reader.beginArray();            					
						while (reader.hasNext()) { 
							Boundaries boundry = new Boundaries();
							reader.beginObject();
							while (reader.hasNext()) { 
								String tTagName = reader.nextName();
								if (tTagName.equals("index")) {
									int index = reader.nextInt();
									boundry.setIndex(index);
								} else if (tTagName.equals("direction")) {
									int direction = reader.nextInt();
									boundry.setDirection(direction);
								} else if (tTagName.equals("splitPercent")) {
									float splitPercent = (float)reader.nextDouble();
									boundry.setSplitPercent(splitPercent);
								} else if (tTagName.equals("movable")) {
									int movable = reader.nextInt();
									boundry.setMovable(movable);
								}
							}
							reader.endObject();  
							frameData.getBoundarList().add(boundry);
						}
						reader.endArray(); 
					} else if (tagName.equals("rects")) {
						reader.beginArray();            					
						while (reader.hasNext()) { 
							FrameRects rect = new FrameRects();
							reader.beginObject();
							while (reader.hasNext()) { 
								String tTagName = reader.nextName();
								if (tTagName.equals("left")) {
									int left = reader.nextInt();
									rect.setLeftId(left);
								} else if (tTagName.equals("top")) {
									int top = reader.nextInt();
									rect.setTopId(top);
								} else if (tTagName.equals("right")) {
									int right = reader.nextInt();
									rect.setRightId(right);
								} else if (tTagName.equals("bottom")) {
									int bottom = reader.nextInt();
									rect.setBottomId(bottom);
								}
							}
							reader.endObject();  
							frameData.getRectList().add(rect);
						}
						reader.endArray();            					
					} 
				}
				reader.close();
				if (frameDataList == null) {
					frameDataList = new ArrayList<FrameData>();
				}
				frameDataList.add(frameData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 从内部读入所有图像框架数据
	public List<FrameData> getFrameData(Context context) {
		if (frameDataList == null || frameDataList.size() == 0) {
			reloadFrameData(context);
			return frameDataList;
		} else {
			return frameDataList;
		}
	}
	
	
}
