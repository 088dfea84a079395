/*
 * Base unchecked exception that can carry an inner throwable, kept apart from Throwable's own
 * cause. toString prints a type prefix and the message, then the inner throwable's text on a new
 * line when there is one.
 */
package ru.cylevel.cx.crossplatform.exception;

public class CxException extends RuntimeException {
	/**
	 * Only the constructor taking a cause sets this field; with the other constructors it stays
	 * null.
	 */
	private Throwable
		_inner;
	
	/*
	 * ############################# API - Constructors ##########################
	 */
	public CxException() {
	}

	public CxException(String message) {
		super(message);
	}
	
	public CxException(Throwable cause, String message) {
		super(message);
		_inner = cause;	
	}
	
	/*
	 * ############################# API - Methods ###############################
	 */
	public String getExceptionTypeString() {
		// Subclasses can override this to change the prefix that toString puts before the message.
		return "Exception";
	}

	/*
	 * ################################### Object ################################
	 */
	public String toString() {
		// Example: message "bad" with no inner throwable gives "Exception -> " followed by the
		// class name, ": bad", and nothing after it.
		StringBuffer
			buffer = new StringBuffer(getExceptionTypeString())
			.append(" -> ")
			.append(super.toString());
		final Throwable inner = getInner();
		
		if (inner != null) {
			buffer.append('\n');
			buffer.append(inner.toString());
		}

		return buffer.toString();
	}
	
	/*
	 * ################################ Internals ################################
	 */
	protected Throwable getInner() {
		return _inner;
	}
	
	
}
