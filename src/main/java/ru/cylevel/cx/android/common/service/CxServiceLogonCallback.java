/*
 * Binder interface through which the service tells a client how a login ended, with five outcome
 * methods and a stub written in the usual AIDL pattern. Stub is the receiving side: it registers
 * itself under DESCRIPTOR, and onTransact checks the interface token and maps each transaction
 * code to one method. Proxy is the sending side: each method writes the token and any string
 * argument into a Parcel and transacts with FLAG_ONEWAY, so the caller neither waits nor gets a
 * reply. asInterface returns a local Stub directly and wraps any other binder in a Proxy.
 */
package ru.cylevel.cx.android.common.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CxServiceLogonCallback extends IInterface {
    void processOK() throws RemoteException;

    void processUpdateRequired() throws RemoteException;

    void processInvalidPassword() throws RemoteException;

    void processError(String message_) throws RemoteException;

    void processSecondLogon(String message_) throws RemoteException;

    static abstract class Stub extends Binder implements CxServiceLogonCallback {
        /**
         * Token that Proxy writes and onTransact checks with enforceInterface; both sides must use
         * the same string, or enforceInterface throws.
         */
        private static final String DESCRIPTOR = "ru.cylevel.cx.android.common.service.CxServiceLogonCallback";

        /**
         * Codes start at 1, the value of IBinder.FIRST_CALL_TRANSACTION, and the proxy and
         * onTransact must map each method to the same number.
         */
        static final int TRANSACTION_processOK = 1;
        static final int TRANSACTION_processUpdateRequired = 2;
        static final int TRANSACTION_processInvalidPassword = 3;
        static final int TRANSACTION_processError = 4;
        static final int TRANSACTION_processSecondLogon = 5;

        /**
         * Attaching under DESCRIPTOR lets queryLocalInterface in asInterface find this object when
         * caller and callee share a process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null yields null; an in-process Stub is returned as is, so calls skip parcelling; any
         * other binder is wrapped in a Proxy.
         */
        public static CxServiceLogonCallback asInterface(final IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof CxServiceLogonCallback))) {
                return ((CxServiceLogonCallback) iin);
            }
            return new CxServiceLogonCallback.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every handled code returns true without writing a result, since callers send one-way;
         * INTERFACE_TRANSACTION replies with the descriptor, and unknown codes go to Binder.
         */
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_processOK: {
                    data.enforceInterface(DESCRIPTOR);
                    this.processOK();
                    return true;
                }
                case TRANSACTION_processUpdateRequired: {
                    data.enforceInterface(DESCRIPTOR);
                    this.processUpdateRequired();
                    return true;
                }
                case TRANSACTION_processInvalidPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    this.processInvalidPassword();
                    return true;
                }
                case TRANSACTION_processError: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read right after the token, in the order Proxy wrote them.
                    final String _arg0 = data.readString();
                    this.processError(_arg0);
                    return true;
                }
                case TRANSACTION_processSecondLogon: {
                    data.enforceInterface(DESCRIPTOR);
                    final String _arg0 = data.readString();
                    this.processSecondLogon(_arg0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements CxServiceLogonCallback {
            private IBinder mRemote;

            Proxy(final IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void processOK() throws RemoteException {
                // The pooled Parcel is recycled in finally even when transact throws.
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No reply parcel is passed because FLAG_ONEWAY returns without waiting for
                    // the receiver.
                    mRemote.transact(TRANSACTION_processOK, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void processUpdateRequired() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_processUpdateRequired, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void processInvalidPassword() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_processInvalidPassword, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void processError(final String message_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message_);
                    mRemote.transact(TRANSACTION_processError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void processSecondLogon(final String message_) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message_);
                    mRemote.transact(TRANSACTION_processSecondLogon, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
