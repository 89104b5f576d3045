/*
 * Starts a Teya card payment for a receipt by navigating from the receipt screen to the Teya
 * payment fragment. If the receipt is already paid by card, a toast says so instead.
 */
package com.braredex.client.teya;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.R;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;

public class Teya {
    public static void goTeya(FragmentActivity context, Receipt receipt) {
        if (receipt.getPaymentType() == PaymentType.CARD) {
            Toast.makeText(context, R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show();
        } else {
            Bundle args = new Bundle();
            // The receipt id travels to the fragment as a serializable argument under the key
            // receiptId.
            args.putSerializable("receiptId", receipt.getReceiptId());

            NavController controller = Navigation.findNavController(context, R.id.nav_host_fragment);
            controller.navigate(R.id.action_receiptFragment_to_TeyaPaymentFragment, args);
        }
    }
}
