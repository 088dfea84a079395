/*
 * Timing helper: create stamps the start time in a new item, and release logs the elapsed
 * milliseconds through InternalLog.debug. The output therefore goes to whatever debug handler is
 * installed.
 */
package ru.cylevel.cx.crossplatform.utils;

/**
 * Замер длительности участка кода: create в начале, release в конце; release пишет в отладочный
 * журнал, сколько миллисекунд прошло.
 */
public class ProfilerItem {

    private final String _className;
    private final String _methodName;
    private final String _details;
    private final long _startTime;

    private ProfilerItem(String className_, String methodName_, String details_) {
        _className = className_;
        _methodName = methodName_;
        _details = details_;
        // Wall-clock time, so a clock change between create and release skews the reported
        // duration.
        _startTime = System.currentTimeMillis();
    }

    public static ProfilerItem create(String className_, String methodName_, String details_) {
        return new ProfilerItem(className_, methodName_, details_);
    }

    /**
     * release(null) throws NullPointerException when it reads item_._startTime.
     */
    public static void release(ProfilerItem item_) {
        long duration = System.currentTimeMillis() - item_._startTime;
        InternalLog.debug("PROFILER: ", item_._className, ".", item_._methodName, " (", item_._details, ") ",
                String.valueOf(duration), " ms");
    }
}
