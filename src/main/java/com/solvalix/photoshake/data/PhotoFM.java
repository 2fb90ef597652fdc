package com.solvalix.photoshake.data;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One photo placed in a collage: its bitmap and file, where it goes (rect and angle for the free
 * layouts) and, for the grid layouts, the outline of its slot.
 */
public class PhotoFM {
	private View parentView;
	private Bitmap photo;
	private String filePath;
	private float angle;
	private RectF rect;
	/**
	 * Starts empty and only grows. addControlPoints keeps duplicates.
	 */
	private List<PointF> controlPoints = new ArrayList<PointF>();
	private Path path;
	/**
	 * Null until setPoints is called, and holds the caller's list as given.
	 */
	private List<PointF> points;

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public RectF getRect() {
		return rect;
	}

	/**
	 * free is true for a free layout's frame, false for a rect grown around a grid slot.
	 */
	public void setRect(RectF rect, boolean free) {
		this.rect = rect;
	}

	public List<PointF> getControlPoints() {
		// Returns the list itself, so changes made by callers show here.
		return controlPoints;
	}

	public void addControlPoints(PointF point) {
		controlPoints.add(point);
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public List<PointF> getPoints() {
		return points;
	}

	public void setPoints(List<PointF> points) {
		this.points = points;
	}
}
