/*
 * Exception naming a property whose value is invalid, optionally with a cause.
 */
package ru.cylevel.cx.exception;

public class CxInvalidPropertyValue extends CxException {

    public CxInvalidPropertyValue(String name_) {
        super("Invalid value of property {0}", name_);
    }

    public CxInvalidPropertyValue(Exception innerException_, String name_) {
        super(innerException_, "Invalid value of property {0}", name_);
    }
}
