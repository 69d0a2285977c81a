/*
 * Writes scan outcomes as plain text lines to one log file path through SDKLogger.instantLog, one
 * call per line, all under the same tag. initialize must succeed before getInstance returns
 * anything but null. Only the first path given is kept.
 */
package com.telsarix.enginesdk.av;

import com.telsarix.enginesdk.SDKLogger;
import com.telsarix.enginesdk.SDKUtils;

public class ScanResultLogger {
    private static ScanResultLogger INSTANCE = null;
    private static final String TAG = "AV SCAN RESULT";

    private final String logPath;

    private ScanResultLogger(final String logPath) {
        this.logPath = logPath;
    }

    /**
     * The empty check runs on every call, even after initialization, while a later non-empty path
     * is silently ignored.
     */
    public static void initialize(final String logPath) {
        if (SDKUtils.isEmptyString(logPath)) {
            throw new IllegalArgumentException("logPath cannot be empty.");
        }

        // Double-checked under the class lock so concurrent first calls create only one logger.
        if (ScanResultLogger.INSTANCE == null) {
            synchronized (ScanResultLogger.class) {
                if (ScanResultLogger.INSTANCE == null) {
                    ScanResultLogger.INSTANCE = new ScanResultLogger(logPath);
                }
            }
        }
    }

    public static ScanResultLogger getInstance() {
        return ScanResultLogger.INSTANCE;
    }

    /**
     * The result code and a header line are always written; the remaining lines depend on whether
     * malware was detected.
     */
    public void writeSingleScanResult(final int result, final SingleScanElement element, final MalwareInfo detectedMalwareInfo) {
        SDKLogger.instantLog(this.logPath, TAG, "============== FILE SCAN RESULT ==============", true);
        SDKLogger.instantLog(this.logPath, TAG, "scan result: " + result, true);

        // With malware info present, the file path line is not written and the info's own string
        // form is logged instead.
        if (detectedMalwareInfo == null) {
            SDKLogger.instantLog(this.logPath, TAG, "scan file path: " + element.getTargetPath(), true);
            SDKLogger.instantLog(this.logPath, TAG, "no malware is detected.", true);
        } else {
            SDKLogger.instantLog(this.logPath, TAG, detectedMalwareInfo.toString(), true);
        }
    }

    /**
     * Called by the list scan task after every scan, whatever the result code, so cancelled and
     * failed scans are logged too.
     */
    protected void writeListScanResult(final int resultCode, final ListScanResult result) {
        SDKLogger.instantLog(this.logPath, TAG, "============== LIST SCAN RESULT ==============", true);
        SDKLogger.instantLog(this.logPath, TAG, "scan result: " + resultCode, true);
        SDKLogger.instantLog(this.logPath, TAG, "total count: " + result.getTotalCount(), true);
        SDKLogger.instantLog(this.logPath, TAG, "completed count: " + result.getCompletedCount(), true);
        SDKLogger.instantLog(this.logPath, TAG, "detected count: " + result.getDetectedCount(), true);

        // The detected count, not the list, decides this branch; at zero the list is never
        // iterated.
        if (result.getDetectedCount() == 0) {
            SDKLogger.instantLog(this.logPath, TAG, "no malware is detected.", true);
            return;
        }

        // Each detected entry is preceded by a dashed separator line.
        for (final MalwareInfo info : result.getDetectedList()) {
            SDKLogger.instantLog(this.logPath, TAG, "--------------------", true);
            SDKLogger.instantLog(this.logPath, TAG, info.toString(), true);
        }
    }
}
