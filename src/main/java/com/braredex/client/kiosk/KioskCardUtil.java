/*
 * Starts a card payment for a kiosk receipt through whichever payment integration is active, and
 * checks beforehand whether kiosk mode can run at all. startTransaction and testStarKiosk test the
 * same integrations in the same order, so the integration that lets testStarKiosk pass is the one
 * startTransaction uses. initCard starts the login for the SUMUPSDK edition, and that edition's
 * startTransaction branch throws unless a login exists.
 */
package com.braredex.client.kiosk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.comgate.ComgateClient;
import com.braredex.client.comgate.cloud.ComgateCloudClient;
import com.braredex.client.gptom.GpTomClient;
import com.braredex.client.gptom.appswitch.GpTomAppSwitchClient;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.softpay.SoftPayClient;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;
import com.braredex.client.sumupsdk.SumUpSdkFactory;
import com.braredex.client.sumupsdk.SumUpSdkInterface;
import com.braredex.client.sumupsdk.SumUpSdkUtil;
import com.braredex.client.sunmi.nexo.NexoCard;
import com.braredex.client.teya.TeyaClient;
import com.braredex.client.teyasdk.TeyaSdkClient;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class KioskCardUtil {

    /**
     * Branch order sets the priority. The build edition wins first, then the first enabled client
     * in a fixed order, and the SUNMI edition is reached only when no client is enabled. With
     * nothing available the kiosk user sees a toast and no payment starts. Only the two client
     * branches after TEYA receive remoteOrderPaymentId.
     */
    public static void startTransaction(Activity context, Receipt receipt, RemoteOrderPaymentId remoteOrderPaymentId) {
        if (Edition.getEdition() == Edition.SUMUPSDK) {
            SumUpSdkInterface sumUp = SumUpSdkFactory.getInstance();
            if (sumUp.isLoggedIn()) {
                boolean tip = SumUpSdkUtil.isTip(context);
                // A fresh internal id is stored together with the receipt id before the payment
                // call, so a record links this id to the receipt before the payment starts. A
                // failed insert aborts the payment instead of charging without a record.
                TransactionId internalTransactionId = TransactionId.fromUUID(UUID.randomUUID());
                try {
                    PosApplication.get().getDbStorage().getCardTransactionStorage()
                            .createTransaction(internalTransactionId, receipt.getReceiptId(), TransactionSource.sumUpSdk);

                    String summary = receipt.getReceiptIdForCardPayment();
                    // The amount is the receipt total recomputed for the CARD payment type from
                    // the items, and the card-payment receipt id serves as the payment summary.
                    sumUp.makePayment(context, ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems()), receipt.getCurrency(), tip, summary, internalTransactionId);
                } catch (DbInsertException exception) {
                    throw new RuntimeException(exception);
                }
            } else {
                throw new RuntimeException("Sumup is not logged in");
            }
        } else if (Edition.getEdition() == Edition.COMGATE) {
            BigDecimal amountDecimal = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
            try {
                ComgateClient.makePayment(context, receipt.getReceiptId(), amountDecimal, receipt.getCurrency(), receipt.getReceiptIdForCardPayment());
            } catch (DbInsertException exception) {
                throw new RuntimeException(exception);
            }
        } else if (Edition.getEdition() == Edition.TEYA) {
            TeyaSdkClient.getInstance().goTeya(context, receipt);
        } else if (SoftPayClient.isEnabled()) {
            SoftPayClient.getInstance().goSoftPay(context, receipt.getReceiptId(), remoteOrderPaymentId);
        } else if (TeyaClient.isEnabled()) {
            TeyaClient.getInstance().goTeya(context, receipt.getReceiptId(), remoteOrderPaymentId);
        } else if (GpTomAppSwitchClient.getInstance().isEnabled()) {
            BigDecimal amountDecimal = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
            GpTomAppSwitchClient.getInstance().doPayment(context, amountDecimal, receipt.getReceiptId(), receipt.getReceiptNumber());
        } else if (GpTomClient.getInstance().isAuthorized()) {
            GpTomClient.getInstance().makePayment(context, receipt.getReceiptId(), receipt.getAmount());
        } else if (ComgateCloudClient.isEnabled()) {
            ComgateCloudClient.getInstance().goComgate(context, receipt.getReceiptId());
        } else if (Edition.getEdition() == Edition.SUNMI) {
            NexoCard.goNexo(context, receipt.getReceiptId());
        } else {
            Toast.makeText(context, context.getString(R.string.kiosk_no_card_payment), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only for the SUMUPSDK edition and only when no login exists, so repeated calls start no
     * second login; other editions need no setup here.
     */
    public static void initCard(Activity activity) {
        if (Edition.getEdition() == Edition.SUMUPSDK) {
            SumUpSdkInterface sumUp = SumUpSdkFactory.getInstance();
            if (!sumUp.isLoggedIn()) {
                sumUp.login(activity, "YOUR_SUMUP_AFFILIATE_KEY");
            }
        }
    }

    /**
     * Returns null when kiosk mode may start, otherwise the message explaining why not. An account
     * without a user name is refused first. The four editions with a built-in payment path pass
     * without further checks.
     */
    @Nullable
    public static String testStarKiosk(Context context) {
        var company = PosApplication.get().getSettingsStorage().getCompany();
        if (company.getUserName() == null) {
            return context.getString(R.string.kiosk_account_not_activated);
        }
        if (Edition.getEdition() == Edition.SUMUPSDK) {
            return null;
        }
        if (Edition.getEdition() == Edition.COMGATE) {
            return null;
        }
        if (Edition.getEdition() == Edition.TEYA) {
            return null;
        }
        if (Edition.getEdition() == Edition.SUNMI) {
            return null;
        }
        // names collects each client found disabled, in check order, and is read only when every
        // client is disabled. Example: with none enabled and no authorized fallback client, the
        // message receives all five names joined by commas with no spaces.
        List<String> names = new ArrayList<>();
        if (SoftPayClient.isEnabled()) {
            return null;
        }
        names.add("SoftPay");
        if (TeyaClient.isEnabled()) {
            return null;
        }
        names.add("Teya");
        if (GpTomAppSwitchClient.getInstance().isEnabled()) {
            return null;
        }
        names.add("Gptom (AppSwitch)");
        if (GpTomClient.getInstance().isAuthorized()) {
            return null;
        }
        names.add("Gptom (Cloud)");
        if (ComgateCloudClient.isEnabled()) {
            return null;
        } else {
            names.add("Comgate (Cloud)");
        }
        // Reached only when no payment path is usable. If getSumUpClient reports an authorized
        // client, the user gets a hint to switch to its dedicated edition instead of the generic
        // list.
        var sumupclient = PosApplication.get().getSumUpClient(context);
        if (sumupclient.isAuthorized()) {
            return context.getString(R.string.kiosk_use_sumup_edition);
        }
        return context.getString(R.string.kiosk_no_card_providers, TextUtils.join(",", names));
    }
}
