/*
 * Invalid-operation exception that wraps a description, optionally with an operation name, into a
 * fixed message pattern.
 */
package ru.cylevel.cx.exception;

import java.text.MessageFormat;

public class CxInvalidOperationException extends CxException {
    private CxInvalidOperationException() {
        super();
    }

    /**
     * The pattern is formatted first, and the result then goes in as the description.
     */
    public CxInvalidOperationException(String format_, Object... args_) {
        this(MessageFormat.format(format_, args_));
    }

    public CxInvalidOperationException(String description_) {
        super("Недопустимая операция: {0}", description_);
    }

    /**
     * Two strings select this form, not the varargs one, so the second string is never used as a
     * format argument.
     */
    public CxInvalidOperationException(String operationName_, String description_) {
        super("Недопустимая операция: {0}\nОписание:{1}", operationName_, description_);
    }

}
