/*
 * Produces CallbackRequestData objects when create() is called.
 */
package ru.cylevel.cx.android.common.data;

import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;

public interface CBRequestParametersFactory {
	CallbackRequestData create();
}
