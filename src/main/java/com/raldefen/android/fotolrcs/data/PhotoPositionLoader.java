/*
 * Loads photo layout templates from XML files in the app's assets and caches them in a lazily
 * created singleton. There are two kinds: free templates from the "free" folder, whose cells are
 * rotated rectangles, and model templates from the "tmodel" folder, whose cells are built from
 * typed point paths. Each kind is grouped in a map keyed by the template's declared photo count. A
 * getter loads its map on first use, and a reload method clears and refills that same map object
 * in place, so callers that already hold the map see the new contents.
 */
package com.raldefen.android.fotolrcs.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;

import com.raldefen.android.common.support.DisplaySupport;
import com.raldefen.android.fotolrcs.util.SHXmlUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoPositionLoader
{
	private static PhotoPositionLoader instance = null;
	private static Object lock = new Object();


	/**
	 * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
	 * and the check inside the lock stops two threads that both saw null from each creating an
	 * instance.
	 */
	public static final PhotoPositionLoader getInstance()
	{
		if (PhotoPositionLoader.instance != null)
		{
			return PhotoPositionLoader.instance;
		}

		synchronized (PhotoPositionLoader.lock)
		{
			if (PhotoPositionLoader.instance != null)
			{
				return PhotoPositionLoader.instance;
			}
			PhotoPositionLoader.instance = new PhotoPositionLoader();
		}
		return PhotoPositionLoader.instance;
	}

	/**
	 * Both maps stay null until their first load, and the getters use that to decide whether to
	 * read the assets.
	 */
	private Map<Integer, List<FreePositionDO>> freePosData = null;
	private Map<Integer, List<ModelPositionDO>> modelPosData = null;

	public void reloadFreePosData(Context context)
	{
		// Clearing the existing map keeps the object that getFreePosData handed out, instead of
		// swapping in a new one.
		if (this.freePosData == null)
			freePosData = new HashMap<Integer, List<FreePositionDO>>();
		else
			this.freePosData.clear();

		AssetManager assetManager = context.getAssets();
		try
		{
			for (String filename : assetManager.list("free"))
			{
				String path = "free/" + filename;
				InputStream is = assetManager.open(path);

				Document doc = SHXmlUtility.parstXml(is);
				// A file that SHXmlUtility cannot turn into a Document is skipped, and its stream
				// is closed first.
				if (doc == null)
				{
					is.close();
					continue;
				}
				FreePositionDO fp = new FreePositionDO();
				String str = SHXmlUtility.getXmlValue(doc, "freeTemplate/id");
				fp.setId(str);
				str = SHXmlUtility.getXmlValue(doc, "freeTemplate/photos");
				// The map key is this declared photo count, not the number of cell elements read
				// below.
				fp.setPhotoCount(Integer.parseInt(str));

				Element nde = SHXmlUtility.getXmlNode(doc, "freeTemplate/cells");
				NodeList ndl = nde.getElementsByTagName("cell");
				for (int i = 0; i < ndl.getLength(); ++i)
				{
					nde = (Element) ndl.item(i);

					FreePositionDO.FreePosCell cell = new FreePositionDO.FreePosCell();

					str = SHXmlUtility.getXmlValue(nde, "rotate");
					cell.setAngle(Double.parseDouble(str));

					int x = Integer.parseInt(SHXmlUtility.getXmlValue(nde, "frame/originX"));
					int y = Integer.parseInt(SHXmlUtility.getXmlValue(nde, "frame/originY"));
					int w = Integer.parseInt(SHXmlUtility.getXmlValue(nde, "frame/sizeWidth"));
					int h = Integer.parseInt(SHXmlUtility.getXmlValue(nde, "frame/sizeHeight"));
					// The right and bottom edges are computed in dip as origin plus size before
					// conversion. For example, originX 10 and sizeWidth 100 give a left edge of
					// dipToPx(10) and a right edge of dipToPx(110).
					cell.setFrame(new RectF(DisplaySupport.dipToPx(context, x), DisplaySupport.dipToPx(context, y), DisplaySupport.dipToPx(
							context, w + x), DisplaySupport.dipToPx(context, h + y)));
					fp.addCell(cell);
				}
				// Templates that share a photo count go into one list, in the order the asset
				// listing returns their files.
				List<FreePositionDO> photoPos = this.freePosData.get(fp.getPhotoCount());
				if (photoPos == null)
				{
					photoPos = new ArrayList<FreePositionDO>();
					this.freePosData.put(fp.getPhotoCount(), photoPos);
				}
				photoPos.add(fp);
				is.close();
			}
		}
		catch (IOException e)
		{
			// An IOException stops the whole loop, so the map keeps the templates read before it
			// and loses the rest. A NumberFormatException from the parse calls is not caught here
			// and reaches the caller.
			e.printStackTrace();
		}
	}

	/**
	 * The context is used only when the data has not been loaded yet.
	 */
	public Map<Integer, List<FreePositionDO>> getFreePosData(Context context)
	{
		if (freePosData == null)
			reloadFreePosData(context);

		return freePosData;
	}

	public Map<Integer, List<ModelPositionDO>> getModelPosData(Context context)
	{
		if (modelPosData == null)
			reloadModelPosData(context);

		return modelPosData;
	}

	public void reloadModelPosData(Context context)
	{
		if (this.modelPosData == null)
			this.modelPosData = new HashMap<Integer, List<ModelPositionDO>>();
		else
			this.modelPosData.clear();

		AssetManager assetManager = context.getAssets();
		try
		{
			for (String filename : assetManager.list("tmodel"))
			{
				String path = "tmodel/" + filename;
				InputStream is = assetManager.open(path);

				Document doc = SHXmlUtility.parstXml(is);
				if (doc == null)
				{
					is.close();
					continue;
				}
				ModelPositionDO mp = new ModelPositionDO();
				String str = SHXmlUtility.getXmlValue(doc, "modelTemplate/id");
				mp.setId(str);
				str = SHXmlUtility.getXmlValue(doc, "modelTemplate/photos");
				mp.setPhotoCount(Integer.parseInt(str));

				Element nde = SHXmlUtility.getXmlNode(doc, "modelTemplate/cells");
				NodeList ndl = nde.getElementsByTagName("cell");
				for (int i = 0; i < ndl.getLength(); ++i)
				{
					nde = (Element) ndl.item(i);

					ModelPositionDO.ModelPosCell cell = new ModelPositionDO.ModelPosCell();

					// Each cell holds a paths element. Each path has a type string and an ordered
					// list of float points, added in document order.
					Element pathNodes = SHXmlUtility.getXmlNode(nde, "cell/paths");
					NodeList ndl1 = pathNodes.getElementsByTagName("path");
					for (int j = 0; j < ndl1.getLength(); ++j)
					{
						pathNodes = (Element) ndl1.item(j);

						ModelPositionDO.ModelPosCell.ModelPosCellPath path1 = new ModelPositionDO.ModelPosCell.ModelPosCellPath();

						str = SHXmlUtility.getXmlValue(pathNodes, "path/type");
						path1.setType(str);

						Element point1 = SHXmlUtility.getXmlNode(pathNodes, "path/points");
						NodeList pl = point1.getElementsByTagName("point");
						for (int k = 0; k < pl.getLength(); ++k)
						{
							point1 = (Element) pl.item(k);
							// Point coordinates are kept as raw floats, with no dip-to-pixel
							// conversion, unlike the free template frames.
							float x = Float.parseFloat(SHXmlUtility.getXmlValue(point1, "point/x"));
							float y = Float.parseFloat(SHXmlUtility.getXmlValue(point1, "point/y"));
							path1.addPoint(new PointF(x, y));
						}
						cell.addPath(path1);
					}
					mp.addCell(cell);

				}
				// Grouped by declared photo count, the same way as the free templates.
				List<ModelPositionDO> photoPos = this.modelPosData.get(mp.getPhotoCount());
				if (photoPos == null)
				{
					photoPos = new ArrayList<ModelPositionDO>();
					this.modelPosData.put(mp.getPhotoCount(), photoPos);
				}
				photoPos.add(mp);
				is.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

}
