/*
 * Decodes news items for a named-item collection. readItem builds a NewsItem from a full record,
 * and processUpdate applies a delta of optional Category, ContentUUID and Content values.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class NewsItems extends NamedItems {

	@Override
	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
		NewsItem item = new NewsItem(null);
		item.read(level_);
		return item;
	}
	
	@Override
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
		// No super.processUpdate call comes first, so no base fields are read here and the first
		// flag belongs to Category. A false flag leaves its field unchanged.
		NewsItem item = (NewsItem)item_;
		if (level_.readBool()) item.Category = level_.readString();
		if (level_.readBool()) item.ContentUUID = level_.readString();
		if (level_.readBool()) item.Content = level_.readString();
	}

	public NewsItems() {
	}


	@Override
	public String getDataType() {
		return "Taxi.NewsItem";
	}
}
