package ru.cylevel.cx.crossplatform.taxi.v1_2.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

/**
 * Decodes Car records of this version, both as whole items and as delta updates in which each
 * added field is preceded by a presence flag; getDataType supplies the type tag.
 */
public abstract class Cars extends ru.cylevel.cx.crossplatform.taxi.v1_1.data.Cars {


    @Override
    protected void processUpdate(DeltaRow row_, DataReaderLevel level_, DataItem item_) throws IOException {
        super.processUpdate(row_, level_, item_);

        // For each flag below, false leaves the item's current value, so a delta changes only the
        // fields it carries, in Car.read's order.
        Car item = (Car) item_;

        if(level_.readBool())
            item.DefaultGroupID = level_.readNLong();

        if(level_.readBool())
            item.DefaultParkNumber = level_.readNInt();

        if(level_.readBool())
            item.DefaultOrderCount = level_.readNInt();

        if(level_.readBool())
            item.IsReadyForAutoAssignment = level_.readBoolFromNInt();
    }

    @Override
    protected DataItem readItem(DataReaderLevel level_, int index_, boolean fromDelta_) throws IOException {
        // index_, fromDelta_ and read's result are ignored; the item starts with a null ID.
        Car result = new Car(null);
        result.read(level_);

        return result;
    }

    @Override
    public String getDataType() {
        return "Taxi.Car_1_2";
    }
}
