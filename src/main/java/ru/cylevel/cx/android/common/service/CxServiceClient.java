/*
 * Defines the reports the service sends to the attached UI and carries them over Binder. Proxy
 * writes the token and the arguments and transacts with FLAG_ONEWAY and no reply Parcel.
 * Stub.onTransact checks the token, reads the arguments in the same order and calls the UI-side
 * implementation. Because no reply is written, nothing comes back to the service, including any
 * exception thrown by the implementation. Nullable Parcelables use CxService.Stub.writeParcelable,
 * which is visible only inside this package, and its 1/0 flag layout.
 */
package ru.cylevel.cx.android.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ru.cylevel.cx.android.common.data.ParameterValuesParcelable;

/**
 * Binder interface through which the service reports to the attached UI (ServiceHelper's
 * CxServiceClientImpl). The Proxy sends every method one-way, so the service never waits for the
 * UI to handle it.
 */
public interface CxServiceClient extends IInterface {
    void processLoadDataResponse(CxServiceTask task_) throws RemoteException;

    void dataChanged(String instanceID_) throws RemoteException;

    void processCallResult(CxServiceTask task_, ParameterValuesParcelable results_, byte[] resultData_) throws RemoteException;

    void refreshUI(boolean isOnline_, boolean modulesReady_) throws RemoteException;

    void notify(String id_, String message_) throws RemoteException;

    /**
     * Base for the UI-side receiver: a subclass supplies the five report methods, and onTransact
     * sends each incoming code to one of them.
     */
    static abstract class Stub extends Binder implements CxServiceClient {
        /**
         * Must match on both sides. It is written as the interface token and checked by
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "ru.cylevel.cx.android.common.service.CxServiceClient";

        /**
         * These codes are the wire protocol, and both processes must agree on them. They start at
         * 1, which is IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_processLoadDataResponse = 1;
        static final int TRANSACTION_dataChanged = 2;
        static final int TRANSACTION_processCallResult = 3;
        static final int TRANSACTION_refreshUI = 4;
        static final int TRANSACTION_notify = 5;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder
            // returns it.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Always returns a Proxy, even when obj is the local Stub: as with CxService, the UI gets
         * copies through Parcels also when both sides share one process, never the service's own
         * objects.
         */
        public static CxServiceClient asInterface(final IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            return new CxServiceClient.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the binder that the UI passes to attachUI.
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
                case TRANSACTION_processLoadDataResponse: {
                    // Throws if the parcel's token is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    final CxServiceTask _arg0 = (data.readInt() != 0) ? CxServiceTask.CREATOR.createFromParcel(data) : null;
                    this.processLoadDataResponse(_arg0);
                    // No reply is written, since the Proxy sends every report with a null reply
                    // Parcel.
                    return true;
                }
                case TRANSACTION_dataChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0 = data.readString();
                    this.dataChanged(_arg0);
                    return true;
                }
                case TRANSACTION_processCallResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order must mirror Proxy's write order.
                    final CxServiceTask _arg0 = (data.readInt() != 0) ? CxServiceTask.CREATOR.createFromParcel(data) : null;
                    final ParameterValuesParcelable _arg1 = (data.readInt() != 0) ? ParameterValuesParcelable.CREATOR.createFromParcel(data) : null;
                    // Gives null when the Proxy wrote a null resultData_.
                    final byte[] _arg2 = data.createByteArray();
                    this.processCallResult(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_refreshUI: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints written as 1 or 0, and any non-zero value is read as
                    // true.
                    final boolean _arg0 = (data.readInt() != 0);
                    final boolean _arg1 = (data.readInt() != 0);
                    this.refreshUI(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_notify: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0 = data.readString();
                    final String _arg1 = data.readString();
                    this.notify(_arg0, _arg1);
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements CxServiceClient {
            /**
             * The UI's binder. When both sides share one process it is the local Stub, and
             * Binder.transact then runs onTransact on the calling thread before returning,
             * whatever the flag.
             */
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void processLoadDataResponse(final CxServiceTask task_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes flag 0 through writeParcelable; onTransact checks this flag before
                    // building the task.
                    CxService.Stub.writeParcelable(_data, task_);
                    // One-way with a null reply: transact returns without waiting, and no result
                    // comes back.
                    mRemote.transact(TRANSACTION_processLoadDataResponse, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Returned to the pool in finally, even when transact throws.
                    _data.recycle();
                }
            }

            @Override
            public void dataChanged(final String instanceID_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(instanceID_);
                    mRemote.transact(TRANSACTION_dataChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void processCallResult(final CxServiceTask task_, final ParameterValuesParcelable results_, final byte[] resultData_)
                    throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    CxService.Stub.writeParcelable(_data, task_);
                    CxService.Stub.writeParcelable(_data, results_);
                    // A null array is written with the length -1, and createByteArray reads it
                    // back as null.
                    _data.writeByteArray(resultData_);
                    mRemote.transact(TRANSACTION_processCallResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void refreshUI(final boolean isOnline_, final boolean modulesReady_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as 1 or 0, because onTransact reads each boolean as an int.
                    _data.writeInt(isOnline_ ? 1 : 0);
                    _data.writeInt(modulesReady_ ? 1 : 0);
                    mRemote.transact(TRANSACTION_refreshUI, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void notify(final String id_, final String message_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The two strings are read back in this same order, first id_ and then
                    // message_.
                    _data.writeString(id_);
                    _data.writeString(message_);
                    mRemote.transact(TRANSACTION_notify, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
