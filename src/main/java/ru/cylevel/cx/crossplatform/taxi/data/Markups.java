package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItems;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

public abstract class Markups extends NamedItems {

	@Override
	protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
		// The item is created with a null UUID. Markup.read then sets every field from the stream,
		// UseInBaseCost included.
		Markup item = new Markup(null);
		item.read(level_);
		return item;
	}
	
	@Override
	protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
		super.processUpdate(row_, level_, item_);
		Markup item = (Markup)item_;
		// Flags and values arrive in the order Type, Value, Accessibility. A false flag keeps the
		// current value. Type is decoded as in Markup.read: 100 and more means not in the base cost.
		if (level_.readBool()) {
			item.Type = level_.readInt();
			item.UseInBaseCost = item.Type < 100;
			if (!item.UseInBaseCost) item.Type -= 100;
		}
		if (level_.readBool()) item.Value = level_.readDouble();
		if (level_.readBool()) item.Accessibility = level_.readInt();
	}

    public Markups() {
    }

    public abstract Markup get(int index_);

    @Override
    public String getDataType() {
        return "Taxi.Markup";
    }
}
