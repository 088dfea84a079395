/*
 * Holds a set of ParamValue request parameters and converts it to other forms: an Android Parcel,
 * the cross-platform binary stream via BinaryRWHelper, an array, and a name-to-value map.
 * writeToParcel stores the whole set as one byte array produced through write. The Parcel
 * constructor reads that array back, creating each element through read. Because values live in a
 * Set, duplicates collapse, and equals and hashCode depend only on that set.
 */
package ru.cylevel.cx.android.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.exception.CxException;

public class ParameterValuesParcelable implements Parcelable, BinaryRWHelper.WriteAction, BinaryRWHelper.ReadAction<ParamValue> {
	public static final Parcelable.Creator<ParameterValuesParcelable> CREATOR
		= new Parcelable.Creator<ParameterValuesParcelable>() {

		@Override
		public ParameterValuesParcelable createFromParcel(Parcel in_) {
			return new ParameterValuesParcelable(in_);
		}

		@Override
		public ParameterValuesParcelable[] newArray(int size_) {
			return new ParameterValuesParcelable[size_];
		}
	};

	private final Set<ParamValue> _values;
    /**
     * Built on the first getConstMap call and cached, so values added to the set afterwards are
     * not reflected in it.
     */
    private Map<String, Object> _constMap;
	/**
	 * A null or empty varargs array gives an empty set, never a null one.
	 */
	public ParameterValuesParcelable(ParamValue... values_) {
		this(createSet(values_ == null ? new ParamValue[0] : values_));
	}

	private static HashSet<ParamValue> createSet(ParamValue[] values_) {
		HashSet<ParamValue> result = new HashSet<ParamValue>();
		if(values_ != null && values_.length > 0)
			for(ParamValue value : values_)
				result.add(value);
		return result;
	}

	/**
	 * Stores the given set itself, so the caller's later changes to it show up here.
	 */
	public ParameterValuesParcelable(Set<ParamValue> values_) {
		this._values = values_;
	}

	public Set<ParamValue> getValues() {
		return _values;
	}

	public ParamValue[] createValuesArray() {
		return _values.toArray(new ParamValue[_values.size()]);
	}

    /**
     * If two values share a name, the one met last in the set's iteration wins. A HashSet gives no
     * fixed order, so which one wins is not fixed either. The map returned cannot be modified.
     */
    public Map<String, Object> getConstMap() {
        if(_constMap == null) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            if(_values != null) {
                for(ParamValue value : _values) {
                    map.put(value.getName(), value.getValue());
                }
            }
            _constMap = Collections.unmodifiableMap(map);
        }
        return _constMap;
    }

    /**
     * Returns null both for an unknown name and for a parameter whose value is null.
     */
    public Object getConstValue(String name_) {
        return this.getConstMap().get(name_);
    }

	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null set and an empty set both give 31 * 1 + 0 = 31. equals still tells them apart,
        // which is allowed because only equal objects need equal hashes.
        result = prime * result + ((this._values == null || this._values.isEmpty()) ? 0 : this._values.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ParameterValuesParcelable other = (ParameterValuesParcelable) obj;
        if (this._values == null) {
            if (other._values != null)
                return false;
        } else if (!this._values.equals(other._values))
            return false;
        return true;
    }

	/**
	 * Compares against a raw set rather than another instance; two nulls count as equal.
	 */
	public boolean isEqualValues(Set<ParamValue> values_) {
		return _values == null ? values_ == null : _values.equals(values_);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Used by CREATOR and by the Parcel constructor of GetDataRequestParamsEx. A read failure is
	 * rethrown unchecked as CxException.
	 */
	protected ParameterValuesParcelable(Parcel in_) {
		try {
            _values = new HashSet<ParamValue>();
            byte[] data = in_.createByteArray();
            BinaryRWHelper.readCollection(data, _values, this);
		} catch (IOException e) {
			throw new CxException(e, "Unable to read ParamValues from Parcel");
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
            // The byte array written here is the one the Parcel constructor reads back with
            // createByteArray.
            byte[] data = BinaryRWHelper.write(this);
			dest.writeByteArray(data);
		} catch (IOException e) {
			throw new CxException(e, "Unable to write ParameterValues into Parcel");
		}
	}

	@Override
	public void write(DataWriterLevel level_) throws IOException {
		BinaryRWHelper.writeCollection(_values, level_);
	}

	@Override
	public ParamValue read(DataReaderLevel level_) throws IOException {
		return ParamValue.readNew(level_);
	}

	@Override
	public String toString() {
		return "ParameterValuesParcelable: "+_values;
	}
}
