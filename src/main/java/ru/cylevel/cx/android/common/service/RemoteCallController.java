/*
 * Starts one or more remote calls, passed as varargs.
 */
package ru.cylevel.cx.android.common.service;

import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;

public interface RemoteCallController
{
	void startRemoteCall(RemoteCall... call_);
}
