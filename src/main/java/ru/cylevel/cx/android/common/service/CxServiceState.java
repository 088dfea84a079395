/*
 * Enumerates the three states returned by getState and makes them Parcelable by writing each
 * constant's integer code; CREATOR reads that code back and maps it to a constant through valueOf.
 */
package ru.cylevel.cx.android.common.service;

import android.os.Parcel;
import android.os.Parcelable;

import ru.cylevel.cx.exception.CxInvalidOperationException;

public enum CxServiceState implements Parcelable {
    Initialized(1),
    Connected(2),
    Offline(3);


    public static final Creator<CxServiceState> CREATOR = new Creator<CxServiceState>() {
        @Override
        public CxServiceState createFromParcel(final Parcel in) {
            return CxServiceState.valueOf(in.readInt());
        }

        @Override
        public CxServiceState[] newArray(final int size) { return new CxServiceState[size]; }
    };

    /**
     * Wire code from 1 to 3, written by writeToParcel.
     */
    private int _value;

    /**
     * Private int overload; any code other than 1, 2 or 3, such as 4, throws
     * CxInvalidOperationException.
     */
    private static CxServiceState valueOf(final int value_) {
        switch (value_) {
            case 1:
                return Initialized;

            case 2:
                return Connected;

            case 3:
                return Offline;

            default:
                throw new CxInvalidOperationException("Invalid ServiceState value: " + value_);
        }
    }


    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) { dest.writeInt(_value); }

    private CxServiceState(final int value_) { _value = value_; }
}
