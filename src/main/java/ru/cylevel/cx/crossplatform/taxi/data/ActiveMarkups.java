/*
 * Abstract data proxy for the "Taxi.ActiveMarkup" data type. It builds ActiveMarkup items from
 * full rows and applies delta updates to existing items field by field. New items get a random
 * UUID and are queued as an add operation in a transaction the caller owns. The field type table
 * gives the column layout the proxy reports.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.CommonTypeCodes;
import ru.cylevel.cx.crossplatform.data.binary.DataAdd;
import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.SimpleKeyDataProxy;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class ActiveMarkups extends SimpleKeyDataProxy {
	/**
	 * One entry per serialized field: the inherited first item field type, two longs for the IDs
	 * and three ints for the flags, in the same order as ActiveMarkup.write.
	 */
	protected static final int[]
		ActiveMarkupFieldTypes = {
			DataItemFieldTypes[0],
			CommonTypeCodes.CT_Long,
			CommonTypeCodes.CT_Long,
			CommonTypeCodes.CT_Int,
			CommonTypeCodes.CT_Int,
			CommonTypeCodes.CT_Int
		};

	/*
	 * ############################## Internals ##################################
	 */	
	@Override
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
		// Each field in a delta row is preceded by a bool presence flag, and only flagged fields
		// are read while the rest keep their current values. Example: flags true, false, false,
		// false, false replace only IDOrder.
		ActiveMarkup
			item = (ActiveMarkup)item_;
		
		if (level_.readBool()) {
			item.IDOrder = level_.readLong();
		}
		
		if (level_.readBool()) {
			item.IDMarkup = level_.readLong();
		}
		
		if (level_.readBool()) {
			item.ViewOnTerminal = level_.readBoolFromInt();
		}
		
		if (level_.readBool()) {
			item.CanDelete = level_.readBoolFromInt();
		}
		
		if (level_.readBool()) {
			item.AddedByTerminal = level_.readBoolFromInt();
		}
	}

	@Override
	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
		// The index and the delta flag are not used, so every row is parsed with the same full
		// ActiveMarkup read.
		ActiveMarkup
			result = new ActiveMarkup(null);
		
		result.read(level_);

		return result;
	}
	
	/*
	 * ############################## API - Methods ##############################
	 */
	public ActiveMarkup add(DataTransaction owner_) {
		ActiveMarkup
			item = new ActiveMarkup(UUID.randomUUID());
		
		// The returned item is the same object that is queued in the transaction, so setting its
		// fields afterwards changes what that operation holds.
		owner_.addOperation(new DataAdd(this, item));
		
		return item;
	}
	

	/*
	 * ############################## DataProxy-es ###############################
	 */
	@Override
	public String getDataType() {
		return "Taxi.ActiveMarkup";
	}

	@Override
	public int[] getFieldsTypes() {
		return ActiveMarkupFieldTypes;
	}
	
}
