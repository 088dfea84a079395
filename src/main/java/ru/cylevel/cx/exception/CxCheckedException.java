/*
 * Checked exception base whose constructors take either a ready message or a MessageFormat pattern
 * with arguments, each with an optional cause. toString puts the overridable type label before the
 * standard exception text.
 */
package ru.cylevel.cx.exception;

import java.text.MessageFormat;

public class CxCheckedException extends java.lang.Exception {

    public CxCheckedException() {
    }

    public CxCheckedException(String msg_) {
	super(msg_);
    }

    public CxCheckedException(Throwable e_, String msg_) {
	super(msg_, e_);
    }

    /**
     * A call with only a string picks the single-String constructor, so the message is not
     * formatted; with arguments, "Bad {0}" and 5 gives "Bad 5".
     */
    public CxCheckedException(String msg_, Object... args_) {
	this(MessageFormat.format(msg_, args_));
    }

    public CxCheckedException(Throwable e_, String msg_, Object... args_) {
	this(e_, MessageFormat.format(msg_, args_));
    }

    public String getExceptionTypeString() {
	return "Ошибка";
    }

    @Override
    public String toString() {
	return getExceptionTypeString() + " " + super.toString();
    }

}
