/*
 * Invalid-argument exception with a fixed reason, used for a parameter that was given a null
 * value.
 */
package ru.cylevel.cx.crossplatform.exception;

public class CxNullArgumentException extends CxInvalidArgumentException {
	
	/*
	 * ############################### Constructors ##############################
	 */
	public CxNullArgumentException(String paramName) {
		super(paramName, "The parameter value cannot be null");
	}
	
}
