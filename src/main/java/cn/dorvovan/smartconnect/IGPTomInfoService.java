/*
 * A Binder IPC contract for a service that returns a string and accepts callbacks to register and
 * unregister, built in the same Stub, Proxy and Default shape as the callback interface. A client
 * obtains the service through asInterface, reads the current string with getGPTomInfo, and passes
 * an IGPTomInfoChangedCallback to registerCallback or unregisterCallback. The callback travels as
 * a binder and is rebuilt on the receiving side into an object that can call onGPTomInfoChanged
 * back across processes. The order of writes in Proxy and reads in onTransact must match field for
 * field.
 */
package cn.dorvovan.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGPTomInfoService extends IInterface {
    String DESCRIPTOR = "cn.dorvovan.smartconnect.IGPTomInfoService";

    public String getGPTomInfo() throws RemoteException;

    public void registerCallback(IGPTomInfoChangedCallback ckb) throws RemoteException;

    public void unregisterCallback(IGPTomInfoChangedCallback ckb) throws RemoteException;

    public static abstract class Stub extends Binder implements IGPTomInfoService {
        /**
         * Codes 1 to 3 match the literal cases in onTransact and start at FIRST_CALL_TRANSACTION;
         * renumbering only one side breaks routing.
         */
        static final int TRANSACTION_getGPTomInfo = 1;
        static final int TRANSACTION_registerCallback = 2;
        static final int TRANSACTION_unregisterCallback = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IGPTomInfoService asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof IGPTomInfoService) ? (IGPTomInfoService) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // every call transaction carries the interface token
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case 1:
                    String result = this.getGPTomInfo();

                    // The exception marker goes before the result, matching the order Proxy reads
                    // them: readException first, then readString.
                    reply.writeNoException();

                    reply.writeString(result);

                    return true;
                case 2:
                    // The binder read from the parcel becomes the local callback object if it
                    // lives in this process, otherwise a Proxy; a null binder yields a null
                    // callback.
                    this.registerCallback(IGPTomInfoChangedCallback.Stub.asInterface(data.readStrongBinder()));

                    reply.writeNoException();
                    return true;
                case 3:
                    // For a remote binder, asInterface builds a fresh Proxy on every call, so the
                    // objects passed to register and unregister are distinct instances even for
                    // the same callback.
                    this.unregisterCallback(IGPTomInfoChangedCallback.Stub.asInterface(data.readStrongBinder()));

                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);

                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGPTomInfoService {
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

            public String getGPTomInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    this.mRemote.transact(Stub.TRANSACTION_getGPTomInfo, data, reply, 0);

                    reply.readException();

                    // This read comes after readException, so a remote failure throws before any
                    // result is read.
                    result = reply.readString();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            public void registerCallback(IGPTomInfoChangedCallback ckb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Writes the callback's binder, or null when ckb is null; the Stub side reads
                    // it back with readStrongBinder.
                    data.writeStrongInterface(ckb);

                    this.mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterCallback(IGPTomInfoChangedCallback ckb) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    data.writeStrongInterface(ckb);

                    this.mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);

                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public static class Default implements IGPTomInfoService {
        public String getGPTomInfo() throws RemoteException {
            // Default returns null for the info and ignores registration and unregistration.
            return null;
        }

        public void registerCallback(IGPTomInfoChangedCallback ckb) throws RemoteException {
        }

        public void unregisterCallback(IGPTomInfoChangedCallback ckb) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
