/*
 * Decodes chat messages for a named-item collection. A full read builds a fresh ChatMessage from
 * the stream. A delta update first lets the base class apply its part, then reads one presence
 * flag before each of Date, IsIncoming and MessageType.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class ChatMessages extends NamedItems {

	@Override
	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
		ChatMessage item = new ChatMessage(null);
		item.read(level_);
		return item;
	}
	
	@Override
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
		super.processUpdate(row_, level_, item_);
		ChatMessage item = (ChatMessage)item_;
		// Each flag comes before its value. A false flag reads nothing more for that field and
		// keeps the current value, so the flag order must match the sender's.
		if (level_.readBool()) item.Date = level_.readDateTime();
		if (level_.readBool()) item.IsIncoming = level_.readBoolFromNInt();
		if (level_.readBool()) item.MessageType = level_.readInt();
	}

    public ChatMessages() {
    }

    @Override
    public String getDataType() {
        return "Taxi.ChatMessage";
    }
}
