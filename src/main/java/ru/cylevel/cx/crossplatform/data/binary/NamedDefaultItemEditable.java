/*
 * Editable wrapper over a NamedDefaultItem that exposes IsDefault as field 2, the third entry in
 * both these names and the type list in NamedDefaultItems.
 */
package ru.cylevel.cx.crossplatform.data.binary;

public class NamedDefaultItemEditable extends NamedItemEditable
{
	protected static final String [] NamedDefaultItemFieldNames=new String[]{
		DataItemEditable.DataItemFieldNames[0],
		NamedItemEditable.NamedItemFieldNames[1],
		"IsDefault"
	};
	
	private NamedDefaultItem _item;
	
	public NamedDefaultItemEditable(DataProxy dataProxy_,NamedDefaultItem item_) 
	{
		super(dataProxy_,item_);
		this._item=item_;
	}

	public void setIsDefault(boolean value_)
	{
		// setValue gets the new and the old value, so it must run before the item field is
		// overwritten.
		this.setValue(2,value_,this._item.IsDefault);
		this._item.IsDefault=value_;
	}
	
	protected int[] getFieldsTypes() 
	{
		return NamedDefaultItems.NamedDefaultItemFieldTypes;
	}
	
	protected String[] getFieldsNames()
	{
		return NamedDefaultItemFieldNames;
	}
}
