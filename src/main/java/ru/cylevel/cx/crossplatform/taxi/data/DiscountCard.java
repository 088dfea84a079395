/*
 * Holds a named item with an optional discount type id and an optional discount sum. These two
 * values are written and read after the NamedItem fields, and they are also listed in the text
 * form after the base properties.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class DiscountCard extends NamedItem {

    /**
     * Boxed so that an absent value can be carried. It goes through putNLong and readNLong.
     */
    public Long IDDiscountType;


    public Double DiscountSum;

    public DiscountCard() {
    }

    public DiscountCard(UUID uuid_) {
        super(uuid_);
    }

    @Override
    public boolean write(DataWriterLevel level_) throws IOException {
        boolean result = false;
        if (super.write(level_)) {
            // The two fields follow the base fields in this order, and read takes them in the same
            // order. If super.write returns false, nothing is written past the base fields and the
            // method returns false.
            level_.putNLong(IDDiscountType);
			level_.putNDouble(DiscountSum);
			result = true;
        }
        return result;
    }

    @Override
    public boolean read(DataReaderLevel level_) throws IOException {
        boolean result = false;
        if (super.read(level_)) {
            IDDiscountType = level_.readNLong();
			DiscountSum = level_.readNDouble();
			result = true;
        }
        return result;
    }


    @Override
    protected String getClassShortName() {
        return "DiscountCard";
    }

    @Override
    protected void appendPropertiesText(StringBuffer buf_) {
        super.appendPropertiesText(buf_);
        buf_.append(", IDDiscountType=").append(IDDiscountType);
        buf_.append(", DiscountSum=").append(DiscountSum);
    }
}
