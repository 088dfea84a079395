/*
 * A no-argument exception with a fixed message and no cause, so a handler learns only that an
 * application update is needed.
 */
package ru.cylevel.cx.android.common.service;

import ru.cylevel.cx.exception.CxException;

/**
 * Thrown when the server sends a content version this application has no content for, so the
 * application has to be updated.
 */
@SuppressWarnings("serial")
public class CxServiceContentUpdateRequiredException extends CxException {
	public CxServiceContentUpdateRequiredException() {
		super("Unsupported service content version. Application update required");
	}
}
