package com.raldefen.android.fotolrcs.util;

import java.io.File;

import com.solvalix.common.service.BaseFileService;

public class CommonUtility
{
	/**
	 * Copies the file src to dst, making dst's folders first. Returns false when anything fails.
	 */
	public static boolean copyFileTo(String src, String dst)
	{
		try
		{
			File out = new File(dst);
			// A bare file name has no parent, so no folders are made for it.
			if (out.getParentFile() != null)
				out.getParentFile().mkdirs();
			BaseFileService.copyFileToPath(src, dst);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
