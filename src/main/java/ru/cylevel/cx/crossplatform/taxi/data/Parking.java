/*
 * Represents a named parking spot with coordinates, a view setting, a group caption and a
 * visibility flag, stored after NamedItem's own fields. read, write and the text dump all list
 * these fields in the same order. TmpOrderCount and TmpCarsCount are neither serialized nor
 * printed, so they stay local to the instance.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class Parking extends NamedItem {
	
	public Double Latitude;
	public Double Longitude;
	public Integer TmpOrderCount;
	public Integer TmpCarsCount;
	public Integer OrderView;
	public String GroupCaption;
	public boolean IsVisible;	
	
	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		// When the base read returns false, none of this class's fields are read and they keep
		// their earlier values.
		if(super.read(level_)) {
			this.Latitude = level_.readNDouble();
			this.Longitude = level_.readNDouble();
			this.OrderView = level_.readNInt();
			this.GroupCaption = level_.readString();
			this.IsVisible = level_.readBool();
			return true;
		} else
			return false;
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		// The write order must mirror read: two nullable doubles, a nullable int, a string, then a
		// bool.
		if(super.write(level_)) {
			level_.putNDouble(this.Latitude);
			level_.putNDouble(this.Longitude);
			level_.putNInt(this.OrderView);
			level_.putString(this.GroupCaption);
			level_.putBool(this.IsVisible);
			return true;
		} else
			return false;
	}

	public String getDataType() {
		return "Taxi.Parking";
	}
	
	@Override
	protected String getClassShortName() {
		return "Parking";
	}
	
	@Override
	protected void appendPropertiesText(StringBuffer buf_) {
		super.appendPropertiesText(buf_);
		buf_.append(", Latitude=").append(this.Latitude);
		buf_.append(", Longitude=").append(this.Longitude);
		buf_.append(", OrderView=").append(this.OrderView);
		buf_.append(", GroupCaption="); appendString(buf_, this.GroupCaption);
		buf_.append(", IsVisible=").append(this.IsVisible);
	}
}
