/*
 * Describes a markup as a named item: a kind from Types, a numeric value, an access level from
 * Access, and whether it counts toward the base cost. The base-cost flag has no field of its own
 * on the wire. write folds it into the type by adding 100 and read unfolds it, so the two must
 * stay in step.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class Markup extends NamedItem {

    /**
     * Holds a Types constant. The offset of 100 is added only when writing and removed when
     * reading.
     */
    public int Type;

    public double Value;

    public int Accessibility;

	/**
	 * Defaults to true, so markups created in code count toward the base cost unless this is
	 * cleared.
	 */
	public boolean UseInBaseCost = true;


	public boolean isPercentage() {
		// Only Types.Percent gives true. Sum and Unknown give false.
		return Type == Types.Percent;
	}

    public static class Types {
        public static final int Unknown = 0;
        public static final int Sum = 1;
        public static final int Percent = 2;
    }

    public static class Access {
        public static final int Unknown = 0;
        public static final int All = 1;
        public static final int Operator = 2;
        public static final int Terminal = 3;
		public static final int Tariff = 5;
	}


    public Markup() {
    }

    public Markup(UUID uuid_) {
        super(uuid_);
    }

    @Override
    public boolean write(DataWriterLevel level_) throws IOException {
        boolean result = false;
        if (super.write(level_)) {
			// types of markups not used in the base cost are sent shifted by 100
			if (!UseInBaseCost)
				level_.putInt(Type + 100);
			else 
				level_.putInt(Type);
            // Value and Accessibility follow the encoded type in this fixed order, matching read.
            level_.putDouble(Value);
            level_.putInt(Accessibility);
            result = true;
        }
        return result;
    }

    @Override
    public boolean read(DataReaderLevel level_) throws IOException {
        boolean result = false;
        if (super.read(level_)) {
            Type = level_.readInt();
			// For example, 102 reads as Type 2 (Percent) with UseInBaseCost false, while 2 reads
			// as Percent with UseInBaseCost true. Any value of 100 or more is shifted down by
			// exactly 100.
			if (Type >= 100) {
				UseInBaseCost = false;
				Type -= 100;
			} else {
				UseInBaseCost = true;
			}
            Value = level_.readDouble();
            Accessibility = level_.readInt();
            result = true;
        }
        return result;
    }


    @Override
    protected String getClassShortName() {
        return "Markup";
    }

    @Override
    protected void appendPropertiesText(StringBuffer buf_) {
        super.appendPropertiesText(buf_);
        buf_.append(", Type=").append(Type);
        buf_.append(", Value=").append(Value);
        buf_.append(", Accessibility=").append(Accessibility);
    }
}
