/*
 * Carries registration replies from the payment service to the client over Binder, with two
 * callbacks on one listener. onRegisterResult sends a Parcelable entity behind a presence marker,
 * and onRegisterV2Result sends a plain string. Both go from the service's Proxy through transact
 * to the client's Stub, which picks the method by transaction code. The two codes and the read
 * order inside each case must match what the Proxy writes, or the client would decode the wrong
 * callback.
 */
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.model.RegisterResultEntity;

/**
 * The interface for transaction registration callbacks. The V2 result arrives as JSON.
 */
public interface ITransactionRegisterListener extends IInterface {
    String DESCRIPTOR = "cn.dorvovan.smartconnect.listener.ITransactionRegisterListener";

    void onRegisterResult(RegisterResultEntity result) throws RemoteException;

    void onRegisterV2Result(String result) throws RemoteException;

    abstract class Stub extends Binder implements ITransactionRegisterListener {
        /**
         * Codes 1 and 2; a peer numbering them the other way round would deliver the entity result
         * to the string callback and the reverse.
         */
        static final int TRANSACTION_onRegisterResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onRegisterV2Result = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a same-process Stub is used directly, and anything else is
         * wrapped in a Proxy.
         */
        public static ITransactionRegisterListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof ITransactionRegisterListener) {
                    return (ITransactionRegisterListener) iin;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else {
                switch (code) {
                    case TRANSACTION_onRegisterResult: {
                        // RegisterResultEntity writes no fields, so after a marker of 1 nothing
                        // more is read; a marker of 0 gives null.
                        RegisterResultEntity result = _Parcel.readTypedObject(data, RegisterResultEntity.CREATOR);
                        onRegisterResult(result);
                        reply.writeNoException();
                        return true;
                    }

                    case TRANSACTION_onRegisterV2Result: {
                        // Plain string read with no marker; a null string arrives as null.
                        String str = data.readString();
                        onRegisterV2Result(str);
                        reply.writeNoException();
                        return true;
                    }
                }

                return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ITransactionRegisterListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onRegisterResult(RegisterResultEntity result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // For a non-null entity only the marker is written, since its writeToParcel
                    // adds nothing.
                    _Parcel.writeTypedObject(data, result, 0);
                    mRemote.transact(TRANSACTION_onRegisterResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onRegisterV2Result(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    // Two-way call, so the service waits until the client's callback returns.
                    mRemote.transact(TRANSACTION_onRegisterV2Result, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Same marker scheme as in the inquiry listener; each interface keeps its own copy, so each
     * copy must stay in step with the Stub and Proxy that use it.
     */
    class _Parcel {
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            return parcel.readInt() != 0 ? c.createFromParcel(parcel) : null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }

        }
    }

    /**
     * Does nothing for either callback and returns no binder.
     */
    class Default implements ITransactionRegisterListener {
        public void onRegisterResult(RegisterResultEntity result) throws RemoteException {
        }

        public void onRegisterV2Result(String str) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
