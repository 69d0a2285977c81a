/*
 * Runs ListScanAsyncTask over a list of targets and checks the order of callbacks, the progress
 * values, the counts and the text that ScanResultLogger writes. The hash list the scan uses comes
 * from a system property. setUp clears the logger singleton by reflection and points a new logger
 * at this test's file, and tearDown clears the property so later tests see no list. scan()
 * initializes the task singleton, executes it, and pumps the main looper until three events have
 * arrived, because the callbacks are posted there. One test plants the SHA-256 of a single file in
 * the list to get one detection, and the other names a nonexistent list to get an engine error.
 */
package com.telsarix.enginesdk.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListScanAsyncTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Event names in order of arrival. Both tests compare the whole list, so the order of prepare,
     * done and complete or error is part of what is checked.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One entry per progress callback, as {percent, completed, total}.
     */
    private final List<int[]> progress = new ArrayList<>();
    /**
     * The result handed to onComplete. It stays null in the error test, where onComplete never
     * runs.
     */
    private ListScanResult end;
    private File log;

    @Before
    public void setUp() throws Exception {
        // INSTANCE is a private static field. Setting it to null before initialize means the
        // logger in use is the one built for this test's scan.log.
        final Field logger = ScanResultLogger.class.getDeclaredField("INSTANCE");
        logger.setAccessible(true);
        logger.set(null, null);
        log = new File(tmp.getRoot(), "scan.log");
        ScanResultLogger.initialize(log.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty(EngineManagerWrapper.HASH_LIST_PROPERTY);
    }

    private void scan(final String... targets) throws Exception {
        final ListScanCallback callback = new ListScanCallback() {
            public void onUpdateProgress(int percent, int completed, int total) {
                // Progress must be delivered on the main thread. A failure here is thrown inside
                // the callback while the looper is being idled.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                progress.add(new int[] {percent, completed, total});
            }
            public void onCancel(int code, ListScanElement element, ListScanResult result) {
                events.add("cancel " + code);
            }
            public void onScanError(int code, ListScanElement element) {
                events.add("error " + code);
            }
            public void onComplete(int code, ListScanElement element, ListScanResult result) {
                events.add("complete " + code);
                end = result;
            }
        };
        final ListScanTaskObserver observer = new ListScanTaskObserver() {
            public void prepare() {
                events.add("prepare");
            }
            public void done(int code) {
                events.add("done " + code);
            }
        };
        final ListScanElement element = new ListScanElement(RuntimeEnvironment.getApplication(), Arrays.asList(targets));

        // initialize succeeds once, and a second call fails while the task instance it made still
        // exists.
        assertTrue(ListScanAsyncTask.initialize(element, callback, observer));
        assertFalse(ListScanAsyncTask.initialize(element, callback, observer));
        ListScanAsyncTask.getInstance().execute();
        // Both tests expect exactly three events. Sleeping gives the worker time to run, and
        // idling delivers its posted callbacks. After 10 s the loop gives up and the assertions
        // that follow fail.
        for (long stop = System.currentTimeMillis() + 10000; events.size() < 3 && System.currentTimeMillis() < stop; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The finished task releases the singleton, so the next scan can initialize again.
        assertNull(ListScanAsyncTask.getInstance());
    }

    private String logText() throws Exception {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void listScanReportsProgressDetectionAndLogsIt() throws Exception {
        final File clean = tmp.newFile("clean.bin");
        final File infected = tmp.newFile("infected.bin");
        Files.write(clean.toPath(), "clean".getBytes(StandardCharsets.UTF_8));
        Files.write(infected.toPath(), "infected".getBytes(StandardCharsets.UTF_8));
        final StringBuilder hex = new StringBuilder();
        // Hex SHA-256 of the infected file's contents. Each list line is the hash followed by a
        // name, so only this file can match.
        for (final byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(infected.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        final File hashList = tmp.newFile("hashes.lst");
        Files.write(hashList.toPath(), ("# test list\n" + hex + " Test.Malware\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty(EngineManagerWrapper.HASH_LIST_PROPERTY, hashList.getPath());

        // Three targets: a clean file, the app's own package name and the infected file. The total
        // of 3 counts all of them.
        scan(clean.getPath(), RuntimeEnvironment.getApplication().getPackageName(), infected.getPath());

        assertEquals(Arrays.asList("prepare", "done 0", "complete 0"), events);
        assertEquals(3, end.getTotalCount());
        assertEquals(3, end.getCompletedCount());
        assertEquals(1, end.getDetectedCount());
        // The first progress report comes before any target is done, and the last one is {100, 3,
        // 3}.
        assertArrayEquals(new int[] {0, 0, 0}, progress.get(0));
        assertArrayEquals(new int[] {100, 3, 3}, progress.get(progress.size() - 1));

        // Appends one single-scan entry, with code 0 and no result, to the same log that already
        // holds the list scan's totals and detection.
        ScanResultLogger.getInstance().writeSingleScanResult(0, new SingleScanElement(clean.getPath()), null);
        final String text = logText();
        assertTrue(text, text.contains("total count: 3") && text.contains("detected count: 1"));
        assertTrue(text, text.contains("malware name: Test.Malware, target: " + infected.getPath()));
        assertTrue(text, text.contains("scan file path: " + clean.getPath()));
    }

    @Test
    public void engineErrorEndsInOnScanErrorWithoutFullProgress() throws Exception {
        // Naming a list file that does not exist makes the scan end with code -2, delivered
        // through onScanError after done 0.
        System.setProperty(EngineManagerWrapper.HASH_LIST_PROPERTY, new File(tmp.getRoot(), "missing.lst").getPath());

        scan(tmp.newFile("a.bin").getPath());

        assertEquals(Arrays.asList("prepare", "done 0", "error -2"), events);
        // The last progress percent is still 0, so a failed scan never reports 100.
        assertEquals(0, progress.get(progress.size() - 1)[0]);
        assertTrue(logText().contains("scan result: -2"));
    }
}
