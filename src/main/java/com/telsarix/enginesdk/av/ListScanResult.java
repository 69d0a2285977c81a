package com.telsarix.enginesdk.av;

import java.util.ArrayList;
import java.util.List;

/**
 * Filled by the engine on the scanning thread while other threads read it.
 */
public class ListScanResult {
    private int totalCount;
    private int completedCount;
    private final ArrayList<MalwareInfo> detectedList = new ArrayList<MalwareInfo>();

    public synchronized int getTotalCount() {
        return this.totalCount;
    }

    public synchronized int getCompletedCount() {
        return this.completedCount;
    }

    public synchronized int getDetectedCount() {
        return this.detectedList.size();
    }

    public synchronized List<MalwareInfo> getDetectedList() {
        return new ArrayList<MalwareInfo>(this.detectedList);
    }

    synchronized void setCounts(final int totalCount, final int completedCount) {
        this.totalCount = totalCount;
        this.completedCount = completedCount;
    }

    /**
     * Counts one more target as done, with its detection or null.
     */
    synchronized void addCompleted(final MalwareInfo detected) {
        this.completedCount++;
        if (detected != null) {
            this.detectedList.add(detected);
        }
    }
}
