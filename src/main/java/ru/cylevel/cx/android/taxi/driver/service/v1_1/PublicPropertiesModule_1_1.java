/*
 * Lets the driver go offline only when the current terminal parameters of the owning session allow
 * it, by reading their CanGoOffline flag.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_1;

import ru.cylevel.cx.android.taxi.driver.service.common.PublicPropertiesModule;
import ru.cylevel.cx.android.taxi.driver.service.common.ServiceContent;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.TerminalParams;

public class PublicPropertiesModule_1_1 extends PublicPropertiesModule<AfterLogonInfo, TerminalParams>
{
	public PublicPropertiesModule_1_1(ServiceContent<AfterLogonInfo, TerminalParams> owner_, NamedItem[] arrivalTimes_, NamedItem[] runTimes_)
	{
		super(owner_, arrivalTimes_, runTimes_);
	}
	
	@Override
	protected boolean canGoOffline()
	{
		// Reads Params each time it is called, so the answer follows the latest parameters rather
		// than those present at construction.
		return getOwner().Params.get().CanGoOffline;
	}
}
