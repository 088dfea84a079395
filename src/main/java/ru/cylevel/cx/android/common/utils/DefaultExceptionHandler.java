/*
 * Captures uncaught exceptions. It formats the stack trace into a string and saves it, after the
 * Android version and phone model, to a .stacktrace file under TraceInfo.FILES_PATH. It then logs
 * the trace through CxLog under the unhandled-exception tag and hands the exception to the handler
 * given at construction, so the usual handling still follows.
 */
package ru.cylevel.cx.android.common.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    // constructor
    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
        defaultExceptionHandler = pDefaultExceptionHandler;
    }

    // default exception handler
    @Override
    public void uncaughtException(Thread t, Throwable e) {

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        // write the stacktrace to a file

        BufferedWriter bos = null;
        try {

            // nextInt(99999) gives 0 to 99998; a repeated number for the same APP_VERSION reuses
            // the file name, and FileWriter replaces that file.
            final int random = (new Random()).nextInt(99999);
            String filename = TraceInfo.APP_VERSION + "-" + Integer.toString(random);

            CxLog.s(CxLog.SL_UNHANDLED_EXCEPTION, "Writing unhandled exception to: "
                    + TraceInfo.FILES_PATH + "/" + filename + ".stacktrace");

            bos = new BufferedWriter(new FileWriter(TraceInfo.FILES_PATH
                    + "/" + filename + ".stacktrace"), 1024);

            bos.write(TraceInfo.ANDROID_VERSION + "\n");
            bos.write(TraceInfo.PHONE_MODEL + "\n");
            bos.write(result.toString());
            bos.flush();

            bos.close();

        } catch (Exception ebos) {
            // A failure writing the file is only printed, so the CxLog call and the delegation
            // below still run.
            ebos.printStackTrace();
        }

        CxLog.s(CxLog.SL_UNHANDLED_EXCEPTION, result.toString());
        defaultExceptionHandler.uncaughtException(t, e);
    }

}
