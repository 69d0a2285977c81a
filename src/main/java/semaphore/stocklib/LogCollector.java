/*
 * Gathers this process's logcat lines by running logcat as a child process and reading its output
 * line by line.
 */
package semaphore.stocklib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import android.content.Context;
import android.os.Process;
import android.util.Log;

/** Reads this app's lines from the system log (logcat). */
public class LogCollector {
	private final Context context;

	public LogCollector(Context context) {
		this.context = context;
	}

	public ArrayList<String> collect() {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			// -d dumps the buffer and exits, so readLine reaches the end; -v time adds timestamps
			// and --pid keeps only this process's lines.
			java.lang.Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time", "--pid=" + Process.myPid() });
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
			for (String line; (line = r.readLine()) != null; )
				lines.add(line);
			r.close();
		} catch (Exception e) {
			// A failure is only logged; the lines read so far, possibly none, are still returned.
			Log.i("TradeLog", context.getPackageName() + " log not collected: " + e);
		}
		return lines;
	}
}
