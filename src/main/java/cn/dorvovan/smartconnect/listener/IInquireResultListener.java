/*
 * Carries the result of a transaction inquiry from the payment service back to the client as a
 * Parcelable object. The service holds a Proxy for the client's listener binder, and
 * onInquireResult writes the entity into a Parcel. The client's Stub reads that Parcel back and
 * hands the entity to its own onInquireResult. The entity travels through the _Parcel helpers,
 * which put a presence marker in front of it so a null result survives the trip.
 */
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.model.InquireResultEntity;

/**
 * The interface for transaction inquiry callbacks.
 */
public interface IInquireResultListener extends IInterface {
    /**
     * Token checked on each incoming callback and looked up by asInterface.
     */
    String DESCRIPTOR = "cn.dorvovan.smartconnect.listener.IInquireResultListener";

    void onInquireResult(InquireResultEntity result) throws RemoteException;

    abstract class Stub extends Binder implements IInquireResultListener {
        static final int TRANSACTION_onInquireResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the local Stub when client and caller share a process, otherwise a Proxy; null
         * stays null.
         */
        public static IInquireResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof IInquireResultListener) {
                    return (IInquireResultListener) iin;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Application codes must carry the interface token before their data is read.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else {
                switch (code) {
                    case TRANSACTION_onInquireResult: {
                        // Reads the marker and then, if it is not 0, the entity fields through
                        // CREATOR; a 0 marker yields null, which onInquireResult must accept.
                        InquireResultEntity result = _Parcel.readTypedObject(data, InquireResultEntity.CREATOR);
                        onInquireResult(result);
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

        private static class Proxy implements IInquireResultListener {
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

            public void onInquireResult(InquireResultEntity result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    _Parcel.writeTypedObject(data, result, 0);
                    // Two-way call, so the service's thread waits until the client's
                    // onInquireResult returns.
                    mRemote.transact(TRANSACTION_onInquireResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * readTypedObject and writeTypedObject agree on one int before the object, 1 for present and 0
     * for null; if one changes without the other, every later value in the Parcel is read from the
     * wrong place.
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
     * Ignores every callback, and asBinder returns null.
     */
    class Default implements IInquireResultListener {
        public void onInquireResult(InquireResultEntity result) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
