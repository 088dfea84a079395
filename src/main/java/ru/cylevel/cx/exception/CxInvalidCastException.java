/*
 * Cast-failure exception that formats the value and both classes into one message. The shorter
 * forms take the source class from the value itself.
 */
package ru.cylevel.cx.exception;

public class CxInvalidCastException extends CxException {

    private static final String MESSAGE = "Unable to cast value {0} of class {1} to class {2}";

    public CxInvalidCastException(Object value_, Class<?> sourceClass_, Class<?> destClass_) {
	super(MESSAGE, value_, sourceClass_, destClass_);
    }

    public CxInvalidCastException(Throwable inner_, Object value_, Class<?> sourceClass_, Class<?> destClass_) {
	super(inner_, MESSAGE, value_, sourceClass_, destClass_);
    }

    /**
     * value_ must not be null, since its runtime class fills the source-class slot.
     */
    public CxInvalidCastException(Object value_, Class<?> destClass_) {
	this(value_, value_.getClass(), destClass_);
    }

    public CxInvalidCastException(Throwable inner_, Object value_, Class<?> destClass_) {
	this(inner_, value_, value_.getClass(), destClass_);
    }
}
