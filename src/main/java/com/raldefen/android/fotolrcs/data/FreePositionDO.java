package com.raldefen.android.fotolrcs.data;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * One free layout template read from assets/free: its id, the photo count it serves and one cell
 * (frame in pixels and rotation) per photo.
 */
public class FreePositionDO
{
	private String id;
	private int photoCount;
	/**
	 * Cells stay in the order they were added. getCells returns this list itself, so callers can
	 * change it.
	 */
	private List<FreePosCell> cells = new ArrayList<FreePosCell>();

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public int getPhotoCount()
	{
		return photoCount;
	}

	public void setPhotoCount(int photoCount)
	{
		this.photoCount = photoCount;
	}

	public List<FreePosCell> getCells()
	{
		return cells;
	}

	public void addCell(FreePosCell cell)
	{
		cells.add(cell);
	}

	public static class FreePosCell
	{
		private double angle;
		/**
		 * Stays null until setFrame is called.
		 */
		private RectF frame;

		public double getAngle()
		{
			return angle;
		}

		public void setAngle(double angle)
		{
			this.angle = angle;
		}

		public RectF getFrame()
		{
			return frame;
		}

		public void setFrame(RectF frame)
		{
			this.frame = frame;
		}
	}
}
