/*
 * A one-method contract for objects that expose a display name.
 */
package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Объект, имеющий отображаемое имя.
 */
public interface NamedObject
{
	String getName();
}
