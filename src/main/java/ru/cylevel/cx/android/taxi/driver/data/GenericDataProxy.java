/*
 * Common typed access for the list-backed data sets: first element, checked or nullable, the
 * underlying list, and parameter values.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.DataProxyBase;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

public interface GenericDataProxy<TItem> extends DataProxyBase {
	public TItem first(String message_);
	public TItem firstOrNull();
	public List<TItem> getInnerList();
	public ParamValue[] getParams();
}
