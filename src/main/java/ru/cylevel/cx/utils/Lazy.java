/*
 * Calls the subclass's createValue on the first get and caches the result, optionally under
 * double-checked locking. The constructor picks a mode, and each mode uses its own flag and value
 * pair, which hasValue and isCreated read.
 */
package ru.cylevel.cx.utils;

public abstract class Lazy<TValue> {

	public Lazy() {
		this(false);
	}

	public Lazy(boolean retryCreateOnException_) {
		this(retryCreateOnException_, true);
	}

	public Lazy(boolean retryCreateOnException_, boolean isThreadSafe_) {
		_retryCreateOnException = retryCreateOnException_;
		_isThreadSafe = isThreadSafe_;
	}

	public TValue get() {
		return _isThreadSafe ? getThreadSafe() : getSimple();
	}

	private TValue getSimple() {
		if (!_isCreated) {
			// Without retry, the flag is set before createValue, so if it throws, later calls
			// return null and never call it again; with retry, the flag is set only after success,
			// so the next get tries again.
			if (!_retryCreateOnException) {
				_isCreated = true;
			}
			_value = createValue();
			if (_retryCreateOnException) {
				_isCreated = true;
			}
		}
		return _value;
	}

	private TValue getThreadSafe() {
		if (!_tsIsCreated) {
			synchronized (this) {
				if (!_tsIsCreated) {
					if (!_retryCreateOnException) {
						_tsIsCreated = true;
					}
					_tsValue = createValue();
					if (_retryCreateOnException) {
						_tsIsCreated = true;
					}
				}
			}
		}
		return _tsValue;
	}

	public boolean hasValue() {
		return (_isThreadSafe ? _tsValue : _value) != null;
	}

	public boolean isCreated() {
		return _isThreadSafe ? _tsIsCreated : _isCreated;
	}

	protected abstract TValue createValue();

	private boolean _isCreated;
	private volatile boolean _tsIsCreated = false;
	private TValue _value;
	private volatile TValue _tsValue;
	private boolean _retryCreateOnException = false;
	private boolean _isThreadSafe = true;

}
