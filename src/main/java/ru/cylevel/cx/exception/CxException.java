/*
 * Unchecked base for the cx exceptions, mirroring the checked base: a plain message or a
 * MessageFormat pattern with arguments, with an optional cause. toString prefixes the standard
 * text with a type label that subclasses override.
 */
package ru.cylevel.cx.exception;

import java.text.MessageFormat;

public class CxException extends java.lang.RuntimeException {
    public CxException() {
        super();
    }

    public CxException(String msg_) {
        super(msg_);
    }

    public CxException(Throwable error_, String msg_) {
        super(msg_, error_);
    }

    /**
     * In patterns, a single quote starts quoted text in MessageFormat, so a literal apostrophe
     * must be doubled.
     */
    public CxException(String msg_, Object... args_) {
        super(MessageFormat.format(msg_, args_));
    }

    public CxException(Throwable error_, String msg_, Object... args_) {
        super(MessageFormat.format(msg_, args_), error_);
    }

    public String getExceptionTypeString() {
        return "Ошибка";
    }

    @Override
    public String toString() {
        return getExceptionTypeString() + " " + super.toString();
    }
}
