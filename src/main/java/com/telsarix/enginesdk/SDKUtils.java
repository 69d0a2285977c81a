/*
 * Shared helpers: a close that ignores errors, an empty-string test, and a copy of a bundled asset
 * into the file system that stamps a given modification time.
 */
package com.telsarix.enginesdk;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SDKUtils {
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		
		try {
			// Any Throwable from close is swallowed, so a call in a finally block cannot replace
			// the exception already in flight.
			closeable.close();
		}
		catch (Throwable ignored) {}
	}
	
	public static boolean isEmptyString(String text) {
		return (text == null) || (text.length() == 0);
	}
	
	/**
	 * Copies an asset to dest and stamps it with mtime. Returns 0, or -1 with no partial file left.
	 */
	public static int copyFromAsset(Context context, String asset, String dest, long mtime) {
		InputStream in = null;
		OutputStream out = null;
		File destFile = new File(dest);
		
		try {
			File parent = destFile.getParentFile();
			if (parent != null) {
				// Missing parent directories are made first so that FileOutputStream can create
				// the file.
				parent.mkdirs();
			}
			
			in = context.getAssets().open(asset);
			out = new FileOutputStream(destFile);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			// The stream is closed before the time is stamped, then nulled so that the catch block
			// does not close it a second time.
			out.close();
			out = null;
			
			destFile.setLastModified(mtime);
			return 0;
		}
		catch (Throwable t) {
			SDKLogger.normalLog("SDKUtils", "Cannot copy asset " + asset + ": " + t);
			close(out);
			// Removes whatever was written before the failure.
			destFile.delete();
			return -1;
		}
		finally {
			close(in);
		}
	}
}
