/*
 * A serializable contract that also has a client-side step, performClientSide.
 */
package ru.cylevel.cx.crossplatform.data.binary;

public interface DataContractBinary extends BinarySerializable
{
	void performClientSide();
}
