/*
 * A Parcelable status record for a service task that pairs a UUID with an integer state code, plus
 * an optional error description and result resource ID. Static factories build the accepted, done
 * and failed forms, and the public constructor makes a task with a fresh random ID in the
 * undefined state. Instances cross process boundaries through CREATOR and writeToParcel, which
 * must keep the same field order.
 */
package ru.cylevel.cx.android.common.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class CxServiceTask  implements Parcelable {

    /**
     * State codes held in _state. setState accepts any int, and getStateString maps each of these
     * seven codes to its name, including the two private ones.
     */
    public static final int TS_UNDEFINED = 0;
    public static final int TS_ACCEPTED = 1;
    public static final int TS_DONE = 2;
    private static final int TS_DONE_ONLINE = 3;
	public static final int TS_CONNECTION_ERROR = 4;
	public static final int TS_EXECUTING_ERROR = 5; 
	private static final int TS_DONE_OFFLINE = 6;
	
	/**
	 * Rebuilds tasks through the private Parcel constructor, while newArray only allocates an
	 * array of nulls.
	 */
	public static final Parcelable.Creator<CxServiceTask> CREATOR = new Parcelable.Creator<CxServiceTask>() {
		
		@Override
		public CxServiceTask createFromParcel(Parcel in) {
			return new CxServiceTask(in) ;
		}

		@Override
		public CxServiceTask[] newArray(int size) {
			return new CxServiceTask[size];
		}
	}; 
	
	public static CxServiceTask createAccepted(UUID id_){
	    return new CxServiceTask(id_, TS_ACCEPTED); 
	}
	
	public static CxServiceTask createDone(UUID id_){
		return new CxServiceTask(id_, TS_DONE); 
	}
	
	public static CxServiceTask createDone(UUID id_, String resultResourceID_){
		CxServiceTask result = new CxServiceTask(id_, TS_DONE); 
		result.setResultResourceID(resultResourceID_); 
		return result; 
	}
	
	/**
	 * The flag picks the state: true gives TS_CONNECTION_ERROR (4) and false gives
	 * TS_EXECUTING_ERROR (5).
	 */
	public static CxServiceTask createFail(UUID id_, boolean isConnectionError_, String errorDescription_){
	    CxServiceTask result = new CxServiceTask(id_, isConnectionError_ ? TS_CONNECTION_ERROR : TS_EXECUTING_ERROR); 
	    result.setErrorDescription(errorDescription_);
	    return result;
	}
	
	
    public CxServiceTask(){ 
        _id = UUID.randomUUID(); 
        _state = TS_UNDEFINED; 
    }
    
    protected CxServiceTask(UUID id_, int state_){
        _id = id_; 
        _state = state_;  
    }
   
	/**
	 * Reads the fields in exactly the order writeToParcel writes them: ID string, state, error
	 * description, then result resource ID. Changing either side alone would misread every later
	 * field.
	 */
	private CxServiceTask(Parcel parcel_) {
		_id = UUID.fromString(parcel_.readString()); 
		_state = parcel_.readInt(); 
		_errorDescription = parcel_.readString(); 
		_resultResourceID = parcel_.readString(); 
	}
   
    private UUID _id; 
    private int _state; 
    private String _errorDescription;
	private String _resultResourceID;
    
    public UUID getID(){
        return _id; 
    }
    
    public int getState(){
        return _state; 
    }
    
    public String getStateString() {
    	int state = _state; 
		switch(state) {
		case TS_UNDEFINED: 
			return "TS_UNDEFINED"; 
		case TS_ACCEPTED: 
			return "TS_ACCEPTED"; 
		case TS_DONE: 
			return "TS_DONE"; 
		case TS_DONE_ONLINE: 
			return "TS_DONE_ONLINE"; 
		case TS_CONNECTION_ERROR: 
			return "TS_CONNECTION_ERROR"; 
		case TS_EXECUTING_ERROR: 
			return "TS_EXECUTING_ERROR"; 
		case TS_DONE_OFFLINE: 
			return "TS_DONE_OFFLINE"; 
		}
    	// Codes outside the known set, such as 9, come back as "Unknown state: 9" rather than
    	// failing.
    	return "Unknown state: "+state; 
    }
    
    public void setState(int state_){
        _state = state_; 
    }
    
    public String getResultResourceID(){
    	return _resultResourceID; 
    }
    
    public void setResultResourceID(String value_){
    	_resultResourceID = value_; 
    }

	public String getErrorDescription() {
		return _errorDescription;
	}

	public void setErrorDescription(String errorDescription_) {
		_errorDescription = errorDescription_;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id.toString()); 
		dest.writeInt(_state); 
		dest.writeString(_errorDescription);
		dest.writeString(_resultResourceID); 
	}

	
	@Override
	public String toString() {
		return "CxServiceTask{id="+_id+", state="+_state+", errorDescription="+_errorDescription+", resultResourceID="+_resultResourceID+"}"; 
	}

}
