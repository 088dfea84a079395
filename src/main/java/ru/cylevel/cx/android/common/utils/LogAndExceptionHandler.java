/*
 * Sets up logging and crash handling once per process: register initializes CxLog, copies package,
 * directory and device details into TraceInfo, and reports whether leftover stack trace files
 * exist. A background thread then passes those files to submitStackTraces, which logs each one and
 * deletes them. After that, the thread installs a DefaultExceptionHandler that wraps whatever
 * default handler is set at that moment. searchForStackTraces scans the files directory once and
 * caches the names, so the register check and submitStackTraces work on the same list.
 */
package ru.cylevel.cx.android.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;

public class LogAndExceptionHandler {

    /**
     * Holds the names from the first directory scan; every later call to searchForStackTraces
     * returns this array instead of listing again, including the deletion pass.
     */
    private static String[] stackTraceFileList = null;

    /**
     * Set once, inside the lock, so the setup below runs on the first call only; the outer test
     * skips locking once it is set.
     */
    private static boolean _isRegistered = false;
    private static final Object _registeringSyncRoot = new Object();
    private static final boolean SUBMIT_STACK_TRACES = false;

    /**
     * Returns true only on the call that performs registration and only when .stacktrace files
     * already existed; every other call returns false. The trace handling and handler install run
     * on a new thread, so they may still be in progress when this returns.
     */
    public static boolean register(Context context_, boolean isUI_) {
        if (!_isRegistered) {
            synchronized (_registeringSyncRoot) {
                if (!_isRegistered) {
                    _isRegistered = true;

                    CxLog.initialize(context_, isUI_);

                    CxLog.d(20, "Registering default exceptions handler");

                    PackageManager pm = context_.getPackageManager();

                    try {
                        // If the package lookup fails, the TraceInfo fields keep their previous
                        // values and the logging below still runs.
                        PackageInfo packageInfo = pm.getPackageInfo(context_.getPackageName(), 0);

                        TraceInfo.APP_VERSION = packageInfo.versionName;
                        TraceInfo.APP_PACKAGE = packageInfo.packageName;
                        TraceInfo.FILES_PATH = context_.getFilesDir().getAbsolutePath();
                        TraceInfo.PHONE_MODEL = Build.MODEL;
                        TraceInfo.ANDROID_VERSION = Build.VERSION.RELEASE;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    CxLog.d(20, "TRACE_VERSION: " + TraceInfo.TraceVersion);
                    CxLog.d(20, "APP_VERSION: " + TraceInfo.APP_VERSION);
                    CxLog.d(20, "APP_PACKAGE: " + TraceInfo.APP_PACKAGE);
                    CxLog.d(20, "FILES_PATH: " + TraceInfo.FILES_PATH);
                    CxLog.d(20, "URL: " + TraceInfo.URL);

                    // The scan runs here, before the thread starts, so it sees only files left
                    // from earlier runs and fills the cache that submitStackTraces reuses.
                    boolean traceExists = (searchForStackTraces().length > 0);

                    new Thread() {
                        @Override
                        public void run() {

                            // Trace files are read and deleted before the new handler is
                            // installed.
                            submitStackTraces();

                            Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

                            if (currentHandler != null)
                                CxLog.d(20, "current handler class=" + currentHandler.getClass().getName());

                            // The type check keeps a repeated install from wrapping one
                            // DefaultExceptionHandler inside another; the previous handler,
                            // possibly null, is handed to the new one.
                            if (!(currentHandler instanceof DefaultExceptionHandler)) {
                                Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
                            }
                        }

                    }.start();
                    return traceExists;
                }
            }
        }

        return false;
    }

    /**
     * The URL is stored before delegating so the first registration logs it; it is stored even
     * when registration has already happened.
     */
    public static void register(Context context, boolean isUI_, String url) {
        CxLog.d(20, "Registering default exceptions handler: " + url);

        TraceInfo.URL = url;

        register(context, isUI_);
    }

    /**
     * Returns bare file names, not paths; mkdir makes sure the folder exists before it is listed
     * on a first run.
     */
    private static String[] searchForStackTraces() {
        String[] result;

        if (stackTraceFileList != null) {
            result = stackTraceFileList;
        } else {
            File dir = new File(TraceInfo.FILES_PATH + "/");
            // Try to create the files folder if it doesn't exist
            dir.mkdir();
            // Filter for ".stacktrace" files
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".stacktrace");
                }
            };

            result = dir.list(filter);
            stackTraceFileList = result;
        }

        return result;
    }

    public static void submitStackTraces() {
        try {
            CxLog.d(20, "Looking for exceptions in: " + TraceInfo.FILES_PATH);

            // Get the list of stack trace files in the internal files directory
            String[] list = searchForStackTraces();
            if ((list != null) && (list.length > 0)) {
                CxLog.d(20, "Found " + list.length + " stacktrace(s)");

                for (int i = 0; i < list.length; i++) {
                    String filePath = TraceInfo.FILES_PATH + "/" + list[i];
                    // The version is the part of the name before the first dash, e.g.
                    // "2.1-abc.stacktrace" gives "2.1"; a name without a dash yields the whole
                    // name.
                    String version = list[i].split("-")[0];
                    CxLog.d(20, "Stacktrace in file '" + filePath + "' belongs to version " + version);

                    // Read contents of stacktrace
                    StringBuilder contents = new StringBuilder();

                    BufferedReader input = new BufferedReader(new FileReader(filePath));
                    String line = null;
                    String androidVersion = null;
                    String phoneModel = null;
                    // The first line is taken as the Android version and the second as the phone
                    // model; only later lines go into the trace text, each ending with the
                    // platform line separator.
                    while ((line = input.readLine()) != null) {
                        if (androidVersion == null) {
                            androidVersion = line;
                            continue;
                        } else if (phoneModel == null) {
                            phoneModel = line;
                            continue;
                        }
                        contents.append(line);
                        contents.append(System.getProperty("line.separator"));
                    }
                    input.close();

                    String stacktrace = contents.toString();

                    CxLog.d(20, "Stack trace found: " + stacktrace);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when reading fails, so every listed file is deleted whether or not it was
            // logged; the delete results are ignored.
            try {
                // Delete all traces
                String[] list = searchForStackTraces();
                for (int i = 0; i < list.length; i++) {
                    File file = new File(TraceInfo.FILES_PATH + "/" + list[i]);
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
