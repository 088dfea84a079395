/*
 * Decodes news publications for a named-item collection. readItem creates a NewsPublication from a
 * full record. processUpdate applies a delta of flagged fields in the order IDNews, IsImportant,
 * Category, ContentUUID.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class NewsPublications extends NamedItems {

	@Override
	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
		NewsPublication item = new NewsPublication(null);
		item.read(level_);
		return item;
	}
	
	@Override
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
		// There is no super.processUpdate call, so no base fields are consumed here. A false flag
		// leaves its field unchanged, and a delta never touches TmpIsDelivered.
		NewsPublication item = (NewsPublication)item_;
		if (level_.readBool()) item.IDNews = level_.readLong();
		if (level_.readBool()) item.IsImportant = level_.readBoolFromNInt();
		if (level_.readBool()) item.Category = level_.readString();
		if (level_.readBool()) item.ContentUUID = level_.readString();
	}

	public NewsPublications() {
	}

	@Override
	public String getDataType() {
		return "Taxi.NewsPublication";
	}
}
