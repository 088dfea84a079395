/*
 * A Lazy that builds its value either from a supplied Factory or through the type's no-argument
 * constructor.
 */
package ru.cylevel.cx.utils;

import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxNullArgumentException;

public class LazyFactory<TValue> extends Lazy<TValue> {

	public interface Factory<TValue> {

		TValue create();
	}

	public LazyFactory(Class<TValue> type_) {
		if (type_ == null) {
			throw new CxNullArgumentException("type_");
		}
		_type = type_;
	}

	public LazyFactory(Factory<TValue> factory_) {
		if (factory_ == null) {
			throw new CxNullArgumentException("factory_");
		}
		_factory = factory_;
	}

	@Override
	protected TValue createValue() {
		try {
			// Failures are rethrown as CxException. Both constructors keep Lazy's defaults of
			// thread-safe with no retry, so a failure is thrown once and later get calls return
			// null.
			return _factory == null ? _type.newInstance() : _factory.create();
		} catch (Exception ex) {
			throw new CxException(ex, "Unable to create instance of class {0}", _type);
		}
	}

	private Class<TValue> _type;
	private Factory<TValue> _factory;
}
