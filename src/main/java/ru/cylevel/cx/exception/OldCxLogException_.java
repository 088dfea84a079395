/*
 * Exception that passes its message, arguments and cause to CxException, taking message before
 * cause in the two-argument form.
 */
package ru.cylevel.cx.exception;

public class OldCxLogException_ extends CxException {
    public OldCxLogException_(String msg_) {
        super(msg_);
    }

    public OldCxLogException_(String msg_, Throwable inner_) {
        super(inner_, msg_);
    }

    public OldCxLogException_(String msg_, Object... args_) {
        super(msg_, args_);
    }

    public OldCxLogException_(Throwable inner_, String msg_, Object... args_) {
        super(inner_, msg_, args_);
    }
}
