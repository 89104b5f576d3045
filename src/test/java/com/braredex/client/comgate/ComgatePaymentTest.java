/*
 * Covers card payment through an external payment app: an approved answer, a declined answer, and
 * a refund that needs no app. cardScreen creates a 45 Kč receipt and opens the card screen.
 * payInPaymentApp plays the lifecycle of leaving for the app and returning with its result.
 * runCardTransactionJob runs the queued upload on a background thread. Checks read the local
 * receipt's payment type, the backend's stored receipt and card transactions, and the card screen
 * after a failure.
 */
package com.braredex.client.comgate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.settings.PaymentMode;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import stubs.apps.ComgatePaymentApp;
import stubs.backend.Store;

/**
 * Card payment in the Comgate edition: the receipt's card button opens the Comgate screen, which asks the Comgate
 * payment app (switchio.pay.ECR) for the amount; its answer marks the receipt paid by card and the card
 * transaction is uploaded, or shows the failure.
 */
@RunWith(AppTestRunner.class)
public class ComgatePaymentTest {
    @Test
    public void approvedPaymentMarksReceiptCardAndUploadsTransaction() throws Exception {
        MainActivity activity = cardScreen();
        assertEquals("45,00 Kč", ((TextView) activity.findViewById(R.id.amount)).getText().toString()
                .replace('\u00a0', ' '));
        TestApp.click(activity, R.id.cardPayment);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ComgatePaymentApp.ACTION, request.intent.getAction());
        assertEquals(ComgateClient.REQUEST_CODE, request.requestCode);
        // The amount is sent in hundredths, so 45,00 Kč becomes 4500, and 203 is the currency code
        // sent with it.
        assertTrue(request.intent.getDataString(), request.intent.getDataString().contains("\"amount\":4500"));
        assertTrue(request.intent.getDataString(), request.intent.getDataString().contains("\"currencyCode\":203"));

        payInPaymentApp(activity, request, false);

        assertEquals(R.id.receiptFragment, TestApp.destination(activity));
        // The receipt id is taken from the activity-scoped ReceiptModel, the test's only handle on
        // the new receipt.
        ReceiptId receiptId = new androidx.lifecycle.ViewModelProvider(activity).get(ReceiptModel.class)
                .getReceiptIdData().getValue();
        assertEquals(PaymentType.CARD,
                PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId).getPaymentType());
        Store store = TestApp.backend().store();
        // The server copy is polled, and it counts only once the stored receipt shows CARD, not
        // merely once it exists.
        TestApp.waitFor(() -> {
            synchronized (store) {
                Store.Receipt receipt = store.companies.get(Store.COMPANY_ID).receipts.get(receiptId.getId().toString());
                return receipt != null && "CARD".equals(receipt.data.get("paymentType").getAsString());
            }
        });

        // The upload only happens when the queued job runs, so the test runs it before polling for
        // the transaction.
        runCardTransactionJob(activity);
        TestApp.waitFor(() -> {
            synchronized (store) {
                return store.companies.get(Store.COMPANY_ID).cardTransactions.size() == 1;
            }
        });
        JsonObject transaction;
        synchronized (store) {
            transaction = store.companies.get(Store.COMPANY_ID).cardTransactions.get(0);
        }
        // The transaction is tied to the receipt only by the receipt id appearing somewhere in its
        // JSON text.
        assertTrue(transaction.toString(), transaction.toString().contains(receiptId.getId().toString()));
    }

    @Test
    public void declinedPaymentShowsFailureAndKeepsReceiptUnpaid() {
        MainActivity activity = cardScreen();
        TestApp.click(activity, R.id.cardPayment);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        payInPaymentApp(activity, request, true);

        // A decline keeps the card screen, showing the error image with the card button still
        // visible.
        assertEquals(R.id.comgatePaymentFragment, TestApp.destination(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageError).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardPayment).getVisibility());
        ReceiptId receiptId = new androidx.lifecycle.ViewModelProvider(activity).get(ReceiptModel.class)
                .getReceiptIdData().getValue();
        assertTrue(PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId).getPaymentType()
                != PaymentType.CARD);
    }

    /** A card payment of 0 or less (a refund) is marked card on the receipt at once, without the payment app. */
    @Test
    public void refundByCardIsMarkedWithoutPaymentApp() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        // The cancel menu and its negative button turn the M1 sale into the refund whose id is
        // read next.
        TestApp.createReceipt(activity, "M1");
        TestApp.menu(activity, R.id.menu_cancel_receipt);
        TestApp.click(activity, R.id.cancel_negative_button);
        ReceiptId refund = new androidx.lifecycle.ViewModelProvider(activity).get(ReceiptModel.class)
                .getReceiptIdData().getValue();
        TestApp.click(activity, R.id.right1);

        assertEquals(R.id.receiptFragment, TestApp.destination(activity));
        // No activity was started for a result, so the payment app was never asked.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(PaymentType.CARD,
                PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(refund).getPaymentType());
        TestApp.waitFor(() -> TestApp.serverReceipt(refund) != null
                && "CARD".equals(TestApp.serverReceipt(refund).get("paymentType").getAsString()));
    }

    /** The payment app comes to the front (the app stops), answers, and the app resumes with its result. */
    private static void payInPaymentApp(MainActivity activity, ShadowActivity.IntentForResult request, boolean decline) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause and stop come first, as when another activity covers this one; the result is
        // delivered after restart and start but before resume, the platform's order for
        // onActivityResult.
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        ComgatePaymentApp.Answer answer = ComgatePaymentApp.pay(request.intent, decline);
        system.callActivityOnRestart(activity);
        system.callActivityOnStart(activity);
        shadowOf(activity).receiveResult(request.intent, answer.resultCode, answer.data);
        system.callActivityOnResume(activity);
        // The fragments resume after the activity, in its onPostResume.
        ReflectionHelpers.callInstanceMethod(FragmentActivity.class, activity, "onPostResume");
        TestApp.idle();
    }

    /**
     * Runs the card transaction upload the app queued with the job scheduler, as the system would (Robolectric keeps
     * scheduled jobs pending).
     */
    private static void runCardTransactionJob(MainActivity activity) throws Exception {
        JobScheduler scheduler = (JobScheduler) activity.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean queued = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // |= keeps queued true once any job matches, and a match needs both job id 2001 and
            // the sender's service class.
            queued |= job.getId() == 2001 && job.getService().getClassName().equals(CardTransactionSender.class.getName());
        }
        assertTrue("card transaction upload not queued", queued);
        CardTransactionSender sender = Robolectric.setupService(CardTransactionSender.class);
        // onHandleWork is reached by reflection and made accessible, so the test can call it
        // directly on the service set up above.
        Method onHandleWork = CardTransactionSender.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // The work runs on its own thread and the test waits until that thread ends; a reflective
        // failure becomes a RuntimeException on that thread, and the later store poll decides the
        // test.
        Thread job = new Thread(() -> {
            try {
                onHandleWork.invoke(sender, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        job.start();
        TestApp.waitFor(() -> !job.isAlive());
    }

    /** Logs in, sells an Espresso on the keypad and taps the card button of the new receipt. */
    private static MainActivity cardScreen() {
        MainActivity activity = TestApp.startLoggedInWithCompanyChange(null);
        // Payment mode ask is set before the sale; with it, the right1 button leads to the card
        // payment screen asserted below.
        PosApplication.get().getSettingsStorage().setPaymentMode(PaymentMode.ask);
        // "M1=" enters one Espresso at 45 Kč, the amount the approved test reads back as 45,00 Kč.
        TestApp.typeOnKeyPad(activity, "M1=");
        TestApp.click(activity, R.id.create_receipt);
        assertEquals(R.id.receiptFragment, TestApp.destination(activity));
        TestApp.click(activity, R.id.right1);
        assertEquals(R.id.comgatePaymentFragment, TestApp.destination(activity));
        return activity;
    }
}
