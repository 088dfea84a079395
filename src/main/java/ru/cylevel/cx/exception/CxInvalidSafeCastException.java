/*
 * Exception for a failed safe cast that formats the value and both classes into its message.
 * Unlike the cast exception, the caller must always give the source class.
 */
package ru.cylevel.cx.exception;

public class CxInvalidSafeCastException extends CxException {

    private static final String MESSAGE = "Unable to perform safe cast from value {0} of class {1} to class {2}";

    public CxInvalidSafeCastException(Object value_, Class<?> sourceClass_, Class<?> destClass_) {
	super(MESSAGE, value_, sourceClass_, destClass_);
    }

    public CxInvalidSafeCastException(Throwable inner_, Object value_, Class<?> sourceClass_, Class<?> destClass_) {
	super(inner_, MESSAGE, value_, sourceClass_, destClass_);
    }

}
