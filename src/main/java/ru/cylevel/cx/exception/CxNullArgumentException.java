/*
 * Invalid-argument exception for a parameter that was given as null.
 */
package ru.cylevel.cx.exception;

public class CxNullArgumentException extends CxInvalidArgumentException {
    public CxNullArgumentException(String paramName) {
	super(paramName, "параметр не может быть равен null.");
    }
}
