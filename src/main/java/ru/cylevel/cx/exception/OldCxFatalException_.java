/*
 * Exception that changes only the type label shown by toString. Its cause constructor takes the
 * message before the cause, the reverse of the base class order.
 */
package ru.cylevel.cx.exception;

import java.text.MessageFormat;

public class OldCxFatalException_ extends CxException {
    public OldCxFatalException_(String msg_) {
        super(msg_);
    }

    public OldCxFatalException_(String message_, Throwable cause_) {
        super(cause_, message_);
    }

    /**
     * The message is formatted here and passed on through the single-String base constructor.
     */
    public OldCxFatalException_(String msg_, Object... args_) {
        super(MessageFormat.format(msg_, args_));
    }

    @Override
    public String getExceptionTypeString() {
        return "Фатальная ошибка";
    }

}
