package com.telsarix.enginesdk.av;

/**
 * prepare() is called on the scanning thread as the scan starts, done() on the main thread
 * before the callback gets the end.
 */
public interface ListScanTaskObserver {
    void prepare();

    void done(int resultCode);
}
