/*
 * Exception for an operation that cannot be carried out, whose message is built from an optional
 * operation name and an optional description.
 */
package ru.cylevel.cx.crossplatform.exception;

public class CxInvalidOperationException extends CxException {
	/*
	 * ############################## Constructor ################################
	 */
	private CxInvalidOperationException() {
		// empty, not for use
	}

	public CxInvalidOperationException(String description_) {
		// Same as passing a null operation name, so the message is "Invalid operation: " followed
		// by the description.
		super(getMessage(null, description_).toString());
	}

	public CxInvalidOperationException(String operationName_, String description_) {
		super(getMessage(operationName_, description_).toString());
	}
	
	/*
	 * ############################### Internals #################################
	 */
	private static StringBuffer getMessage(String operationName_, String description_) {
		// Null parts are skipped: ("save", "closed") gives "Invalid operation save: closed", and
		// (null, null) gives just "Invalid operation".
		StringBuffer buffer = new StringBuffer("Invalid operation");

		if (operationName_ != null) {
			buffer.append(' ').append(operationName_);
		}

		if (description_ != null) {
			buffer.append(": ").append(description_);
		}

		return buffer;
	}
	
}
