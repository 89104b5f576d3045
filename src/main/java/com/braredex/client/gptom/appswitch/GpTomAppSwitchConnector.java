/*
 * Wraps the bound service of an external payment app and turns its JSON strings and result
 * entities into this app's transaction record and status types. connect binds through an explicit
 * component, and the service-connection callbacks set and clear the service interface. Each of
 * registerTransaction, createTransaction, getTransactionState and getTransactionResult makes one
 * remote call and delivers the answer through a listener stub to the caller's callback. The
 * expected order is to bind, register to obtain a transaction id, create the sale with that id,
 * and then query state and result by id; close unbinds. Without a bound service,
 * registerTransaction reports an error, but the other three return without calling back.
 */
package com.braredex.client.gptom.appswitch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.fragment.app.FragmentActivity;

import cn.dorvovan.smartconnect.ISmartconnectService;
import cn.dorvovan.smartconnect.listener.IInquireResultListener;
import cn.dorvovan.smartconnect.listener.IStateResultListener;
import cn.dorvovan.smartconnect.listener.ITransactionRegisterListener;
import cn.dorvovan.smartconnect.listener.ITransactionResultListener;
import cn.dorvovan.smartconnect.model.ErrorResultEntity;
import cn.dorvovan.smartconnect.model.InquireResultEntity;
import cn.dorvovan.smartconnect.model.PaymentMethod;
import cn.dorvovan.smartconnect.model.RegisterEntity;
import cn.dorvovan.smartconnect.model.RegisterResultEntity;
import cn.dorvovan.smartconnect.model.RegisterResultV2Entity;
import cn.dorvovan.smartconnect.model.StateResultEntity;
import cn.dorvovan.smartconnect.model.TransactionRequestRedirectInfoEntity;
import cn.dorvovan.smartconnect.model.TransactionRequestV2Entity;
import cn.dorvovan.smartconnect.model.TransactionResultEntity;

import com.braredex.client.MainActivity;
import com.braredex.client.gptom.GpTomTransactionRecord;
import com.braredex.client.gptom.GpTomTransactionResult;
import com.braredex.client.gptom.GpTomTransactionStatus;
import com.google.gson.Gson;

import java.math.BigDecimal;

public class GpTomAppSwitchConnector {
    /**
     * Package of the payment app whose service is bound in connect.
     */
    private static final String PACKAGE = "com.globalpayments.atom";

    /**
     * Set and cleared only by the connection callbacks; it stays null until the binding completes
     * and again after the remote process disconnects.
     */
    private ISmartconnectService smartConnectService = null;
    /**
     * Records whether bindService succeeded, not whether the service is usable, and decides
     * whether close unbinds.
     */
    private boolean connected = false;

    private final ServiceConnection gpTomServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Converts the raw binder into the service interface that the request methods call.
            GpTomAppSwitchConnector.this.smartConnectService = ISmartconnectService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding itself stays registered, so onServiceConnected can set the interface
            // again if the payment app comes back.
            GpTomAppSwitchConnector.this.smartConnectService = null;
        }
    };

    /**
     * A failed bind leaves connected false, so a later connect tries again.
     */
    public void connect(FragmentActivity activity) {
        if (!connected) {
            Intent clientIntent = new Intent();
            // The explicit component names the service class inside the payment app's package.
            clientIntent.setComponent(new ComponentName(PACKAGE, "com.globalpayments.atom.data.external.api.DorvovanAPIService"));
            connected = activity.bindService(clientIntent, gpTomServiceConnection, Context.BIND_AUTO_CREATE | 0x200);
        }
    }

    public void close(FragmentActivity activity) {
        if (connected) {
            // Guarded by connected, so close never unbinds a connection that was never bound.
            activity.unbindService(gpTomServiceConnection);
            connected = false;
        }
    }

    /**
     * The error message is non-null on failure; the transaction id can be null then, and the
     * client checks the error first.
     */
    public interface RegisterTransactionResult {
        void onResult(String transactionId, String errorMessage);
    }
    /**
     * Uses the V2 register call, which answers asynchronously with a JSON string in
     * onRegisterV2Result; the V1 entity callback is left empty. Failures before the call is sent
     * are reported synchronously through the same callback, with a null id.
     */
    public void registerTransaction(RegisterTransactionResult result) {
        if (smartConnectService != null) {
            ITransactionRegisterListener.Stub registerListener = new ITransactionRegisterListener.Stub() {
                @Override
                public void onRegisterResult(RegisterResultEntity registerResultEntity) throws RemoteException {

                }

                @Override
                public void onRegisterV2Result(String s) throws RemoteException {
                    // The id is passed along even when the response also carries an error.
                    RegisterResultV2Entity registerResultV2Entity = new Gson().fromJson(s, RegisterResultV2Entity.class);
                    String tranaactionId = registerResultV2Entity.getTransactionId();
                    String errorMessage = null;
                    if (registerResultV2Entity.getError() != null) {
                        errorMessage = toErrorMessage(registerResultV2Entity.getError());
                    }
                    result.onResult(tranaactionId, errorMessage);
                }
            };
            RegisterEntity register = new RegisterEntity();
            // The register request only sets the payment method to card.
            register.setPaymentMethod(PaymentMethod.CARD);
            String registerJson = new Gson().toJson(register);
            try {
                smartConnectService.transactionRegisterV2(registerJson, registerListener);
            } catch (RemoteException e) {
                result.onResult(null, "Cannot call GPTom service: " + e.getMessage());
            }
        } else {
            result.onResult(null, "No GPTom service");
        }
    }

    /**
     * Appends only the fields present; for example, code "E1" and support id "S9" give
     * "GPTomError: ErrorCode: E1 Support ID: S9", and an error with no fields gives "GPTomError:".
     */
    private String toErrorMessage(ErrorResultEntity error) {
        StringBuilder sb = new StringBuilder();
        sb.append("GPTomError:");
        if (error.getErrorCode() != null) {
            sb.append(" ErrorCode: ").append(error.getErrorCode());
        }
        if (error.getException() != null) {
            sb.append(" Exception: ").append(error.getException());
        }
        if (error.getSupportID() != null) {
            sb.append(" Support ID: ").append(error.getSupportID());
        }
        return sb.toString();
    }

    public interface TransactionResult {
        void onResult(GpTomTransactionRecord record);
    }

    /**
     * Sends one sale request, and the answer arrives only through onTransactionResult; the V2
     * callback is left empty. Without a bound service this returns without calling back, and a
     * RemoteException is rethrown unchecked into the caller.
     */
    public void createTransaction(
            String transactionId,
            BigDecimal amount,
            boolean tipCollect,
            String originReferenceNum,
            TransactionResult transactionResult
    ) {
        ITransactionResultListener.Stub transactionResultListener = new ITransactionResultListener.Stub() {
            @Override
            public void onTransactionResult(TransactionResultEntity transactionResultEntity) {

                // A result code of 0 means ACCEPTED; any other value means DECLINED.
                GpTomTransactionResult result = transactionResultEntity.getResult() == 0
                        ? GpTomTransactionResult.ACCEPTED
                        : GpTomTransactionResult.DECLINED;

                // Amounts arrive as decimal strings and are scaled by 100; for example, "12.50"
                // becomes 1250.00. A null, empty or literal "null" string leaves the value null,
                // and a non-numeric string makes the BigDecimal constructor throw inside this
                // callback.
                BigDecimal HUNDRED = new BigDecimal("100");
                BigDecimal tipAmount = null;
                if (transactionResultEntity.getTipAmount() != null && !transactionResultEntity.getTipAmount().isEmpty() && !transactionResultEntity.getTipAmount().equals("null")) {
                    tipAmount = new BigDecimal(transactionResultEntity.getTipAmount()).multiply(HUNDRED);
                }
                BigDecimal amount = null;
                if (transactionResultEntity.getAmount() != null && !transactionResultEntity.getAmount().isEmpty() && !transactionResultEntity.getAmount().equals("null")) {
                    amount = new BigDecimal(transactionResultEntity.getAmount()).multiply(HUNDRED);
                }

                // Positional fields of the record; the two nulls are values this response does not
                // supply, and the card entry type is stored as its string form.
                GpTomTransactionRecord record = new GpTomTransactionRecord(
                        result,
                        transactionResultEntity.getBatchNumber(),
                        transactionResultEntity.getReceiptNumber(),
                        transactionResultEntity.getTerminalID(),
                        transactionResultEntity.getEmvAid(),
                        transactionResultEntity.getCardEntryType() != null ? transactionResultEntity.getCardEntryType().toString() : null,
                        transactionResultEntity.getCardDataEntry(),
                        transactionResultEntity.getCardNumber(),
                        transactionResultEntity.isPinOk(),
                        transactionResultEntity.getApprovedCode(),
                        transactionResultEntity.getSequenceNumber(),
                        null,
                        null,
                        tipAmount,
                        amount,
                        transactionResultEntity.getCurrencyCode()
                );
                transactionResult.onResult(record);
            }

            @Override
            public void onTransactionV2Result(String s)  {
            }
        };

        TransactionRequestV2Entity request = new TransactionRequestV2Entity();
        // Converts the amount to minor units by multiplying by 100 and truncating with longValue;
        // for example, 12.34 gives 1234, and 12.345 gives 1234.5, then 1234.
        request.setAmount(amount.multiply(new BigDecimal("100")).longValue());
        request.setTransactionID(transactionId);
        request.setPrintByPaymentApp(true);
        request.setTipCollect(tipCollect);
        final String redirectPackageName = "com.braredex.client";
        // The redirect fields name this app's package and MainActivity as the target the request
        // carries for returning from the payment app.
        request.setRedirectPackageName(redirectPackageName);
        TransactionRequestRedirectInfoEntity redirectInfo = new TransactionRequestRedirectInfoEntity();
        redirectInfo.setPackageName(redirectPackageName);
        redirectInfo.setClazz(MainActivity.class.getName());
        request.setRedirectInfo(redirectInfo);
        request.setOriginReferenceNum(originReferenceNum);
        request.setTransactionType(1); // SALE

        // This later call wins, so the request is serialized with printByPaymentApp false.
        request.setPrintByPaymentApp(false);

        String requestJson = new Gson().toJson(request);
        // The field is copied to a local, so the null check and the remote call use the same
        // reference even if a disconnect clears the field in between.
        ISmartconnectService service = smartConnectService;
        if (service == null) {
            return;
        }
        try {
            service.transactionRequestV2(requestJson, transactionResultListener);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public interface OnStatus {
        void onStatus(GpTomTransactionStatus status);
    }

    /**
     * Sends the transaction id and maps the integer state in the JSON answer through fromInteger.
     * Without a bound service no callback runs, so a caller counting outstanding polls is not told
     * the poll ended.
     */
    public void getTransactionState(String transactionId, OnStatus onStatus) {
        IStateResultListener.Stub stateResultListener = new IStateResultListener.Stub() {
            @Override
            public void onStateResult(String s) throws RemoteException {
                StateResultEntity resultEntity = new Gson().fromJson(s, StateResultEntity.class);
                GpTomTransactionStatus status = GpTomTransactionStatus.fromInteger(resultEntity.getState());
                onStatus.onStatus(status);
            }
        };
        ISmartconnectService service = smartConnectService;
        if (service == null) {
            return;
        }
        try {
            service.stateRequest(transactionId, stateResultListener);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    public interface OnResult {
        void onResult(GpTomTransactionRecord result);
    }

    /**
     * Queries the result of an earlier sale by id and builds the same record shape as
     * createTransaction, with the same accept rule and the same scaling of amounts by 100.
     */
    public void getTransactionResult(String transactionId, OnResult onResult) {
        IInquireResultListener.Stub inquireResultListener = new IInquireResultListener.Stub() {
            @Override
            public void onInquireResult(InquireResultEntity inquireResultEntity) throws RemoteException {

                GpTomTransactionResult result = inquireResultEntity.getResult() == 0
                        ? GpTomTransactionResult.ACCEPTED
                        : GpTomTransactionResult.DECLINED;

                BigDecimal HUNDRED = new BigDecimal("100");
                BigDecimal tipAmount = null;
                if (inquireResultEntity.getTipAmount() != null && !inquireResultEntity.getTipAmount().isEmpty() && !inquireResultEntity.getTipAmount().equals("null")) {
                    tipAmount = new BigDecimal(inquireResultEntity.getTipAmount()).multiply(HUNDRED);
                }
                BigDecimal amount = null;
                if (inquireResultEntity.getAmount() != null && !inquireResultEntity.getAmount().isEmpty() && !inquireResultEntity.getAmount().equals("null")) {
                    amount = new BigDecimal(inquireResultEntity.getAmount()).multiply(HUNDRED);
                }

                // Unlike the sale callback, this stores the card product string where the sale
                // callback stores the card entry type, and it treats a null PIN flag as false to
                // avoid unboxing a null Boolean.
                GpTomTransactionRecord record = new GpTomTransactionRecord(
                        result,
                        inquireResultEntity.getBatchNumber(),
                        inquireResultEntity.getReceiptNumber(),
                        inquireResultEntity.getTerminalID(),
                        inquireResultEntity.getEmvAid(),
                        inquireResultEntity.getCardProduct() != null ? inquireResultEntity.getCardProduct().toString() : null,
                        inquireResultEntity.getCardDataEntry(),
                        inquireResultEntity.getCardNumber(),
                        inquireResultEntity.isPinOk() != null  && inquireResultEntity.isPinOk(),
                        inquireResultEntity.getApprovedCode(),
                        inquireResultEntity.getSequenceNumber(),
                        null,
                        null,
                        tipAmount,
                        amount,
                        inquireResultEntity.getCurrencyCode()
                );
                onResult.onResult(record);
            }
        };
        ISmartconnectService service = smartConnectService;
        if (service == null) {
            return;
        }
        try {
            service.TransactionInquire(transactionId, inquireResultListener);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

}
