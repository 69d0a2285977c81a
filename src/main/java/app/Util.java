package app;

import java.io.Closeable;

public class Util {

	/** Closes c, ignoring null and any error. */
	public static void close(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Exception e) {
		}
	}
}
