/*
 * Shows the card amount for one receipt, lets the user raise it within limits and starts the
 * payment. Each time it resumes it checks the stored card transactions to decide what to show. The
 * starting amount is the receipt's CARD total. A new amount must be a plain number between that
 * total and twice it. After a success the buttons hide, and the screen leaves only if the
 * receipt's payment type no longer equals the type passed in the arguments.
 */
package com.braredex.client.viva;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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

public class VivaPaymentFragment extends Fragment {
    /**
     * Argument key whose value is turned into initPaymentType with PaymentType.fromDbValue.
     */
    public static String PAYMENT_TYPE = "paymentType";
    TextView amountView;
    Button paymentButton;
    Button changePriceButton;
    ImageView imageOk;
    ImageView imageError;
    ReceiptId receiptId;
    /**
     * Payment type at the time the screen opened. A later difference from the stored receipt's
     * type is what triggers navigation away.
     */
    PaymentType initPaymentType;
    /**
     * Fixed lower bound for price changes; amount is the value actually sent to makePayment.
     */
    BigDecimal originalAmount;
    BigDecimal amount;

    public VivaPaymentFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viva_payment, container, false);
        Context thisContext = getContext();

        initPaymentType = PaymentType.UNKNOWN;
        if (getArguments() != null && getArguments().getString(PAYMENT_TYPE) != null) {
            initPaymentType = PaymentType.fromDbValue(getArguments().getString(PAYMENT_TYPE));
        }

        amountView = (TextView) view.findViewById(R.id.amount);
        paymentButton = (Button) view.findViewById(R.id.cardPayment);
        changePriceButton = (Button) view.findViewById(R.id.changePrice);

        imageOk = (ImageView) view.findViewById(R.id.imageOk);
        imageError = (ImageView) view.findViewById(R.id.imageError);
        imageOk.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);

        // The receipt id must be passed as a Serializable argument under "receiptId". Unlike the
        // payment type, it has no fallback.
        receiptId = (ReceiptId) getArguments().getSerializable("receiptId");
        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        // The total is calculated for the CARD payment type. amount starts equal to it and changes
        // only through the price dialog.
        originalAmount = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
        amount = originalAmount;
        showAmount(amount);

        paymentButton.setOnClickListener(v -> {
            // A click does nothing without a context or receipt id. The start event is sent before
            // the launch is attempted.
            if (thisContext != null && receiptId != null) {
                CustomEventSender.sendCardPaymentInfoPaymentStart();
                try {
                    VivaClient.makePayment(thisContext, receiptId, amount);
                } catch (DbInsertException e) {
                    Toast.makeText(getContext(), "Cannot store the card transaction", Toast.LENGTH_LONG).show();
                }
            }
        });

        changePriceButton.setOnClickListener(v -> {
            NumDialog dialog = NumDialog.create(null, null, getResources().getString(R.string.enter_price));
            // If the dialog cannot be created, the click has no effect.
            if (dialog != null) {
                dialog.setOnEnterNumber(text -> {
                    try {
                        // Only a result that is a ConstNode (a plain number) is used; any other
                        // expression is silently ignored. Parse errors show the invalid-expression
                        // toast.
                        Node node = Parser.processNode(text, null);
                        if (node instanceof ConstNode) {
                            BigDecimal newAmount = ((ConstNode) node).getValue();
                            // With an original amount of 20.00, values from 20.00 to 40.00 are
                            // accepted. 19.99 gets the "lower" toast and 40.01 gets the "higher"
                            // toast, and amount stays unchanged.
                            if (newAmount.compareTo(originalAmount) < 0) {
                                Toast.makeText(getContext(), R.string.card_price_lower, Toast.LENGTH_LONG).show();
                            } else if (newAmount.compareTo(originalAmount.multiply(new BigDecimal(2))) > 0) {
                                Toast.makeText(getContext(), R.string.card_price_higher, Toast.LENGTH_LONG).show();
                            } else {
                                amount = newAmount;
                                showAmount(amount);
                            }

                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.error_invalid_expression, Toast.LENGTH_LONG).show();
                    }
                });
                dialog.show(getActivity());
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Stored transactions are re-read each time the fragment resumes, which is how a result
        // saved by the callback activity reaches this screen.
        super.onResume();
        updateTransactionData();
    }

    private void showAmount(BigDecimal amountBD) {
        amountView.setText(DisplayCurrencyFormat.formatAmount(amountBD));
    }

    /**
     * Both images are hidden first, so each call starts from a clean state. The error image shows
     * when the receipt has transactions but none has succeeded. This includes the row created at
     * launch that has no result yet.
     */
    private void updateTransactionData() {
        boolean paymentSucceed = false;
        imageOk.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);

        if (receiptId != null) {
            List<CardTransaction> cardTransactionList = PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId);
            if (VivaClient.getSuccessPayment(cardTransactionList) != null) {
                paymentButton.setVisibility(View.GONE);
                changePriceButton.setVisibility(View.GONE);
                imageOk.setVisibility(View.VISIBLE);
                paymentSucceed = true;
            } else {
                paymentButton.setVisibility(View.VISIBLE);
                changePriceButton.setVisibility(View.VISIBLE);
                if (cardTransactionList.size() > 0) {
                    imageError.setVisibility(View.VISIBLE);
                }
            }
        }

        // The receipt is reloaded, and the screen leaves only when its payment type differs from
        // the type at opening. With the new-receipt setting it pops back to the calculator;
        // otherwise it goes back one step.
        if (receiptId != null && paymentSucceed) {
            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
            if (receipt.getPaymentType() != initPaymentType) {
                NavController nav = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                if (PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment()) {
                    CustomEventSender.sendNewReceiptEvent();
                    nav.popBackStack(R.id.calculatorFragment, false);
                } else {
                    nav.popBackStack();
                }
            }
        }
    }
}
