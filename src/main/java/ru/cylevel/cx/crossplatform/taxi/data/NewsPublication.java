/*
 * Publishes a news entry as a named item. It refers to the news by IDNews, marks importance, and
 * repeats the category and content reference. write and read handle the persisted fields after the
 * base ones. TmpIsDelivered appears in neither method, nor in copy or the text form, so it exists
 * only in memory.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class NewsPublication extends NamedItem {

	public long IDNews;

	public boolean IsImportant;
	
	public String Category;
	
	public String ContentUUID;
	
	public boolean TmpIsDelivered;

	public NewsPublication() {
	}

	public NewsPublication(UUID uuid_) {
		super(uuid_);
	}


	/**
	 * The copy keeps the same UUID and takes its fields through copyPropertiesTo, so its
	 * TmpIsDelivered starts as false.
	 */
	public NewsPublication copy() {
		NewsPublication copy = new NewsPublication(getUUID());
		copyPropertiesTo(copy);
		return copy;
	}

	/**
	 * Overwrites every persisted field on the target, including ID and Name. The target's UUID and
	 * TmpIsDelivered are left untouched.
	 */
	public void copyPropertiesTo(NewsPublication copy) {
		copy.ID = this.ID;
		copy.Name = this.Name;
		copy.IDNews = this.IDNews;
		copy.IsImportant = this.IsImportant;
		copy.Category = this.Category;
		copy.ContentUUID = this.ContentUUID;
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		boolean result = false;
		if (super.write(level_)) {
			level_.putLong(IDNews);
			// The flag is written as an int by putBoolAsInt and read back with readBoolFromNInt.
			level_.putBoolAsInt(IsImportant);
			level_.putString(Category);
			level_.putString(ContentUUID);
			result = true;
		}
		return result;
	}

	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		boolean result = false;
		if (super.read(level_)) {
			IDNews = level_.readLong();			
			// Fields are read in exactly the order write puts them: IDNews, IsImportant, Category,
			// ContentUUID.
			IsImportant = level_.readBoolFromNInt();			
			Category = level_.readString();			
			ContentUUID = level_.readString();
			result = true;
		}
		return result;
	}


	public String getDataType() {
		return "Taxi.NewsPublication";
	}

	@Override
	protected String getClassShortName() {
		return "NewsPublication";
	}

	@Override
	protected void appendPropertiesText(StringBuffer buf_) {
		super.appendPropertiesText(buf_);
		buf_.append(", ");
		buf_.append("IDNews=").append(IDNews);
		buf_.append(", ");
		buf_.append("IsImportant=").append(IsImportant);
		buf_.append(", ");
		buf_.append("Category=");
		appendString(buf_, Category);;
		buf_.append(", ");
		buf_.append("ContentUUID=");
		appendString(buf_, ContentUUID);;
	}

}
