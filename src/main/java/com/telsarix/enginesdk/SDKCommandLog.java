/*
 * Times one engine command: printStart records the start, and printDone logs the result with the
 * milliseconds since, both through SDKLogger.normalLog with the engine and command numbers.
 */
package com.telsarix.enginesdk;

/**
 * Logs the start and the result of one engine command with its elapsed time.
 */
public class SDKCommandLog {
	private static final String TAG = "SDKCommand";
	private final int engineID;
	private final boolean enabled;
	private final int command;
	private long startTime;
	
	public SDKCommandLog(int engineID, boolean enabled, int command) {
		this.engineID = engineID;
		this.enabled = enabled;
		this.command = command;
	}
	
	public void printStart() {
		// The time is taken even when logging is off, and printDone must follow printStart, or the
		// elapsed figure counts from 0.
		startTime = System.currentTimeMillis();
		if (enabled) {
			SDKLogger.normalLog(TAG, "engine " + engineID + " command " + command + " start");
		}
	}
	
	public void printDone(int result) {
		if (enabled) {
			SDKLogger.normalLog(TAG, "engine " + engineID + " command " + command + " done: " + result + " (" + (System.currentTimeMillis() - startTime) + " ms)");
		}
	}
}
