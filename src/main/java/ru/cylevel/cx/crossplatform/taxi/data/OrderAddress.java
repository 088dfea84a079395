/*
 * Describes one address of an order as a named item: optional coordinates and house number, plus
 * entrance, apartment, short address and description strings. write and read handle these seven
 * fields after the base ones in one fixed order, and the text form lists them in that same order.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class OrderAddress extends NamedItem {

	/**
	 * Boxed so the coordinates can be absent. Both use the nullable putNDouble and readNDouble.
	 */
	public Double Lat;

    public Double Lon;

    /**
     * Boxed Integer written with putNInt and read with readNInt, so an address without a number
     * can keep null.
     */
    public Integer Number;

    public String Entrance;

    public String Apartment;

    public String FastAddress;

    public String Description;

    public OrderAddress() {
    }

    public OrderAddress(UUID uuid_) {
        super(uuid_);
    }

    @Override
    public boolean write(DataWriterLevel level_) throws IOException {
        boolean result = false;
        if (super.write(level_)) {
        	// This field order is part of the record format. read must match it exactly, and
        	// OrderAddresses.processUpdate reads its delta flags in the same order.
        	level_.putNDouble(Lat);
            level_.putNDouble(Lon);
            level_.putNInt(Number);
            level_.putString(Entrance);
            level_.putString(Apartment);
            level_.putString(FastAddress);
            level_.putString(Description);
            result = true;
        }
        return result;
    }

    @Override
    public boolean read(DataReaderLevel level_) throws IOException {
        boolean result = false;
        if (super.read(level_)) {
			Lat = level_.readNDouble();
            Lon = level_.readNDouble();
            Number = level_.readNInt();
            Entrance = level_.readString();
            Apartment = level_.readString();
            FastAddress = level_.readString();
            Description = level_.readString();
            result = true;
        }
        return result;
    }


    @Override
    protected String getClassShortName() {
        return "OrderAddress";
    }

    @Override
    protected void appendPropertiesText(StringBuffer buf_) {
        super.appendPropertiesText(buf_);
        // Numeric fields are appended directly, so a null prints as "null". The string fields go
        // through appendString.
        buf_.append(", ").append("Lat=").append(Lat);
        buf_.append(", ").append("Lon=").append(Lon);
        buf_.append(", ").append("Number=").append(Number);
        buf_.append(", ").append("Entrance=");
		appendString(buf_, Entrance);
		buf_.append(", ").append("Apartment=");
		appendString(buf_, Apartment);
		buf_.append(", ").append("FastAddress=");
		appendString(buf_, FastAddress);
		buf_.append(", ").append("Description=");
		appendString(buf_, Description);
    }
}
