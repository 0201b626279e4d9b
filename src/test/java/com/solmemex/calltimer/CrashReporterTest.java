/*
 * Checks that starting the main screen through Driver replaces the default uncaught-exception
 * handler with a CrashReporter. The reporter logs the crash under its tag, including the message
 * of each cause, and then passes the same throwable to the handler that was installed before it.
 * The captured handler is put back after each test so later tests see the runtime's own.
 */
package com.solmemex.calltimer;

import static org.junit.Assert.*;

import com.solmemex.calltimer.util.CrashReporter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    /**
     * Read when JUnit builds the test instance, before any Driver runs, so it holds whatever
     * handler was in place before this test.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void startInstallsAReporterThatLogsAndHandsOn() {
        final Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handed[0] = e;
            }
        });
        new Driver();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof CrashReporter);

        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("root"));
        // Called directly on the current thread, so nothing actually dies and the stub handler
        // above records what it was given.
        installed.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handed[0]);
        String logged = ShadowLog.getLogsForTag("Uncaught exception ").get(0).msg;
        assertTrue(logged, logged.contains("boom") && logged.contains("Cause") && logged.contains("root"));

        // A second start must not wrap the reporter in another reporter, so the default handler
        // stays the same object.
        new Driver();
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
    }
}
