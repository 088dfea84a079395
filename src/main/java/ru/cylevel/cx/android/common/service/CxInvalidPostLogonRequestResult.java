/*
 * Exception that keeps the user-facing message apart from its own text, which wraps that message
 * in a fixed "Invalid post-logon request result" description.
 */
package ru.cylevel.cx.android.common.service;

import ru.cylevel.cx.exception.CxInvalidOperationException;

@SuppressWarnings("serial")
public class CxInvalidPostLogonRequestResult extends CxInvalidOperationException {
	private final String _uiMessage;
	
	public CxInvalidPostLogonRequestResult(String uiMessage_) {
		super("Invalid post-logon request result. Message: "
				+ uiMessage_);
		_uiMessage = uiMessage_;
	}
	
	public String getUIMessage() {
		return _uiMessage;
	}
}
