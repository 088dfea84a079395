/*
 * Static logging facade: log and debug join their parts into one string and hand it to a single
 * replaceable instance, whose default prints to System.out.
 */
package ru.cylevel.cx.crossplatform.utils;

/**
 * Журнал кроссплатформенной части. Сообщение собирается из частей (String.valueOf каждой) и
 * передается установленному экземпляру; платформа подменяет вывод через setInstance и
 * переопределение doLog/doDebug. Без установленного экземпляра пишет в System.out.
 */
public class InternalLog {

    /**
     * Created eagerly, so logging works before any platform instance is installed.
     */
    private static InternalLog _instance = new InternalLog();

    protected InternalLog() {
    }

    public static void setInstance(InternalLog instance_) {
        // A null instance makes every later log or debug call throw NullPointerException.
        _instance = instance_;
    }

    public static void log(Object... parts_) {
        _instance.doLog(concat(parts_));
    }

    public static void log(Throwable error_, Object... parts_) {
        _instance.doLog(error_, concat(parts_));
    }

    public static void debug(Object... parts_) {
        _instance.doDebug(concat(parts_));
    }

    public static void debug(Throwable error_, Object... parts_) {
        _instance.doDebug(error_, concat(parts_));
    }

    private static String concat(Object[] parts_) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts_.length; i++) {
            // append(Object) writes a null part as "null"; a call with no parts logs an empty
            // line.
            buf.append(parts_[i]);
        }
        return buf.toString();
    }

    public void doLog(Throwable error_, String text_) {
        System.out.println(text_);
        if (error_ != null) {
            error_.printStackTrace(System.out);
        }
    }

    public void doLog(String text_) {
        System.out.println(text_);
    }

    /**
     * By default debug output is not kept apart from normal log output; a subclass overrides
     * doDebug to filter or redirect it.
     */
    public void doDebug(Throwable error_, String text_) {
        doLog(error_, text_);
    }

    public void doDebug(String text_) {
        doLog(text_);
    }
}
