/*
 * A Binder IPC contract for a one-method callback that carries a string. Stub unpacks incoming
 * transactions and calls the local implementation, Proxy packs calls into parcels for a remote
 * binder, and Default does nothing. asInterface chooses which side a caller gets: the object
 * itself when the binder lives in the same process, otherwise a Proxy. Both sides must agree on
 * DESCRIPTOR and on transaction code 1.
 */
package cn.dorvovan.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGPTomInfoChangedCallback extends IInterface {
    String DESCRIPTOR = "cn.dorvovan.smartconnect.IGPTomInfoChangedCallback";

    public void onGPTomInfoChanged(String info) throws RemoteException;

    public static abstract class Stub extends Binder implements IGPTomInfoChangedCallback {
        /**
         * Equals FIRST_CALL_TRANSACTION, but onTransact switches on the literal 1, so the two must
         * change together.
         */
        static final int TRANSACTION_onGPTomInfoChanged = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IGPTomInfoChangedCallback asInterface(IBinder obj) {
            if (null == obj) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // queryLocalInterface returns non-null only for a binder in this process that
                // attached the same descriptor, as the Stub constructor does; in that case calls
                // skip parceling entirely.
                return (iin != null && iin instanceof IGPTomInfoChangedCallback) ? (IGPTomInfoChangedCallback) iin : new Proxy(obj);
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
                    this.onGPTomInfoChanged(data.readString());

                    // The reply starts with a no-exception marker, which Proxy consumes through
                    // readException.
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);

                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGPTomInfoChangedCallback {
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

            public void onGPTomInfoChanged(String info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    _data.writeString(info);

                    this.mRemote.transact(Stub.TRANSACTION_onGPTomInfoChanged, _data, _reply, 0);

                    // Rethrows any exception the remote side wrote into the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public static class Default implements IGPTomInfoChangedCallback {
        public void onGPTomInfoChanged(String info) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
