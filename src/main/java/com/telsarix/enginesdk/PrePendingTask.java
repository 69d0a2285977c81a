/*
 * A task that hands out a CountDownLatch that other threads can wait on or count down.
 */
package com.telsarix.enginesdk;

import java.util.concurrent.CountDownLatch;

public interface PrePendingTask {
	CountDownLatch getLock();
}
