/*
 * Callbacks the service uses to report to its client: connection loss, UI refresh with online and
 * modules-ready flags, notifications, success or failure of a call keyed by request UUID, and data
 * proxy changes.
 */
package ru.cylevel.cx.android.common.service;

import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

public interface InternalServiceClientCallback {

    public abstract void connectionLost(); 
    public abstract void refreshUI(boolean isOnline_, boolean modulesReady_); 
    public abstract void notify(String id_, String message_); 
    public abstract void callSuccess(UUID requestID_, ParamValue[] results_, byte[] binaryData_); 
    public abstract void callFailed(UUID requestID_, String errorDescription_, boolean isConnectionError_);
	public abstract void dataProxyChanged(DataProxy dataProxy, boolean byDelta_);
    
}
