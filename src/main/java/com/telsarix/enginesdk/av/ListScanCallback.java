/*
 * Receives a list scan's progress and how it ended: cancel and completion bring the
 * ListScanResult, an error only the result code.
 */
package com.telsarix.enginesdk.av;

/**
 * Called on the main thread.
 */
public interface ListScanCallback {
    void onUpdateProgress(int percent, int completedCount, int totalCount);

    void onCancel(int resultCode, ListScanElement element, ListScanResult result);

    void onScanError(int resultCode, ListScanElement element);

    void onComplete(int resultCode, ListScanElement element, ListScanResult result);
}
