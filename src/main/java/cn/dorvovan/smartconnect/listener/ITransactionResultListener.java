/*
 * Defines a Binder IPC callback contract that delivers a transaction result either as a parcelable
 * entity or as a plain string. On the receiving side, Stub.onTransact checks the interface token,
 * unmarshals the argument, calls the abstract method and writes a reply. On the sending side,
 * Proxy marshals the arguments into a Parcel and calls transact on the remote binder. Both sides
 * encode a nullable entity through _Parcel as an int presence flag followed by its fields. The
 * Stub writes the entity back in the reply, and the Proxy refreshes the caller's object from it.
 */
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.model.TransactionResultEntity;

/**
 * The interface for transaction result callbacks.
 */
public interface ITransactionResultListener extends IInterface {
    /**
     * Each Proxy call writes this token and Stub checks it for every user transaction code, so
     * both ends must use the identical string or enforceInterface rejects the call.
     */
    String DESCRIPTOR = "cn.dorvovan.smartconnect.listener.ITransactionResultListener";

    void onTransactionResult(TransactionResultEntity result) throws RemoteException;

    void onTransactionV2Result(String result) throws RemoteException;

    abstract class Stub extends Binder implements ITransactionResultListener {
        /**
         * Proxy and Stub share these constants, so both sides must agree on the numbering; the
         * second method is the first code plus one.
         */
        static final int TRANSACTION_onTransactionResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onTransactionV2Result = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder lives in this process, the local object is returned directly and no
         * marshalling happens; otherwise it is wrapped in a Proxy. A null binder yields null.
         */
        public static ITransactionResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof ITransactionResultListener) {
                    return (ITransactionResultListener) iin;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-defined codes carry the token; system codes such as INTERFACE_TRANSACTION
            // are handled without this check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else {
                switch (code) {
                    case TRANSACTION_onTransactionResult: {
                        // Reads the presence flag, then either the entity or null, mirroring
                        // Proxy's writeTypedObject call.
                        TransactionResultEntity result = _Parcel.readTypedObject(data, TransactionResultEntity.CREATOR);
                        onTransactionResult(result);
                        reply.writeNoException();
                        // Writes the possibly modified entity after the no-exception marker; Proxy
                        // reads this back into its caller's object.
                        _Parcel.writeTypedObject(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        return true;
                    }

                    case TRANSACTION_onTransactionV2Result: {
                        String str = data.readString();
                        onTransactionV2Result(str);
                        reply.writeNoException();
                        return true;
                    }
                }

                // Codes not matched above fall through to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ITransactionResultListener {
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

            public void onTransactionResult(TransactionResultEntity result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, result, 0);
                    // Flags 0 make this a blocking two-way call, so the reply is filled once
                    // transact returns.
                    mRemote.transact(TRANSACTION_onTransactionResult, data, reply, 0);
                    // Rethrows any exception the remote side reported before the reply payload is
                    // read.
                    reply.readException();
                    // A non-zero flag means the Stub wrote the entity back, and its fields
                    // overwrite the caller's object in place.
                    if (reply.readInt() != 0) {
                        result.readFromParcel(reply);
                    }
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            public void onTransactionV2Result(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    mRemote.transact(TRANSACTION_onTransactionV2Result, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    class _Parcel {
        /**
         * Returns null when the flag int is 0; otherwise the creator consumes the fields that
         * follow.
         */
        private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> c) {
            return parcel.readInt() != 0 ? c.createFromParcel(parcel) : null;
        }

        /**
         * Example: a null value writes only 0, while a non-null one writes 1 followed by its own
         * fields, matching readTypedObject.
         */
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
     * A no-op implementation whose asBinder returns null, usable where a listener is required but
     * no callback should act.
     */
    class Default implements ITransactionResultListener {
        public void onTransactionResult(TransactionResultEntity result) throws RemoteException {
        }

        public void onTransactionV2Result(String str) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
