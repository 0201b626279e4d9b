/*
 * Uncaught-exception handler that logs the throwable and its direct cause, with their stack
 * frames, at info level. It then passes the exception to whichever handler was the default when
 * this object was built. It must be constructed before it is installed as the default; otherwise
 * it would capture and call itself.
 */
package com.solmemex.calltimer.util;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReporter() {
        // Captured once at construction, so normal crash handling still runs after logging.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private void formatException(Throwable exception) {
        StackTraceElement[] stackTrace = exception.getStackTrace();

        StringBuilder ext = new StringBuilder(exception.toString());

        ext.append("-------------------------------\n\n");
        ext.append("--------- Stack trace ---------\n\n");

        for (StackTraceElement stackTraceElement : stackTrace) {
            ext.append("    ");
            ext.append(stackTraceElement.toString());
            ext.append("-------------------------------\n\n");
        }

        ext.append("-------------------------------\n\n");
        ext.append("--------- Cause ---------\n\n");
        Throwable cause = exception.getCause();

        // Only one level of cause is written; deeper causes are not followed.
        if (cause != null) {
            ext.append(cause.toString());
            ext.append("-------------------------------\n\n");
            stackTrace = cause.getStackTrace();

            for (StackTraceElement stackTraceElement : stackTrace) {
                ext.append("    ");
                ext.append(stackTraceElement.toString());
                ext.append("-------------------------------\n\n");
            }
        }

        CallUtils.logInfo("Uncaught exception ", ext.toString());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        formatException(e);

        defaultHandler.uncaughtException(t, e);
    }

}
