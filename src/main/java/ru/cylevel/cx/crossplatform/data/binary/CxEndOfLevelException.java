/*
 * Signals a read past the byte limit of a DataReaderLevel. Each constructor passes a short caption
 * and a longer detail text, and the second constructor's detail includes the limit and the
 * requested byte count.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;

public class CxEndOfLevelException extends CxInvalidOperationException {

	public CxEndOfLevelException() {
		super("Reading after the end of the DataReaderLevel", "The length limit is reached, unable to read after the end of the DataReaderLevel");
	}

	/**
	 * With a limit of 4 and 8 requested, the detail starts "The length limit is 4, but 8 bytes is
	 * required".
	 */
	public CxEndOfLevelException(int lengthLimit_, int length_) {
		super("Reading after the end of the DataReaderLevel", new StringBuffer().append("The length limit is ").append(String.valueOf(lengthLimit_))
				.append(", but ").append(String.valueOf(length_)).append(" bytes is required. Unable to read after the end of the DataReaderLevel").toString());
	}
}
