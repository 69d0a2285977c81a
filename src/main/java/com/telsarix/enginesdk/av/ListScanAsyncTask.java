/*
 * Runs one list scan at a time on an AsyncTask background thread and reports percent progress and
 * the final outcome to a ListScanCallback on the UI thread. initialize creates the single instance
 * and a one-count latch, and getInstance hands it out. doInBackground blocks in the engine
 * wrapper's scanList while an inner thread polls getScanStatus every 300 ms and turns the counts
 * into published progress. onPostExecute notifies the observer, picks onCancel, onScanError or
 * onComplete by result code, releases the latch, then clears the static instance and latch so
 * initialize can succeed again.
 */
package com.telsarix.enginesdk.av;

import android.os.AsyncTask;

import com.telsarix.enginesdk.PrePendingTask;
import com.telsarix.enginesdk.SDKCommandLog;

import java.util.concurrent.CountDownLatch;

public final class ListScanAsyncTask extends AsyncTask<Void, Integer, Void> implements PrePendingTask {
    /**
     * Also read outside the lock by the fast check in initialize; while non-null, every further
     * initialize call returns false.
     */
    private static volatile ListScanAsyncTask INSTANCE = null;

    /**
     * Pause in milliseconds between status polls of the progress thread.
     */
    private final int SLEEP_MILLISECONDS = 300;

    private final ListScanElement element;
    private final ListScanCallback callback;
    private EngineManagerWrapper wrapper;
    private ScanProgressUIThread scanUIThread;
    private final ListScanTaskObserver taskObserver;

    private int resultCode;
    private ListScanResult scanResult;
    /**
     * Written by the background task thread and read by the progress thread, which keeps polling
     * while it is true.
     */
    private volatile boolean isNativeScanning;

    /**
     * Created with a count of one by each successful initialize and counted down in onPostExecute
     * only after the listener callback has run, so a waiter on getLock resumes once the outcome is
     * delivered.
     */
    private static CountDownLatch lock;

    private ListScanAsyncTask(final ListScanElement element, final ListScanCallback callback, final ListScanTaskObserver observer) {
        this.element = element;
        this.callback = callback;
        this.wrapper = new EngineManagerWrapper(this);
        this.scanUIThread = new ScanProgressUIThread();
        this.taskObserver = observer;
    }

    @Override
    public CountDownLatch getLock() {
        return this.lock;
    }

    /**
     * The busy check comes before argument validation, so while a scan instance exists even null
     * arguments just return false; the exceptions are thrown only when the slot is free.
     */
    public static boolean initialize(final ListScanElement element, final ListScanCallback callback, final ListScanTaskObserver observer) throws IllegalArgumentException {
        if (ListScanAsyncTask.INSTANCE != null) {
            return false;
        }

        // Re-checking under the class lock keeps two concurrent callers from both creating an
        // instance and overwriting the latch.
        synchronized (ListScanAsyncTask.class) {
            if (ListScanAsyncTask.INSTANCE != null) {
                return false;
            }

            if (element == null) {
                throw new IllegalArgumentException("ListScanElement cannot be null.");
            }
            if (callback == null) {
                throw new IllegalArgumentException("ListScanCallback cannot be null.");
            }
            if (observer == null) {
                throw new IllegalArgumentException("TaskObserver cannot be null.");
            }

            ListScanAsyncTask.INSTANCE = new ListScanAsyncTask(element, callback, observer);
            ListScanAsyncTask.lock = new CountDownLatch(1);
            return true;
        }
    }

    public static ListScanAsyncTask getInstance() {
        return ListScanAsyncTask.INSTANCE;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        /**
         * Scanning 시작 시 무조건 실행
         */
        this.isNativeScanning = true;
        // The observer is prepared before the progress thread starts polling the engine.
        this.taskObserver.prepare();
        this.scanUIThread.start();

        /**
         * 첫 Progress 설정
         */
        this.publishProgress(0, 0, 0);

        /**
         * Engine에 List Scan 요청
         */
        this.scanResult = new ListScanResult();
        // Blocks until the engine finishes; the progress thread polls status concurrently in the
        // meantime.
        this.resultCode = this.wrapper.scanList(this.element, this.scanResult);

        /**
         * Logging
         */
        ScanResultLogger.getInstance().writeListScanResult(this.resultCode, this.scanResult);

        /**
         *
         * Scanning 종료 시 무조건 실행
         */
        this.isNativeScanning = false;
        // Waiting here makes doInBackground return only after the progress thread has published
        // its last values, including the final ramp to 100. Because the flag is cleared after
        // resultCode and scanResult are stored, that thread sees both when it checks them.
        try {
            this.scanUIThread.join();
        } catch (InterruptedException e) {}

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        if (this.callback == null) {
            return;
        }

        // Values arrive in the order they were published: percent, completed count, total count.
        this.callback.onUpdateProgress(values[0], values[1], values[2]);
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        /**
         * Scanning 종료 시 무조건 실행
         */
        SDKCommandLog log = new SDKCommandLog(1, true, 9);
        log.printStart();
        // The observer is told the task is done with 0 whatever the scan's result code was.
        this.taskObserver.done(0);

        /**
         * 리스너 콜백
         */
        if (this.callback == null) {
            log.printDone(-101);
            return;
        } else {
            // -100: scan was cancelled
            if (this.resultCode == -100) {
                this.callback.onCancel(this.resultCode, this.element, this.scanResult);
            } else if (this.resultCode < 0) {
                this.callback.onScanError(this.resultCode, this.element);
                this.scanResult = null;
            } else {
                this.callback.onComplete(this.resultCode, this.element, this.scanResult);
            }
        }

        /**
         * CountDownLatch 전달
         */
        ListScanAsyncTask.lock.countDown();

        /**
         * 인스턴스 초기화
         */
        ListScanAsyncTask.lock = null;
        // Once the instance is null, the next initialize call can create a fresh task and latch.
        ListScanAsyncTask.INSTANCE = null;

        log.printDone(this.resultCode);
    }

    private boolean isScanStopped() {
        return !this.isNativeScanning;
    }

    private class ScanProgressUIThread extends Thread {
        final int MAX_PROGRESS = 100;
        int progress = 0;

        @Override
        public void run() {
            ListScanResult result = new ListScanResult();
            // Polls until the background task clears the scanning flag after scanList returns.
            while (!ListScanAsyncTask.this.isScanStopped()) {
                ListScanAsyncTask.this.wrapper.getScanStatus(result);

                final int totalCount = result.getTotalCount();
                // A zero total is skipped before the division below, so no progress is computed
                // from it.
                if (totalCount == 0) {
                    this.sleep();
                    continue;
                }

                final int completedCount = result.getCompletedCount();
                // Once completed reaches total nothing is published here; reaching 100 is left to
                // the step after the loop, and only on success.
                if (totalCount <= completedCount) {
                    this.sleep();
                    continue;
                }

                // Integer division rounds down: 37 of 120 completed gives 3700 / 120 = 30.
                final int percentageProgress = completedCount * 100 / totalCount;
                this.increaseProgress(percentageProgress, completedCount, totalCount);

                this.sleep();
            }

            // Only a result code of 0 ramps progress to 100, using the counts from the final scan
            // result rather than the last poll.
            if (ListScanAsyncTask.this.resultCode == 0) {
                this.increaseProgress(MAX_PROGRESS, ListScanAsyncTask.this.scanResult.getCompletedCount(), ListScanAsyncTask.this.scanResult.getTotalCount());
            }
        }

        private void increaseProgress(final int progressBound, final int completedCount, final int totalCount) {
            // Publishes every integer from the current progress up to the bound, so the bar never
            // skips a step. With progress 3 and bound 7 it publishes 3 to 7 and leaves progress at
            // 8. Progress is never reset, so a later, lower bound publishes nothing.
            for (int nextProgress = this.progress; nextProgress <= progressBound; nextProgress = this.progress) {
                ListScanAsyncTask.this.publishProgress(this.progress++, completedCount, totalCount);
            }
        }

        private void sleep() {
            try {
                // An interruption simply ends this pause; the loop goes on checking the scanning
                // flag.
                Thread.sleep(ListScanAsyncTask.this.SLEEP_MILLISECONDS);
            } catch (InterruptedException e) {}
        }
    }
}
