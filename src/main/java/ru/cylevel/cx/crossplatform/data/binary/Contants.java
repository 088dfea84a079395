/*
 * Holds shared field schemas as parallel name and type arrays. A plain data item has only a long
 * ID, and named items add a string Name after it. The named arrays reuse element 0 of the
 * data-item arrays, so the ID stays first with the same name and type.
 */
package ru.cylevel.cx.crossplatform.data.binary;

public class Contants {
	protected static final String[] DataItemFieldNames = { "ID" };
	protected static final int[] DataItemFieldTypes = { CommonTypeCodes.CT_Long };
	public final static int[] NamedItemFieldTypes = { DataItemFieldTypes[0], CommonTypeCodes.CT_String };
	protected static final String[] NamedItemFieldNames = { DataItemFieldNames[0], "Name" };
	public static final int[] NamedDefaultItemFieldTypes = { DataItemFieldTypes[0], CommonTypeCodes.CT_String };
	protected static final String[] NamedDefaultItemFieldNames = { DataItemFieldNames[0], "Name" };
}
