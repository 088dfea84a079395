/*
 * Gives ChatMessages an ArrayList as its element store by overriding the storage hooks, and adds
 * GenericDataProxy access to that list: the live list, its first message with or without an empty
 * check, and the parameter values.
 */
package ru.cylevel.cx.android.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessages;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class ChatMessagesSet extends ChatMessages implements GenericDataProxy<ChatMessage> {
	
	private List<ChatMessage> _items = new ArrayList<>();
	
	@Override
	public List<ChatMessage> getInnerList() {
		return _items;
	}
	
	@Override
	protected void addElement(DataItem item_) {
		_items.add((ChatMessage)item_);
	}

	@Override
	protected DataItem elementAt(int location_) {
		return _items.get(location_);
	}

	/**
	 * Empties the list in place, so a list obtained earlier from getInnerList also becomes empty.
	 */
	@Override
	protected void removeAllElements() {
		_items.clear();
	}

	@Override
	protected void removeElementAt(int location_) {
		_items.remove(location_);
	}

	@Override
	public int size() {
		return _items.size();
	}

	/**
	 * Matching uses equals and drops only the first hit; a non-ChatMessage argument throws
	 * ClassCastException instead of returning false.
	 */
	@Override
	protected boolean removeElement(Object element_) {
		return _items.remove((ChatMessage)element_);
	}

	@Override
	public ChatMessage first(String message_) {
		if(_items.isEmpty())
			throw new CxInvalidOperationException(message_);
		return _items.get(0);
	}

	@Override
	public ChatMessage firstOrNull() {
		return _items.isEmpty() ? null : _items.get(0);
	}

	@Override
	public ParamValue[] getParams() {
		return getParameters() == null ? null : ((ParameterValuesParcelable)getParameters()).createValuesArray();
	}

}
