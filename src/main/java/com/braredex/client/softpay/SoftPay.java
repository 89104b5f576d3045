/*
 * Entry point from a receipt into the card-payment screen. It navigates there with the receipt's
 * id, unless the receipt is already paid by card.
 */
package com.braredex.client.softpay;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.Navigation;

import com.braredex.client.R;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;

public class SoftPay {

    public static void goSoftPay(FragmentActivity activity, Receipt receipt) {
        // A receipt already marked as paid by card only gets a toast and no navigation, so it
        // cannot be sent to the payment screen twice.
        if (receipt.getPaymentType()==PaymentType.CARD) {
            Toast.makeText(activity, R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle bundle = new Bundle();
        // The payment destination reads the receipt id from this Serializable argument named
        // "receiptId".
        bundle.putSerializable("receiptId", receipt.getReceiptId());
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.action_receiptFragment_to_SoftPayPaymentFragment, bundle);
    }

}
