/*
 * Fills an object from a level; NamedItem reads further only when this returns true.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

public interface BinaryDeserializable
{
	boolean read(DataReaderLevel level_) throws IOException;
}
