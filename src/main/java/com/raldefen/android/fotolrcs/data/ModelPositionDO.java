package com.raldefen.android.fotolrcs.data;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * One grid ("model") template read from assets/tmodel: its id, the photo count it serves and one
 * cell per photo; a cell's outline is the points of its paths joined in order.
 */
public class ModelPositionDO
{
	private String id;
	private int photoCount;
	/**
	 * getCells returns this list itself. In the camera the cell order is the order the shots are
	 * taken in.
	 */
	private List<ModelPosCell> cells = new ArrayList<ModelPosCell>();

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

	public List<ModelPosCell> getCells()
	{
		return cells;
	}

	public void addCell(ModelPosCell cell)
	{
		cells.add(cell);
	}

	public static class ModelPosCell
	{
		/**
		 * The camera joins the points of all these paths into one closed outline, so each path is
		 * not a shape of its own.
		 */
		private List<ModelPosCellPath> paths = new ArrayList<ModelPosCellPath>();

		public List<ModelPosCellPath> getPaths()
		{
			return paths;
		}

		public void addPath(ModelPosCellPath path)
		{
			paths.add(path);
		}

		public static class ModelPosCellPath
		{
			private String type;
			/**
			 * The points stay in the order they were added; that order is the order of the
			 * outline.
			 */
			private List<PointF> points = new ArrayList<PointF>();

			public void setType(String type)
			{
				this.type = type;
			}

			public List<PointF> getPoints()
			{
				return points;
			}

			public void addPoint(PointF point)
			{
				points.add(point);
			}
		}
	}
}
