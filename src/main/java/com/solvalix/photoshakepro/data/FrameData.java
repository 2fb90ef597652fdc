package com.solvalix.photoshakepro.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One frame of the smodel folder: its id, how many photos it holds, its split lines and its cells.
 * Serializable because FrameImageView deep-copies it.
 */
public class FrameData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Set apart from rectList; nothing here ties it to the number of cells.
	 */
	private int photos;
	/**
	 * Both lists start empty and are handed out directly, so callers fill them through the
	 * getters.
	 */
	private List<Boundaries> boundarList = new ArrayList<Boundaries>();
	private List<FrameRects> rectList = new ArrayList<FrameRects>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getPhotos() {
		return photos;
	}

	public void setPhotos(int photos) {
		this.photos = photos;
	}

	public List<Boundaries> getBoundarList() {
		return boundarList;
	}

	public List<FrameRects> getRectList() {
		return rectList;
	}
}
