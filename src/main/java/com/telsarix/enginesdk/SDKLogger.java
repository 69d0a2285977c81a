/*
 * Sends debug lines to logcat, or writes single time-stamped lines to a file, with file writes
 * serialized across threads by the class lock.
 */
package com.telsarix.enginesdk;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SDKLogger {
	public static void normalLog(String tag, String msg) {
		Log.d(tag, msg);
	}
	
	/**
	 * Writes one time-stamped line to the file at path, appending or starting it afresh.
	 */
	public static synchronized void instantLog(String path, String tag, String msg, boolean append) {
		FileWriter writer = null;
		try {
			writer = new FileWriter(path, append);
			// The line is the time to the millisecond, the tag in brackets, the message and a
			// newline.
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " [" + tag + "] " + msg + "\n");
		}
		catch (IOException e) {
			// A failed write is reported to logcat and not thrown to the caller.
			normalLog(tag, "Cannot write log " + path + ": " + e);
		}
		finally {
			SDKUtils.close(writer);
		}
	}
}
