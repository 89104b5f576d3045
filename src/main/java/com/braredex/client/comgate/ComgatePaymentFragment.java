/*
 * Screen that shows a receipt's card total, lets the user raise it, and starts the payment.
 * onCreateView loads the receipt from the "receiptId" argument, computes its card total and wires
 * the pay button to ComgateClient.makePayment with the current amount. The change-price dialog
 * accepts amounts from the total up to twice the total. When the payment app returns, onResume
 * re-reads the stored transactions. An "OK" transaction hides the buttons, shows the success image
 * and may leave the screen, while failed attempts alone show the error image.
 */
package com.braredex.client.comgate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.cd.sender.CustomEventSender;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.dialog.NumDialog;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.storage.CardTransaction;

import java.math.BigDecimal;
import java.util.List;

public class ComgatePaymentFragment extends Fragment {
    /**
     * Argument key for the payment type the receipt had when the screen opened; after payment it
     * is compared with the stored type.
     */
    public static String PAYMENT_TYPE = "paymentType";

    ReceiptId receiptId;
    ImageView imageOk;
    ImageView imageError;
    TextView amountView;
    Button changePriceButton;
    Button paymentButton;
    /**
     * Amount sent to the payment app; it starts at the total and changes only through the price
     * dialog.
     */
    BigDecimal amount;
    /**
     * Lower bound for the price dialog, and twice it is the upper bound.
     */
    BigDecimal originalAmount;
    /**
     * Stays UNKNOWN when no payment type argument is given.
     */
    PaymentType initPaymentType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_comgate_payment, container, false);

        initPaymentType = PaymentType.UNKNOWN;
        if (getArguments() != null && getArguments().getString(PAYMENT_TYPE) != null) {
            initPaymentType = PaymentType.fromDbValue(getArguments().getString(PAYMENT_TYPE));
        }

        amountView = v.findViewById(R.id.amount);
        paymentButton = v.findViewById(R.id.cardPayment);
        changePriceButton = v.findViewById(R.id.changePrice);
        imageOk = v.findViewById(R.id.imageOk);
        imageError = v.findViewById(R.id.imageError);

        imageOk.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);

        // The receipt is read once here, and its total is computed with card pricing.
        receiptId = (ReceiptId) this.getArguments().getSerializable("receiptId");
        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        BigDecimal total = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
        originalAmount = total;
        amount = total;
        showAmount(total);

        FragmentActivity activity = getActivity();
        // The activity is captured when the view is created, and the click does nothing if it or
        // the receipt id is null.
        paymentButton.setOnClickListener(v1 -> {
            if (receiptId != null && activity != null) {
                CustomEventSender.sendCardPaymentInfoPaymentStart();
                try {
                    // The invoice number sent is the receipt's card-payment id, and the currency
                    // comes from the receipt.
                    ComgateClient.makePayment(activity, receiptId, amount, receipt.getCurrency(), receipt.getReceiptIdForCardPayment());
                } catch (DbInsertException e) {
                    Toast.makeText(getContext(), "Cannot store the card transaction", Toast.LENGTH_LONG).show();
                }
            }
        });

        changePriceButton.setOnClickListener(v12 -> {
            NumDialog dialog = NumDialog.create(null, null, getResources().getString(R.string.enter_price));
            if (dialog != null) {
                dialog.setOnEnterNumber(value -> {
                    try {
                        // The input is parsed as an expression; a result that is not a constant is
                        // ignored without a message, and parse errors show the invalid-expression
                        // toast.
                        Node result = Parser.processNode(value, null);
                        if (result instanceof ConstNode) {
                            BigDecimal base = ((ConstNode) result).getValue();
                            // With a total of 100, values from 100 to 200 are accepted; 99 gets
                            // the lower-price toast and 201 the higher-price toast.
                            if (base.compareTo(originalAmount) < 0) {
                                Toast.makeText(getContext(), R.string.card_price_lower, Toast.LENGTH_LONG).show();
                                return;
                            }

                            BigDecimal max = originalAmount.multiply(new BigDecimal(2));
                            if (base.compareTo(max) > 0) {
                                Toast.makeText(getContext(), R.string.card_price_higher, Toast.LENGTH_LONG).show();
                                return;
                            }

                            amount = base;
                            showAmount(base);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.error_invalid_expression, Toast.LENGTH_LONG).show();
                    }
                });
                dialog.show(getActivity());
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs on return from the payment app, so the screen reflects the result that
        // ComgateOnActivityResult stored.
        updateTransactionData();
    }

    private void showAmount(BigDecimal amount) {
        amountView.setText(DisplayCurrencyFormat.formatAmount(amount));
    }

    private void updateTransactionData() {
        // Both images are reset first, so a stale state never stays visible.
        imageOk.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);

        if (receiptId != null) {
            List<CardTransaction> cardTransactions = PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId);
            CardTransaction cardFinishedTransaction = ComgateClient.getSuccessPayment(cardTransactions);

            if (cardFinishedTransaction != null) {
                paymentButton.setVisibility(View.GONE);
                changePriceButton.setVisibility(View.GONE);
                imageOk.setVisibility(View.VISIBLE);
            } else {
                paymentButton.setVisibility(View.VISIBLE);
                changePriceButton.setVisibility(View.VISIBLE);

                // The error image appears only when attempts exist but none succeeded; with no
                // attempts neither image shows.
                if (cardTransactions.size() > 0) {
                    imageError.setVisibility(View.VISIBLE);
                }
            }

            if (receiptId != null && cardFinishedTransaction != null) {
                Receipt finishedReceipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);

                // Leaves only when the stored payment type no longer equals the type at opening;
                // otherwise the success state just stays shown.
                if (finishedReceipt.getPaymentType() != initPaymentType) {
                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);

                    // The setting chooses between popping back to the calculator and going back a
                    // single step.
                    if (PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment()) {
                        // New Receipt
                        CustomEventSender.sendNewReceiptEvent();
                        navController.popBackStack(
                                R.id.calculatorFragment,
                                false);
                    } else {
                        navController.popBackStack();
                    }
                }
            }
        }
    }
}
