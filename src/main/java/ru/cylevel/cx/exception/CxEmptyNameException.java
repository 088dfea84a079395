/*
 * Invalid-argument exception that names the parameter and says it is empty.
 */
package ru.cylevel.cx.exception;

public class CxEmptyNameException extends CxInvalidArgumentException {
    public CxEmptyNameException(String paramName_) {
	    super(paramName_, "name cannot be empty");
    }
}
