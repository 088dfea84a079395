/*
 * Car record that adds a nullable release parking id after the fields of the v1.2 car, both in the
 * binary layout and in the text dump.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class Car extends ru.cylevel.cx.crossplatform.taxi.v1_2.data.Car {
	public Long
		IDReleaseParking;

	public Car() {
		super();
	}
	
	public Car(UUID uuid_) {
		super(uuid_);
	}
	
	/*
	 * ############################## BinarySerializable-that ####################
	 */
	
	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		boolean
			result;
		
		// The extra id is read only when the base read succeeds, and write adds it under the same
		// condition, so the two layouts stay aligned.
		if (result = super.read(level_)) {
			IDReleaseParking = level_.readNLong();
		}
		
		return result;
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		boolean
			result;
		
		if (result = super.write(level_)) {
			level_.putNLong(IDReleaseParking);
		}
		
		return result;
	}
	
	/*
	 * ############################## Item-that ##################################
	 */
	@Override
	protected void appendPropertiesText(StringBuffer buf_) {
		super.appendPropertiesText(buf_);
		// Printed as "null" when the id is absent.
		buf_.append(", IDReleaseParking=").append(IDReleaseParking);
	}	
	
}
