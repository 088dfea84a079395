/*
 * Argument-validation exception that stores the parameter name and the reason, and builds its
 * message from both through FmtMsg.
 */
package ru.cylevel.cx.crossplatform.exception;

public class CxInvalidArgumentException extends CxException {
	private String
		_paramName,
		_message;

	/*
	 *  ########################## Constructors ###################################
	 */
	private CxInvalidArgumentException() {
		this(null, null);
	}

	public CxInvalidArgumentException(String paramName_, String msg_) {
		// The formatted text becomes the exception message, while the raw name and reason stay
		// available through getParamName and getMsg.
		super(FmtMsg(paramName_, msg_).toString());
		_paramName = paramName_;
		_message = msg_;
	}

	public CxInvalidArgumentException(Throwable inner_, String paramName_, String msg_) {
		super(inner_, FmtMsg(paramName_, msg_).toString());
		_paramName = paramName_;
		_message = msg_;
	}

	/*
	 * ############################ Statics ######################################
	 */
	private static StringBuffer FmtMsg(String paramName_, String msg_) {
		// Either part may be null and is then left out: ("count", "too big") gives "Parameter
		// count is invalid, too big", and (null, null) gives "Parameter is invalid".
		StringBuffer buffer = new StringBuffer("Parameter ");

		if (paramName_ != null) {
			buffer.append(paramName_).append(' ');
		}

		buffer.append("is invalid");

		if (msg_ != null) {
			buffer.append(", ");
			buffer.append(msg_);
		}

		return buffer;
	}

	/*
	 * ############################ API - Methods ################################
	 */
	public String getParamName() {
		// Null when no parameter name was given.
		return _paramName;
	}

	public String getMsg() {
		return _message;
	}
	
}
