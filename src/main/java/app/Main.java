package app;

import android.util.Log;

public class Main {

	/** Logs a failed assertion; never throws. */
	public static void debugAssert(boolean ok) {
		if (!ok)
			Log.w("assert", "assertion failed", new Throwable());
	}
}
