/*
 * Unpacks a zip archive entry by entry into a destination folder, creating directories as needed
 * and refusing entries that would land outside it.
 */
package com.solvalix.util.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	// zip の中身を destFolder 以下に展開する
	public static void upZipFile(File zipFile, String destFolder) throws IOException {
		File dest = new File(destFolder).getCanonicalFile();
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = in.getNextEntry()) != null) {
				File out = new File(dest, entry.getName()).getCanonicalFile();
				// Both paths are canonical, so an entry such as ../x resolves above dest and
				// throws. The added separator stops a sibling folder whose name merely starts with
				// dest's name from passing the prefix test.
				if (!out.getPath().startsWith(dest.getPath() + File.separator)) {
					throw new IOException("bad zip entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					while ((n = in.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
