/*
 * Static file helpers for copying a file byte for byte, checking whether a path exists and
 * deleting a path recursively.
 */
package com.solvalix.common.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseFileService {

	public static void copyFileToPath(String src, String dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// The destination's folders are made first, and an existing destination file is
			// overwritten.
			new File(dst).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of the file, which ends the loop. Both streams are
				// closed in the finally blocks, even after an error.
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static boolean isItemExisted(String path) {
		return new File(path).exists();
	}

	// ファイル、またはフォルダを中身ごと削除
	public static void deleteItem(String path) throws IOException {
		File file = new File(path);
		// listFiles is null for a plain file or a missing path, so the recursion only goes into
		// folders. Children are deleted first so that each folder is empty when it is deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteItem(child.getPath());
			}
		}
		// A path that does not exist is not an error. Only a failed delete of an existing item
		// throws.
		if (file.exists() && !file.delete()) {
			throw new IOException("cannot delete " + path);
		}
	}
}
