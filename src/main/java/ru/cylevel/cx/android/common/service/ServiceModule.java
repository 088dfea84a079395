/*
 * Contract for a part that registers named call handlers and can be started and stopped.
 */
package ru.cylevel.cx.android.common.service;

import java.util.Map;

public interface ServiceModule
{

	void	registerAsyncMethods (Map<String, AsyncCallMethod> target_);

	void	registerSyncMethods (Map<String, SyncCallMethod> target_);
	
	void	start ();
	
	void	stop ();
}
