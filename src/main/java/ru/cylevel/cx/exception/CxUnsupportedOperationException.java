/*
 * Unsupported-operation exception that passes each constructor straight to the matching
 * CxException form. A plain message is used as it is, while a message followed by arguments is
 * treated as a MessageFormat pattern.
 */
package ru.cylevel.cx.exception;

public class CxUnsupportedOperationException extends CxException {
	public CxUnsupportedOperationException() {
		super();
	}
	public CxUnsupportedOperationException( String message ) {
		super(message);
	}
	public CxUnsupportedOperationException( String message, Object... args) {
		super(message,args);
	}
	public CxUnsupportedOperationException( Throwable er, String message) {
		super( er, message)	;
	}
	public CxUnsupportedOperationException( Throwable er, String message, Object... args) {
		super( er, message, args)	;
	}
}
