/*
 * Holds a news entry as a named item: a category, a content reference string and the content text,
 * all written and read as strings after the base fields. copy makes a new instance with the same
 * UUID, ID, Name and string fields, and the strings are shared by reference.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class NewsItem extends NamedItem {

	public String Category;

	public String ContentUUID;
	
	public String Content;

	public NewsItem() {
	}

	public NewsItem(UUID uuid_) {
		super(uuid_);
	}

	public NewsItem copy() {
		NewsItem copy = new NewsItem(getUUID());
		copy.ID = this.ID;
		copy.Name = this.Name;
		copy.Category = this.Category;
		copy.ContentUUID = this.ContentUUID;
		copy.Content = this.Content;
		return copy;
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		boolean result = false;
		if (super.write(level_)) {
			// The order Category, ContentUUID, Content is part of the record and must match read.
			level_.putString(Category);
			level_.putString(ContentUUID);
			level_.putString(Content);
			result = true;
		}
		return result;
	}

	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		boolean result = false;
		if (super.read(level_)) {
			Category = level_.readString();			
			ContentUUID = level_.readString();
			Content = level_.readString();
			result = true;
		}
		return result;
	}


	public String getDataType() {
		return "Taxi.NewsItem";
	}

	@Override
	protected String getClassShortName() {
		return "NewsItem";
	}

	@Override
	protected void appendPropertiesText(StringBuffer buf_) {
		super.appendPropertiesText(buf_);
		buf_.append(", ");
		buf_.append("Category=");
		appendString(buf_, Category);;
		buf_.append(", ");
		buf_.append("ContentUUID=");
		appendString(buf_, ContentUUID);;
		buf_.append(", ");
		buf_.append("Content=");
		// Content goes through appendStringLength instead of appendString, unlike Category and
		// ContentUUID.
		appendStringLength(buf_, Content);;
	}

}
