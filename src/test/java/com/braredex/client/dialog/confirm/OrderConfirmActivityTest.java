/*
 * Drives a paid receipt into the case where its orders cannot be created while its screen is
 * closing, then runs the confirmation activity by hand. The settings ask for bill-and-receipt
 * orders and for the payment mode. The backend is stopped so creating orders fails. The click on
 * the finishing activity starts an intent that Robolectric only records. The test builds
 * OrderConfirmActivity from that intent and answers its dialog with No.
 */
package com.braredex.client.dialog.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.braredex.client.AppTestRunner;
import com.braredex.client.MainActivity;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.TestApp;
import com.braredex.client.order.OrderCreationType;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.settings.PaymentMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.backend.StubBackend;

/**
 * When a paid receipt's orders cannot be made and its screen is already closing, OrderConfirmActivity asks again;
 * "No" keeps the receipt without orders and says so in its note.
 */
@RunWith(AppTestRunner.class)
public class OrderConfirmActivityTest {

    @Test
    public void alertKeepsReceiptWithoutOrders() {
        MainActivity activity = TestApp.startLoggedIn();
        PosApplication.get().getSettingsStorage().setOrderCreationType(OrderCreationType.billAndReceipt);
        PosApplication.get().getSettingsStorage().setPaymentMode(PaymentMode.ask);
        ReceiptId receiptId = TestApp.createReceipt(activity, "M1");
        // Stopping the backend makes the order step fail. The finally block calls
        // TestApp.backend() whatever the outcome.
        StubBackend.stop();
        try {
            // Finishing first creates the closing-screen case. The click below still reaches the
            // activity's views.
            activity.finish();
            TestApp.click(activity, R.id.left2);
            // Peeking leaves the intent queued, so getNextStartedActivity below can take it off
            // the queue.
            TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent confirm = shadowOf(activity).getNextStartedActivity();
            assertEquals(OrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());

            // Robolectric does not start the recorded activity itself, so the test builds it with
            // that intent and runs its setup here.
            OrderConfirmActivity alert = Robolectric.buildActivity(OrderConfirmActivity.class, confirm).setup().get();
            TestApp.idle();
            assertEquals(alert.getString(R.string.error_cannot_create_order_after_payment), TestApp.shownDialogMessage());
            TestApp.dialogButton(DialogInterface.BUTTON_NEGATIVE);
            String note = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId).getNote();
            // The note is read from local receipt storage. The assertion message prints the whole
            // note on failure.
            assertTrue(note, note.contains(alert.getString(R.string.create_orders_no_orders_created)));
        } finally {
            TestApp.backend();
        }
    }
}
