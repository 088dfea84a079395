/*
 * Writes an object to a level; ParamValue and SimpleKeyDataProxy always return true.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

public interface BinarySerializable
{
	boolean write(DataWriterLevel level_) throws IOException;
}
