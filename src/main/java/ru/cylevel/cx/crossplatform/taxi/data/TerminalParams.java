/*
 * Extends the v1_1 terminal parameters with four scalar settings and a list of named extra values.
 * These are written and read in one fixed order after the base class fields, with Extra as a
 * length-prefixed array. getExtra and getPropertiesText walk that array for lookup and text
 * output.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public class TerminalParams extends ru.cylevel.cx.crossplatform.taxi.v1_1.data.TerminalParams {
	
	public int FeaturesIndex;
	public boolean UseReadyForAutoAssignment;
	public int CantWaitBySpeed;
	public int ReserveOrderIntervalMinutes;

	public ParamValue[] Extra;
	
	public TerminalParams() {
	}

	@Override
	public boolean write(DataWriterLevel level_) throws IOException {
		// If the base write returns false, none of the added fields are written and false is
		// returned.
		if(super.write(level_)) {
			level_.putInt(this.FeaturesIndex);
			level_.putBool(this.UseReadyForAutoAssignment);
			level_.putInt(this.CantWaitBySpeed);
			level_.putInt(this.ReserveOrderIntervalMinutes);
			ArraySerializer.write(this.Extra, level_);
			return true;
		} else
			return false;
	}

	@Override
	public boolean read(DataReaderLevel level_) throws IOException {
		if(super.read(level_)) {
			this.FeaturesIndex = level_.readInt();
			this.UseReadyForAutoAssignment = level_.readBool();
			this.CantWaitBySpeed = level_.readInt();
			this.ReserveOrderIntervalMinutes = level_.readInt();
			// A null length means no array was sent and leaves Extra null. A negative count is
			// rejected as invalid input, and 0 yields an empty array.
			Integer length = level_.readNInt();
			if (length == null)
				this.Extra = null;
			else {
				int count = length.intValue();
				if (count < 0)
					throw new IOException("Invalid array length: " + count);
				List<ParamValue> items = new ArrayList<ParamValue>();
				for (int i = 0; i < count; i++) {
					ParamValue newItem = ParamValue.readNew(level_);
					items.add(newItem);
				}
				this.Extra = items.toArray(new ParamValue[items.size()]);
			}
			return true;
		} else
			return false;
	}
	
	/**
	 * Searches linearly and returns the value of the first ParamValue whose name equals name_. A
	 * null name throws, and a missing name or a null Extra returns null.
	 */
	public Object getExtra(String name_) {
		if(name_ == null)
			throw new CxNullArgumentException("name_");
		if (this.Extra != null) {
			for (int i = 0; i < this.Extra.length; i++) {
				ParamValue paramValue = this.Extra[i];
				if (name_.equals(paramValue.getName()))
					return paramValue.getValue();
			}
		}
		return null;
	}	
	
	@Override
	protected String getPropertiesText() {
		String result = super.getPropertiesText()+ ", FeaturesIndex=" + this.FeaturesIndex + 
				", UseReadyForAutoAssignment=" + this.UseReadyForAutoAssignment +
				", CantWaitBySpeed=" + this.CantWaitBySpeed + ", ReserveOrderIntervalMinutes=" + this.ReserveOrderIntervalMinutes;
		// Appends each extra as ", name=value"; for example, a parameter named a with value 5 adds
		// ", a=5".
		if (this.Extra != null) {
			for (int i = 0; i < this.Extra.length; i++) {
				ParamValue paramValue = this.Extra[i];
				result += ", " + paramValue.getName() + "=" + paramValue.getValue();
			}
		}
		return result;
	}	
	
}
