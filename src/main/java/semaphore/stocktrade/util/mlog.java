package semaphore.stocktrade.util;

import android.util.Log;

/** The module's log lines: l (info), h (debug trace), e (error). */
public class mlog {
	private static final String TAG = "TradeLog";

	public static void l(String msg) {
		Log.i(TAG, msg);
	}

	public static void h(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
