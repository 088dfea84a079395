/*
 * Adds a name and a log level to the base synchronized property, so each change reported through
 * onValueChanged is also written to CxLog. The constructors without a level use 10.
 */
package ru.cylevel.cx.android.common.utils;

public class PropertyWithEventSynchronized<T> extends ru.cylevel.cx.utils.PropertyWithEventSynchronized<T> {

    private String _name;
    private int _changedLogLevel;

    public PropertyWithEventSynchronized(String name_) {
        this(name_, null);
    }

    public PropertyWithEventSynchronized(String name_, T initialValue_) {
        this(name_, 10, initialValue_);
    }

    public PropertyWithEventSynchronized(String name_, int changedLogLevel_, T initialValue_) {
        super(initialValue_);
        _name = name_;
        _changedLogLevel = changedLogLevel_;
    }

    /**
     * The base class handling runs first; a property with a null name skips the log line.
     */
    @Override
    protected void onValueChanged(T oldValue_, T value_) {
        super.onValueChanged(oldValue_, value_);
        if (_name != null)
            CxLog.d(_changedLogLevel, "Property {0} has changed (OldValue: {1}, NewValue: {2})", _name, oldValue_, value_);
    }
}
