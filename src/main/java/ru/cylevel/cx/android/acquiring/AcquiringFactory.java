/*
 * Maps the dispatcher's acquiring type to a payment object, or to null when there is none. Callers
 * must check for null and call Initialize on the object they get.
 */
package ru.cylevel.cx.android.acquiring;

import ru.cylevel.cx.android.common.utils.CxLog;

public class AcquiringFactory
{
	/**
	 * Type 0 (or none) means the dispatcher has no card payment, type 1 is the provider's billing
	 * service. A type this application has no provider for gives none as well, and is logged.
	 */
	public static AcquiringBase CreateAcquiring(Integer type_)
	{
		if (type_ == null || type_.intValue() == 0)
			return null;
		if (type_.intValue() == 1)
			return new ServiceAcquiring();

		CxLog.w("Unsupported acquiring type: {0}", type_);
		return null;
	}
}
