/*
 * Markup record tied to an order. It is serialized after the base item fields as two longs
 * followed by three flags stored as ints. read and write keep the same field order, which
 * ActiveMarkups' field type table also follows.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class ActiveMarkup extends DataItem {
	/**
	 * Order and markup identifiers, written as plain longs with no null marker.
	 */
	public long
		IDOrder,
		IDMarkup;
	public boolean
		ViewOnTerminal,
		CanDelete,
		AddedByTerminal;
	
	/*
	 * ############################## API - Constructors #########################
	 */
	public ActiveMarkup() {
		super();
	}
	
	public ActiveMarkup(UUID uuid_) {
		super(uuid_);
	}
	
	/*
	 * ############################## BinarySerializable-that ####################
	 */
	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		boolean
			result;
		
		// The extra fields are read only when the base read succeeds; otherwise they keep their
		// earlier values and false is returned.
		if (result = super.read(level_)) {
			IDOrder = level_.readLong();
			IDMarkup = level_.readLong();
			ViewOnTerminal = level_.readBoolFromInt();
			CanDelete = level_.readBoolFromInt();
			AddedByTerminal = level_.readBoolFromInt();
		}
		
		return result;
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		boolean
			result;
		
		// The order must stay identical to read: IDOrder, IDMarkup, then ViewOnTerminal, CanDelete
		// and AddedByTerminal.
		if (result = super.write(level_)) {
			level_.putLong(IDOrder);
			level_.putLong(IDMarkup);
			level_.putBoolAsInt(ViewOnTerminal);
			level_.putBoolAsInt(CanDelete);
			level_.putBoolAsInt(AddedByTerminal);
		}
		
		return result;
	}
	
}
