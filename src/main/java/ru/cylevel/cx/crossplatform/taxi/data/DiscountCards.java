/*
 * Decodes discount cards for a named-item collection. A full read creates and reads a
 * DiscountCard. A delta update applies the base changes, then an optional new IDDiscountType and
 * DiscountSum.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class DiscountCards extends NamedItems {

	@Override
	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
		DiscountCard item = new DiscountCard(null);
		item.read(level_);
		return item;
	}
	
	@Override
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
		super.processUpdate(row_, level_, item_);
		DiscountCard item = (DiscountCard)item_;
		// Each field has a flag before it. A false flag keeps the current value and consumes no
		// value from the stream.
		if (level_.readBool()) item.IDDiscountType = level_.readNLong();
		if (level_.readBool()) item.DiscountSum = level_.readNDouble();
	}

    public DiscountCards() {
    }


    @Override
    public String getDataType() {
        return "Taxi.DiscountCard";
    }
}
