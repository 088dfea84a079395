/*
 * Invalid-argument exception whose message is built by FmtMsg from the parameter name and a detail
 * text, while the name and the detail are kept for callers through the getters.
 */
package ru.cylevel.cx.exception;

import java.text.MessageFormat;

public class CxInvalidArgumentException extends CxException {
    private String _paramName;
    /**
     * Holds msg_ as passed, so for the pattern constructors it is the unformatted pattern, not the
     * text in the exception message.
     */
    private String _message;

    private CxInvalidArgumentException() {
        // The String cast selects the two-String constructor rather than the varargs one.
        this(null, (String) null);
    }

    public CxInvalidArgumentException(String paramName_, String msg_) {
        super(FmtMsg(paramName_, msg_));
        _paramName = paramName_;
        _message = msg_;
    }

    public CxInvalidArgumentException(String paramName_, String msg_, Object... args_) {
        super(FmtMsg(paramName_, MessageFormat.format(msg_, args_)));
        _paramName = paramName_;
        _message = msg_;
    }

    public CxInvalidArgumentException(Throwable error_, String paramName_, String msg_) {
        super(error_, FmtMsg(paramName_, msg_));
        _paramName = paramName_;
        _message = msg_;
    }

    public CxInvalidArgumentException(Throwable error_, String paramName_, String msg_, Object... args_) {
        super(error_, FmtMsg(paramName_, MessageFormat.format(msg_, args_)));
        _paramName = paramName_;
        _message = msg_;
    }

    static private String FmtMsg(String paramName_, String msg_) {
        // An empty detail drops the separator: name "count" with "must be positive" adds ", must
        // be positive" after the name, while "" adds nothing.
        return MessageFormat.format("Параметр {0} задан не верно{1}{2}", paramName_, msg_ == null || msg_.length() == 0 ? "" : ", ", msg_);
    }

    public String getParamName() {
        return _paramName;
    }

    public String getMsg() {
        return _message;
    }
}
