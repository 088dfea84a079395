/*
 * Describes a request for data from a named view. It extends the cross-platform
 * GetDataRequestParams with Android parceling, a destination proxy or proxy type name, an offline
 * flag and result bookkeeping. getProxyType picks between an explicit type name and the
 * destination's data type. Only that name, the base fields and the parameter set go into a Parcel,
 * and the private Parcel constructor reads them back in the same order. processDone and
 * processError forward to an InternalResultHandler, which must first be set through
 * setInternalResultHandlerOptions. setError only records a failure on the request, and clone
 * requests attached to it are kept in a list guarded by this object's lock.
 */
package ru.cylevel.cx.android.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.GetDataRequestParams;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.exception.CxUnsupportedOperationException;

public class GetDataRequestParamsEx extends GetDataRequestParams implements Parcelable {
    /**
     * Shared by every request built without parameters, so _params is never null after the public
     * and protected constructors. Its set is unmodifiable because all those requests share the
     * same instance.
     */
    public static final ParameterValuesParcelable EMPTY_PARAMS = new ParameterValuesParcelable(Collections.<ParamValue> unmodifiableSet(new HashSet<ParamValue>()));

    /**
     * Rebuilds a request through the private Parcel constructor, so the rebuilt copy has no
     * destination, handler or clones.
     */
    public static final Parcelable.Creator<GetDataRequestParamsEx> CREATOR
            = new Parcelable.Creator<GetDataRequestParamsEx>() {

        @Override
        public GetDataRequestParamsEx createFromParcel(Parcel in_) {
            return new GetDataRequestParamsEx(in_);
        }

        @Override
        public GetDataRequestParamsEx[] newArray(int size_) {
           return new GetDataRequestParamsEx[size_];
        }
    };
    private final ParameterValuesParcelable _params;
    private DataProxy _destination;
    /**
     * Stays true until setError is called; nothing here sets it back to true.
     */
    private boolean _isOk = true;
    private String _errorMessage = null;
    private String _proxyType;
    private final boolean _allowOffline;
    /**
     * Created on the first attachClone call; attachClone and getClones both lock this object while
     * using it.
     */
    private ArrayList<GetDataRequestParamsEx> _clones;
    private final static AtomicInteger _counter = new AtomicInteger();
    /**
     * The field initializer runs for every constructor, including the Parcel one, so an unparceled
     * copy gets a new id rather than the sender's. The counter starts at 0, so the first request
     * in the process gets 1 and the next gets 2.
     */
    private int _id = GetDataRequestParamsEx._counter.incrementAndGet();
    private int _resultCode;
    private UUID _internalTaskID;
    private InternalResultHandler _internalHandler;
    private boolean _isClone;

    /**
     * Receives the task id stored by setInternalResultHandlerOptions together with the outcome, so
     * one handler can serve many requests.
     */
    public interface InternalResultHandler {
        void onSuccess(UUID taskID_, DataProxy result_);

        void onError(UUID taskID_, String errorMessage_);
    }

    public GetDataRequestParamsEx(DataProxy destination_, String instanceID_, String viewName_, boolean isPublicView_,
            boolean allowOffline_) {
        this(destination_, instanceID_, viewName_, isPublicView_, null, allowOffline_);
    }

    /**
     * Clears the proxy type, so getProxyType falls back to the destination's data type.
     */
    public GetDataRequestParamsEx(DataProxy destination_, String instanceID_, String viewName_, boolean isPublicView_,
            ParameterValuesParcelable params_, boolean allowOffline_) {
        this(instanceID_, viewName_, isPublicView_, params_, allowOffline_);
        this._destination = destination_;
        this._proxyType = null;
    }

    /**
     * Leaves the destination null until setDestination is called; the explicit type name then
     * still wins in getProxyType.
     */
    protected GetDataRequestParamsEx(String proxyType_, String instanceID_, String viewName_, boolean isPublicView_,
            ParameterValuesParcelable params_, boolean allowOffline_) {
        this(instanceID_, viewName_, isPublicView_, params_, allowOffline_);
        this._destination = null;
        this._proxyType = proxyType_;
    }

    /**
     * Shared body of the other constructors; a null params_ becomes EMPTY_PARAMS.
     */
    private GetDataRequestParamsEx(String instanceID_, String viewName_, boolean isPublicView_, ParameterValuesParcelable params_, boolean allowOffline_) {
        this._params = params_ == null ? EMPTY_PARAMS : params_;
        this.instanceID = instanceID_;
        this.isPublicView = isPublicView_;
        this.viewName = viewName_;
        this._allowOffline = allowOffline_;
    }

    public DataProxy getDestination() {
        return _destination;
    }

    public ParameterValuesParcelable getParams() {
        return _params;
    }

    public boolean allowOffline() {
        return _allowOffline;
    }

    /**
     * Rejects null, so a destination that has been set cannot be cleared through this method.
     */
    public void setDestination(DataProxy result_) {
        if(result_ == null) throw new CxNullArgumentException("result_");
        _destination = result_;
    }

    /**
     * Throws unless a handler was set beforehand; the stored task id is passed along unchanged,
     * even if it is null.
     */
    public void processDone(DataProxy result_) {
        if(this._internalHandler == null)
            throw new CxUnsupportedOperationException();
        _internalHandler.onSuccess(_internalTaskID, result_);
    }

    /**
     * Only the message reaches the handler; resultCode_ is not forwarded.
     */
    public void processError(int resultCode_, String errorMessage_) {
        if(this._internalHandler == null)
            throw new CxUnsupportedOperationException();
        _internalHandler.onError(_internalTaskID, errorMessage_);
    }

    /**
     * A clone added twice appears twice in the list. The clone is marked before this method
     * returns.
     */
    public synchronized void attachClone(GetDataRequestParamsEx clone_) {
        if(_clones == null)
            _clones = new ArrayList<GetDataRequestParamsEx>();
        _clones.add(clone_);
        clone_.setIsClone();
    }

    public void setIsClone() {
        _isClone = true;
    }

    public boolean isClone() {
        return _isClone;
    }

    /**
     * Returns null when no clone was ever attached, otherwise a snapshot array that later
     * attachClone calls do not change.
     */
    public synchronized GetDataRequestParamsEx[] getClones() {
        return _clones == null ? null : _clones.toArray(new GetDataRequestParamsEx[_clones.size()]);
    }

    /**
     * Only records the failure; no handler or callback is called from here.
     */
    public void setError(int resultCode_, String errorMessage_) {
        this._resultCode = resultCode_;
        this._errorMessage = errorMessage_;
        this._isOk = false;
    }

    public boolean isOk() {
        return _isOk;
    }

    public int getResultCode() {
        return _resultCode;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The destination proxy, handler,
     * task id, clones and error state are not carried; the proxy type read here is the
     * value getProxyType returned when writing.
     */
    private GetDataRequestParamsEx(Parcel in_) {
        _destination = null;
        instanceID = in_.readString();
        providerName = in_.readString();
        isPublicView = readBoolean(in_);
        viewName = in_.readString();
        this._allowOffline = readBoolean(in_);
        this._proxyType = in_.readString();
        this._params = new ParameterValuesParcelable(in_);
    }


    /**
     * Must be called before processDone or processError on this class, or those methods throw.
     */
    public void setInternalResultHandlerOptions(UUID internalTaskID_, InternalResultHandler handler_) {
        _internalTaskID = internalTaskID_;
        _internalHandler = handler_;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(instanceID);
        dest.writeString(providerName);
        writeBoolean(dest, isPublicView);
        dest.writeString(viewName);
        writeBoolean(dest, this._allowOffline);
        // Only the proxy type crosses the parcel, never the proxy object itself. It
        // is null when neither a proxy type nor a destination is set.
        dest.writeString(getProxyType());
        _params.writeToParcel(dest, flags);
    }

    /**
     * Writes one byte per flag; readBoolean treats only the byte 1 as true, so any other byte
     * reads as false.
     */
    protected void writeBoolean(Parcel dest_, boolean value_) {
        dest_.writeByte((byte)(value_ ? 1 : 0));
    }

    protected boolean readBoolean(Parcel in_) {
        return in_.readByte() == 1;
    }

    @Override
    protected void writeParameters(DataWriterLevel level_) throws IOException {
        BinaryRWHelper.writeCollection(_params == null ? null : _params.getValues(), level_);
    }

    @Override
    protected void printParamsText(StringBuffer buffer_) {
        buffer_.append(_params);
    }

    /**
     * For example, an explicit type "A" is returned as is. With no type but a destination, the
     * destination's getDataType() is returned, and with neither the result is null.
     */
    public String getProxyType() {
        return (_proxyType == null)
            ? _destination == null ? null : _destination.getDataType()
            : _proxyType;
    }

    public int getID() {
        return _id;
    }

    /**
     * Prints the _proxyType field rather than getProxyType(), so a request built with only a
     * destination shows proxyType=null.
     */
    @Override
    public String toString() {
        return "GetDataRequestParamsEx { id=" + _id + ", proxyType=" + _proxyType + ", instanceID=" + instanceID + ", viewName=" + viewName + ", providerName=" + providerName + ", isPublicView=" + isPublicView + ", params=" + _params + "}";
    }
}
