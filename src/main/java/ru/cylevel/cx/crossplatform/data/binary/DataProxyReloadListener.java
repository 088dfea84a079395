/*
 * Called with the proxy before and after it replaces all of its data.
 */
package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Прослушиватель полной перезагрузки данных прокси (DataProxy.reload).
 */
public interface DataProxyReloadListener
{
	void beforeReload(DataProxy proxy_);

	void afterReload(DataProxy proxy_);
}
