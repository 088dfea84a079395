/*
 * A synchronous call handler taking ParamValue arguments and a ParameterValuesParcelable,
 * registered by name through registerSyncMethods.
 */
package ru.cylevel.cx.android.common.service;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.utils.Action2;

public interface SyncCallMethod extends Action2<ParamValue[], ParameterValuesParcelable>
{
	
}
