/*
 * Signals a failure while service content is set up, keeping the text for the user apart from the
 * full exception message that goes to the log.
 */
package ru.cylevel.cx.android.common.service;

import ru.cylevel.cx.exception.CxException;

/**
 * Thrown while the service content is being set up after logon. The inner message is the text
 * shown to the user; the cause carries the details for the log.
 */
@SuppressWarnings("serial")
public class CxServiceContentInitializeException extends CxException {
	private final String _innerMessage;

	public CxServiceContentInitializeException(Throwable error_, String innerMessage_) {
		// The full message adds a fixed prefix; getInnerMessage returns the text without that
		// prefix.
		super(error_, "Unable to initialize service content: " + innerMessage_);
		_innerMessage = innerMessage_;
	}

	public String getInnerMessage() {
		return _innerMessage;
	}
}
