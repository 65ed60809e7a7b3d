/*
 * Checks application startup. MyApplication.instance is set, the notification channel exists, and
 * WorkerManager's worker thread has started, tagged with the process id and writing into an SMILog
 * folder. The test waits up to 10 s for an SMILog_ file holding the app's own onCreate debug line
 * with that id. It then checks that onTerminate stops the worker and clears it from the manager.
 */
package com.cysania.usbdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.stream.Stream;

import unnamed.WorkerManager;
import unnamed.WorkerThread;

@RunWith(AppTestRunner.class)
public class MyApplicationTest {

    @Test
    public void appStartStartsHostLogWriterIntoSmiLogAndTerminateStopsIt() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, MyApplication.instance);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("com.smi.usbDisplay.notification"));

        WorkerThread worker = (WorkerThread) WorkerManager.instance.worker;
        // Any state but NEW means the thread was started.
        assertNotEquals(Thread.State.NEW, worker.getState());
        // the manager is a process singleton (kept across Robolectric's app instances)
        File logDir = new File(WorkerManager.logDirPath);
        assertEquals("SMILog", logDir.getName());
        assertTrue(logDir.isDirectory());
        assertEquals(String.valueOf(android.os.Process.myPid()), worker.pid);
        // the phone's logcat (stubs/bin/logcat) gives the writer the app's own lines, as logged
        AppTestRunner.waitUntil(10000, () -> Stream.of(logDir.listFiles()).anyMatch(file -> file.getName().startsWith("SMILog_")
                && read(file).contains(" " + worker.pid + " D MyApplication: --->onCreate")));

        app.onTerminate();
        // The worker's running flag drops, and the manager no longer holds it.
        assertFalse(worker.running);
        assertNull(WorkerManager.instance.worker);
    }

    /**
     * Wraps the checked IOException so the read can run inside the stream lambda; the bytes decode
     * with the platform default charset.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
