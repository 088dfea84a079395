/*
 * Makes NamedItem editable by giving DataItemEditable two index-aligned arrays: the field names
 * here and the field types in NamedItems, with field 0 reused from DataItem and field 1 the Name
 * string.
 */
package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Редактирование NamedItem: поля ID и Name.
 */
public class NamedItemEditable extends DataItemEditable
{
	/**
	 * Index 1 must stay aligned with the string type at index 1 of NamedItemFieldTypes.
	 */
	protected static final String [] NamedItemFieldNames=new String[]{
		DataItemEditable.DataItemFieldNames[0],
		"Name"
	};

	public NamedItemEditable(DataProxy dataProxy_,NamedItem item_)
	{
		super(dataProxy_,item_);
	}

	protected int[] getFieldsTypes()
	{
		return NamedItems.NamedItemFieldTypes;
	}

	protected String[] getFieldsNames()
	{
		return NamedItemFieldNames;
	}
}
