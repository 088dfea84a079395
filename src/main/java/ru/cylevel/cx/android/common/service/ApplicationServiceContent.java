/*
 * Declares what an application-specific service content supplies and handles: a data factory,
 * service modules, remote calls, offline data and extra callback request data. It also receives
 * reconnect, lost-connection and UI-refresh notifications and a close call. setEnvironment hands
 * it the HTTP data proxy repository, the remote call controller and the client callback.
 */
package ru.cylevel.cx.android.common.service;

import java.util.UUID;

import ru.cylevel.cx.android.common.data.CBRequestParametersFactory;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.DataFactory;

public interface ApplicationServiceContent extends CBRequestParametersFactory {
	DataFactory getFactory();
	ServiceModule[] createModules();
	void setEnvironment(
					DataProxyRepositoryHttp dataProxyRepository_,
					RemoteCallController controller_,
					InternalServiceClientCallback serviceClientCallback_);
	void reconnectRemoteCallStart();
	void reconnectRemoteCallFinish(boolean success_);
	void reconnectRequiresPassword();
	void reconnectRequiresUpdate();
	void connectionLost();
	void refreshUI(boolean isOnline_, boolean modulesReady_);
	RemoteCallController getRemoteCallController();
	/**
	 * startCall returns nothing and is keyed by a call id, while serviceCall returns its result
	 * values directly.
	 */
	void startCall(UUID callId_,
			String methodName_,
			ParameterValuesParcelable values_);
	ParameterValuesParcelable serviceCall(
			String methodName_,
			ParamValue[] params_);
	byte[] getOfflineData();
	void close(boolean isExit_);
	byte[] getCallbackRequestExtraData();
}
