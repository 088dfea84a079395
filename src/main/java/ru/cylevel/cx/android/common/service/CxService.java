/*
 * Defines the calls the UI makes on the application service and carries them over Binder. Proxy
 * writes the interface token and each call's arguments into a Parcel, transacts, and unpacks the
 * reply. Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * service implementation and writes the result. A nullable Parcelable travels as a 1 or 0 flag
 * followed by the value, and arrays and byte arrays carry their own length. Callback objects cross
 * as binders, and the service uses connect's callback and attachUI's client to reach back into the
 * UI.
 */
package ru.cylevel.cx.android.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.RemoteException;

import ru.cylevel.cx.android.common.data.GetDataRequestParamsEx;
import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;

/**
 * Binder interface of the application service, called by the UI. CxServiceImpl implements it on
 * the service side. Every call waits for the service: results and exceptions come back in the
 * reply.
 */
public interface CxService extends IInterface {
    void connect(String address1_, String address2_, String login_, String password_, CxServiceLogonCallback callback_)
            throws RemoteException;

    void cancelConnecting() throws RemoteException;

    void disconnect() throws RemoteException;

    void attachUI(CxServiceClient callback_) throws RemoteException;

    void detachUI() throws RemoteException;

    CxServiceState getState() throws RemoteException;

    byte[] getData(String instanceID_) throws RemoteException;

    CxServiceTask[] load(GetDataRequestParamsEx[] params_) throws RemoteException;

    void closeData(String instanceID_) throws RemoteException;

    void startCall(ParcelUuid id_, String methodName_, ParameterValuesParcelable parameters_) throws RemoteException;

    ParameterValuesParcelable serviceCall(String methodName_, ParameterValuesParcelable parameters_) throws RemoteException;

    /**
     * Base for the service-side implementation: a subclass supplies the eleven methods, and
     * onTransact sends each incoming code to one of them.
     */
    static abstract class Stub extends Binder implements CxService {
        /**
         * Must match on both sides. It is written as the interface token and checked by
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "ru.cylevel.cx.android.common.service.CxService";

        /**
         * These codes are the wire protocol, and both processes must agree on them. They start at
         * 1, which is IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_connect = 1;
        static final int TRANSACTION_cancelConnecting = 2;
        static final int TRANSACTION_disconnect = 3;
        static final int TRANSACTION_attachUI = 4;
        static final int TRANSACTION_detachUI = 5;
        static final int TRANSACTION_getState = 6;
        static final int TRANSACTION_getData = 7;
        static final int TRANSACTION_load = 8;
        static final int TRANSACTION_closeData = 9;
        static final int TRANSACTION_startCall = 10;
        static final int TRANSACTION_serviceCall = 11;

        /**
         * Registers this object under DESCRIPTOR, so queryLocalInterface on this binder returns
         * it.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Always returns a Proxy, even when obj is the local Stub: the service is meant to run in
         * a process of its own, and the service keeps and changes the objects it is handed (load
         * sets the destination of each request). Going through Parcels in one process too (as
         * under Robolectric) gives the service its own copies, never the UI's objects.
         */
        public static CxService asInterface(final IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            return new CxService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the binder that is handed to clients.
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            switch (code) {
                // Answers descriptor queries from the Binder framework.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_connect: {
                    // Throws if the parcel's token is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must mirror Proxy's write order.
                    final String _arg0 = data.readString();
                    final String _arg1 = data.readString();
                    final String _arg2 = data.readString();
                    final String _arg3 = data.readString();
                    // A null binder gives a null callback, because asInterface returns null for
                    // it.
                    final CxServiceLogonCallback _arg4 = CxServiceLogonCallback.Stub.asInterface(data.readStrongBinder());
                    this.connect(_arg0, _arg1, _arg2, _arg3, _arg4);
                    // Must come before any result, because Proxy reads this exception header
                    // before it reads a value.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelConnecting: {
                    data.enforceInterface(DESCRIPTOR);
                    this.cancelConnecting();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_attachUI: {
                    data.enforceInterface(DESCRIPTOR);
                    // The client arrives as a CxServiceClient Proxy, so every report the service
                    // makes through it is one-way.
                    final CxServiceClient _arg0 = CxServiceClient.Stub.asInterface(data.readStrongBinder());
                    this.attachUI(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_detachUI: {
                    data.enforceInterface(DESCRIPTOR);
                    this.detachUI();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    final CxServiceState _result = this.getState();
                    reply.writeNoException();
                    // A Parcelable is preceded by 1, or sent as a lone 0 when null.
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is
                        // being written as a return value.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getData: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0 = data.readString();
                    final byte[] _result = this.getData(_arg0);
                    reply.writeNoException();
                    // writeByteArray marks null with the length -1, so a null result reaches the
                    // caller as null.
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_load: {
                    data.enforceInterface(DESCRIPTOR);
                    // Gives null when the Proxy wrote a null array. Each element is read after its
                    // own 1/0 flag with GetDataRequestParamsEx.CREATOR, so null elements stay
                    // null.
                    final GetDataRequestParamsEx[] _arg0 = data.createTypedArray(GetDataRequestParamsEx.CREATOR);
                    final CxServiceTask[] _result = this.load(_arg0);
                    reply.writeNoException();
                    // Uses the same length-and-flag layout, which Proxy.load reads back with
                    // CxServiceTask.CREATOR.
                    reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_closeData: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0 = data.readString();
                    this.closeData(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startCall: {
                    data.enforceInterface(DESCRIPTOR);
                    // Each nullable Parcelable is read after its 1/0 flag, matching
                    // writeParcelable in Proxy.startCall.
                    final ParcelUuid _arg0 = (data.readInt() != 0) ? ParcelUuid.CREATOR.createFromParcel(data) : null;
                    final String _arg1 = data.readString();
                    final ParameterValuesParcelable _arg2 = (data.readInt() != 0) ? ParameterValuesParcelable.CREATOR.createFromParcel(data) : null;
                    this.startCall(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_serviceCall: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0 = data.readString();
                    // A parameters argument of 0 gives null; the result is written back with the
                    // same flag layout.
                    final ParameterValuesParcelable _arg1 = (data.readInt() != 0) ? ParameterValuesParcelable.CREATOR.createFromParcel(data) : null;
                    final ParameterValuesParcelable _result = this.serviceCall(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Writes 1 and the value, or a lone 0 for null, as onTransact reads it. CxServiceClient's
         * Proxy writes its arguments with it too.
         */
        static void writeParcelable(final Parcel data_, final Parcelable value_) {
            if (value_ != null) {
                data_.writeInt(1);
                // Writes flag 0 here, because these are call arguments; the service's replies use
                // PARCELABLE_WRITE_RETURN_VALUE instead.
                value_.writeToParcel(data_, 0);
            } else {
                data_.writeInt(0);
            }
        }

        /**
         * The caller side of every call; each method obtains two Parcels, fills the request,
         * transacts and reads the reply.
         */
        private static class Proxy implements CxService {
            /**
             * The service's binder, through which every call goes. asBinder returns it so that the
             * same binder can be passed on.
             */
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends _data and waits for the reply. readException rethrows an exception that the
             * service wrote into the reply.
             */
            private void transact(final int code_, final Parcel data_, final Parcel reply_) throws RemoteException {
                // Flags 0 makes this a two-way call, which blocks until the service's onTransact
                // has filled reply_.
                mRemote.transact(code_, data_, reply_, 0);
                // After this, the reply is positioned at the result, if there is one.
                reply_.readException();
            }

            @Override
            public void connect(final String address1_, final String address2_, final String login_, final String password_,
                                final CxServiceLogonCallback callback_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first, because enforceInterface in onTransact reads it
                    // before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written in the order in which onTransact reads them: address1_, address2_,
                    // login_, password_, then the callback binder.
                    _data.writeString(address1_);
                    _data.writeString(address2_);
                    _data.writeString(login_);
                    _data.writeString(password_);
                    // The callback crosses as its binder, so the service calls back into this
                    // process.
                    _data.writeStrongBinder(callback_ != null ? callback_.asBinder() : null);
                    transact(TRANSACTION_connect, _data, _reply);
                } finally {
                    // Returned to the pool in finally, even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelConnecting() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    transact(TRANSACTION_cancelConnecting, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void disconnect() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    transact(TRANSACTION_disconnect, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void attachUI(final CxServiceClient callback_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null client writes a null binder, and the service then receives a null
                    // client.
                    _data.writeStrongBinder(callback_ != null ? callback_.asBinder() : null);
                    transact(TRANSACTION_attachUI, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void detachUI() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    transact(TRANSACTION_detachUI, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public CxServiceState getState() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    transact(TRANSACTION_getState, _data, _reply);
                    // Reads the 1/0 flag that onTransact wrote before the state; 0 gives null.
                    return (_reply.readInt() != 0) ? CxServiceState.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] getData(final String instanceID_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(instanceID_);
                    transact(TRANSACTION_getData, _data, _reply);
                    // Gives null when the service returned null, since the length -1 marks null.
                    return _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public CxServiceTask[] load(final GetDataRequestParamsEx[] params_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null params_ is sent as a null array, and each element is written with
                    // flag 0 because they are arguments.
                    _data.writeTypedArray(params_, 0);
                    transact(TRANSACTION_load, _data, _reply);
                    // Gives null when the service returned a null array.
                    return _reply.createTypedArray(CxServiceTask.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void closeData(final String instanceID_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(instanceID_);
                    transact(TRANSACTION_closeData, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startCall(final ParcelUuid id_, final String methodName_, final ParameterValuesParcelable parameters_)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Both nullable Parcelables go through writeParcelable, so onTransact finds
                    // the 1/0 flag before each of them.
                    writeParcelable(_data, id_);
                    _data.writeString(methodName_);
                    writeParcelable(_data, parameters_);
                    transact(TRANSACTION_startCall, _data, _reply);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public ParameterValuesParcelable serviceCall(final String methodName_, final ParameterValuesParcelable parameters_)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(methodName_);
                    writeParcelable(_data, parameters_);
                    transact(TRANSACTION_serviceCall, _data, _reply);
                    // Reads the flag that onTransact wrote; 0 means the service returned null.
                    return (_reply.readInt() != 0) ? ParameterValuesParcelable.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
