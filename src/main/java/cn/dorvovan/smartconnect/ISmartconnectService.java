/*
 * Defines the Binder contract between a client and the payment service. A client wraps the
 * service's IBinder with Stub.asInterface, and Proxy packs each call into a Parcel and sends it
 * with transact. On the service side, Stub.onTransact unpacks it and passes it to the abstract
 * method the service implements. Each request carries one string plus a listener whose binder
 * travels along, so the service can reach the client through that listener's own Stub and Proxy
 * pair. Transaction codes and argument order must match on both sides, since onTransact reads the
 * Parcel in exactly the order call writes it.
 */
package cn.dorvovan.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.listener.IInquireResultListener;
import cn.dorvovan.smartconnect.listener.IStateResultListener;
import cn.dorvovan.smartconnect.listener.ITransactionRegisterListener;
import cn.dorvovan.smartconnect.listener.ITransactionResultListener;

/**
 * Binder service of the payment app. Requests go in as JSON strings or transaction ids, and every
 * answer comes back later through the listener passed with the call.
 */
public interface ISmartconnectService extends IInterface {
    /**
     * Interface token written at the start of each request Parcel and checked by enforceInterface
     * on receipt; it is also the key queryLocalInterface looks up, so both sides must change it
     * together.
     */
    String DESCRIPTOR = "cn.dorvovan.smartconnect.ISmartconnectService";

    void transactionRegisterV2(String registerJson, ITransactionRegisterListener listener) throws RemoteException;

    void transactionRequestV2(String requestJson, ITransactionResultListener listener) throws RemoteException;

    void stateRequest(String transactionId, IStateResultListener listener) throws RemoteException;

    void TransactionInquire(String transactionId, IInquireResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ISmartconnectService {
        /**
         * Codes start at FIRST_CALL_TRANSACTION, which is 1, so the four methods go out as 1, 2, 3
         * and 4; a peer numbering them differently would run the wrong method on the same Parcel.
         */
        static final int TRANSACTION_transactionRegisterV2 = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_transactionRequestV2 = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stateRequest = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_TransactionInquire = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Registering this object under DESCRIPTOR lets asInterface in the same process find it
         * and skip marshalling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object itself when the service lives in this
         * process, and otherwise a Proxy that forwards each call across processes.
         */
        public static ISmartconnectService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof ISmartconnectService) {
                    return (ISmartconnectService) iin;
                } else {
                    return new Proxy(obj);
                }
            }
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only application codes carry the interface token; INTERFACE_TRANSACTION and other
            // system codes lie outside this range and are not checked.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else {
                switch (code) {
                    case TRANSACTION_transactionRegisterV2: {
                        // Read order mirrors call(): the string first, then the listener binder; a
                        // null binder gives a null listener.
                        String str = data.readString();
                        ITransactionRegisterListener listener = ITransactionRegisterListener.Stub.asInterface(data.readStrongBinder());
                        transactionRegisterV2(str, listener);
                        // Marks the reply as successful, so readException on the caller's side
                        // returns normally.
                        reply.writeNoException();
                        return true;
                    }

                    case TRANSACTION_transactionRequestV2: {
                        String str = data.readString();
                        ITransactionResultListener listener = ITransactionResultListener.Stub.asInterface(data.readStrongBinder());
                        transactionRequestV2(str, listener);
                        reply.writeNoException();
                        return true;
                    }

                    case TRANSACTION_stateRequest: {
                        String str = data.readString();
                        IStateResultListener listener = IStateResultListener.Stub.asInterface(data.readStrongBinder());
                        stateRequest(str, listener);
                        reply.writeNoException();
                        return true;
                    }

                    case TRANSACTION_TransactionInquire: {
                        String str = data.readString();
                        IInquireResultListener listener = IInquireResultListener.Stub.asInterface(data.readStrongBinder());
                        TransactionInquire(str, listener);
                        reply.writeNoException();
                        return true;
                    }
                }

                // Unknown codes fall through to Binder, which handles the system codes and reports
                // the rest as not handled.
                return super.onTransact(code, data, reply, flags);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISmartconnectService {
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

            public void transactionRegisterV2(String registerJson, ITransactionRegisterListener listener) throws RemoteException {
                call(TRANSACTION_transactionRegisterV2, registerJson, listener);
            }

            public void transactionRequestV2(String requestJson, ITransactionResultListener listener) throws RemoteException {
                call(TRANSACTION_transactionRequestV2, requestJson, listener);
            }

            public void stateRequest(String transactionId, IStateResultListener listener) throws RemoteException {
                call(TRANSACTION_stateRequest, transactionId, listener);
            }

            public void TransactionInquire(String transactionId, IInquireResultListener listener) throws RemoteException {
                call(TRANSACTION_TransactionInquire, transactionId, listener);
            }

            /**
             * Every call carries one string and the listener's binder, so the service gets a
             * reference it can call back into.
             */
            private void call(int code, String str, IInterface listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(str);
                    data.writeStrongInterface(listener);
                    // Flags 0 makes this a two-way call, so the caller's thread blocks until the
                    // service's onTransact has returned.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service recorded in the reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    // Both Parcels come from a shared pool and are recycled even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: its methods ignore their arguments and asBinder returns null, so it
     * has no binder to send or call back through.
     */
    class Default implements ISmartconnectService {
        public void transactionRegisterV2(String registerJson, ITransactionRegisterListener listener) throws RemoteException {
        }

        public void transactionRequestV2(String requestJson, ITransactionResultListener listener) throws RemoteException {
        }

        public void stateRequest(String transactionId, IStateResultListener listener) throws RemoteException {
        }

        public void TransactionInquire(String transactionId, IInquireResultListener listener) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
