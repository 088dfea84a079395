/*
 * Answers the generic properties module's capability questions for the version-2 protocol. Most
 * answers come from the owner's current terminal params on each call, while cancelling a previous
 * order is always allowed.
 */
package ru.cylevel.cx.android.taxi.driver.service.v1_2;

import ru.cylevel.cx.android.taxi.driver.service.common.PublicPropertiesModule;
import ru.cylevel.cx.android.taxi.driver.service.common.ServiceContent;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonInfo;
import ru.cylevel.cx.crossplatform.taxi.data.TerminalParams;

public class PublicPropertiesModule_1_2 extends PublicPropertiesModule<AfterLogonInfo, TerminalParams>
{
	public PublicPropertiesModule_1_2(ServiceContent<AfterLogonInfo, TerminalParams> owner_, NamedItem[] arrivalTimes_, NamedItem[] runTimes_)
	{
		super(owner_, arrivalTimes_, runTimes_);
	}

	@Override
	protected boolean canGoOffline()
	{
		return getOwner().Params.get().CanGoOffline;
	}

	@Override
	protected boolean canCancelPreviousOrder()
	{
		return true;
	}

	@Override
	protected boolean canSetIsReadyForAutoAssignment()
	{
		return getOwner().Params.get().UseReadyForAutoAssignment;
	}

	@Override
	protected int getFeaturesIndex()
	{
		return getOwner().Params.get().FeaturesIndex;
	}

	@Override
	protected Integer getReserveOrderIntervalMinutes()
	{
		return getOwner().Params.get().ReserveOrderIntervalMinutes;
	}

	@Override
	protected Boolean canSetBreakdown()
	{
		// Only an extra that equals Boolean.FALSE disables breakdowns; null or any other value
		// yields true.
		return !Boolean.FALSE.equals(getOwner().Params.get().getExtra("CanSetBreakdown"));
	}
}
