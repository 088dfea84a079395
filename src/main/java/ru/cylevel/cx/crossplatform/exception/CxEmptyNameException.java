/*
 * Invalid-argument exception whose reason text is fixed to say that the named parameter cannot
 * hold an empty name.
 */
package ru.cylevel.cx.crossplatform.exception;

public class CxEmptyNameException extends CxInvalidArgumentException {
	/*
	 * ############################### Constructors ##############################
	 */
	public CxEmptyNameException(String paramName_) {
		super(paramName_, "Name cannot be empty");
	}
}
