package com.raldefen.android.fotolrcs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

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
			if (out.getParentFile() != null)
				out.getParentFile().mkdirs();
			InputStream is = new FileInputStream(src);
			OutputStream os = new FileOutputStream(out);
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				os.write(buf, 0, n);
			is.close();
			os.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
