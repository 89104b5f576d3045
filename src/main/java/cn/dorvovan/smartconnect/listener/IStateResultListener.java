/*
 * Delivers the state of a transaction from the payment service to the client as a single string.
 * The service calls onStateResult on a Proxy built from the listener binder the client sent with
 * stateRequest. The client's Stub then reads the string back and passes it to the client's
 * implementation.
 */
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface for transaction state callbacks. The state arrives as JSON.
 */
public interface IStateResultListener extends IInterface {
    String DESCRIPTOR = "cn.dorvovan.smartconnect.listener.IStateResultListener";

    void onStateResult(String result) throws RemoteException;

    abstract class Stub extends Binder implements IStateResultListener {
        /**
         * Only one code, 1, so any other application code that reaches onTransact is passed on to
         * Binder.
         */
        static final int TRANSACTION_onStateResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object in the same process, a Proxy otherwise, and null for null.
         */
        public static IStateResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof IStateResultListener) {
                    return (IStateResultListener) iin;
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
                    case TRANSACTION_onStateResult: {
                        // The string may be null, since writeString accepts null and readString
                        // returns it.
                        String str = data.readString();
                        onStateResult(str);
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

        private static class Proxy implements IStateResultListener {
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

            public void onStateResult(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    // Blocks the service's thread until the client's callback has finished.
                    mRemote.transact(TRANSACTION_onStateResult, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally, so a thrown RemoteException still returns both Parcels
                    // to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Callback that does nothing and has no binder.
     */
    class Default implements IStateResultListener {
        public void onStateResult(String str) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
