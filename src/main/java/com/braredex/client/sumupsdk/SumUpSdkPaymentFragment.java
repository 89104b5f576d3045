/*
 * Shows the card total for one receipt and lets the cashier start a card payment through the SDK,
 * optionally after raising the price. A tap stores a card transaction with a fresh TransactionId
 * before handing the payment to the SDK. onResume reads the stored transactions for the receipt
 * and switches between payable, failed and paid views. Once a successful payment is found, the
 * screen is left, either back to the calculator or one step back depending on a setting.
 * receiptId, amount and originalAmount are shared by the click handlers and the refresh methods.
 */
package com.braredex.client.sumupsdk;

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
import com.braredex.client.sumup.storage.TransactionId;
import com.braredex.client.sumup.storage.TransactionSource;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class SumUpSdkPaymentFragment extends Fragment {

    TextView amountView;
    Button paymentButton;
    Button changePriceButton;
    ImageView imageDevice;
    ImageView imageOk;
    ImageView imageError;

    /**
     * Read from the "receiptId" argument; the payment button does nothing while it is null.
     */
    ReceiptId receiptId;

    /**
     * Amount that will be charged; starts as the card total and may be raised through the price
     * dialog.
     */
    BigDecimal amount;
    /**
     * Card total as calculated when the view was created; bounds the prices the dialog accepts.
     */
    BigDecimal originalAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sum_up_sdk_payment, container, false);

        amountView = root.findViewById(R.id.amount);
        paymentButton = root.findViewById(R.id.cardPayment);
        changePriceButton = root.findViewById(R.id.changePrice);

        imageOk = root.findViewById(R.id.imageOk);
        imageError = root.findViewById(R.id.imageError);

        imageOk.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);

        imageDevice = root.findViewById(R.id.imageDevice);

        Bundle args = getArguments();
        receiptId = (ReceiptId) args.getSerializable("receiptId");
        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        BigDecimal amountToPay = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
        originalAmount = amountToPay;
        amount = amountToPay;
        showAmount(amountToPay);

        // Read once and captured by the click handler, so a changed tip setting applies only when
        // the view is created again.
        boolean tip = SumUpSdkUtil.isTip(getContext());

        SumUpSdkInterface sumUpSdk = SumUpSdkFactory.getInstance();

        paymentButton.setOnClickListener((v) -> {
            // When not logged in, the tap only starts the login flow and returns; the cashier must
            // tap again to pay.
            if (!sumUpSdk.isLoggedIn()) {
                sumUpSdk.login(requireActivity(), "YOUR_SUMUP_AFFILIATE_KEY");
                return;
            }

            if (receiptId != null) {

                CustomEventSender.sendCardPaymentInfoPaymentStart();

                try {
                    // The transaction row is created before makePayment so the SDK result carrying
                    // this TransactionId can be matched to the receipt; if the insert fails, the
                    // payment is never started.
                    TransactionId transactionId = TransactionId.fromUUID(UUID.randomUUID());
                    PosApplication.get().getDbStorage().getCardTransactionStorage().createTransaction(transactionId, receiptId, TransactionSource.sumUpSdk);
                    String foreignTransactionId = receipt.getReceiptIdForCardPayment();
                    sumUpSdk.makePayment(requireActivity(), amount, receipt.getCurrency(), tip, foreignTransactionId, transactionId);
                } catch (DbInsertException e) {
                    Toast.makeText(getContext(), "Cannot store the card transaction", Toast.LENGTH_LONG).show();
                }
            }
        });

        changePriceButton.setOnClickListener((v) -> {

            NumDialog dial = NumDialog.create(null, null, getResources().getString(R.string.enter_price));
            if (dial != null) {
                dial.setOnEnterNumber(enteredPrice -> {

                    try {
                        // Only a plain constant is accepted; any other parsed expression is
                        // ignored without a message, and parse errors show the invalid-expression
                        // toast.
                        Node node = Parser.processNode(enteredPrice, null);
                        if (node instanceof ConstNode) {
                            BigDecimal price = ((ConstNode) node).getValue();
                            // The new price must lie between the original total and twice that,
                            // both inclusive: for a total of 10.00, 10.00 to 20.00 is accepted,
                            // 9.99 shows the too-low message and 20.01 the too-high one.
                            if (price.compareTo(originalAmount) < 0) {
                                Toast.makeText(getContext(), R.string.card_price_lower, Toast.LENGTH_LONG).show();
                                return;
                            } else if (price.compareTo(originalAmount.multiply(new BigDecimal(2))) > 0) {
                                Toast.makeText(getContext(), R.string.card_price_higher, Toast.LENGTH_LONG).show();
                                return;
                            }

                            amount = price;
                            showAmount(amount);
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.error_invalid_expression, Toast.LENGTH_LONG).show();
                    }
                });

                dial.show(getActivity());
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume is how the result written after the SDK payment activity
        // becomes visible here.
        updateTransactionData();
        updateFromSumUp();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    private void showAmount(BigDecimal amount) {
        amountView.setText(DisplayCurrencyFormat.formatAmount(amount));
    }

    /**
     * Hides both status images first, so each call starts from a blank state. A successful payment
     * hides the buttons and shows the amount from its stored JSON, which includes a raised price.
     * Otherwise the buttons return, and the error image appears only when at least one earlier
     * attempt exists for the receipt.
     */
    private void updateTransactionData() {
        imageOk.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);

        if (receiptId != null) {
            List<CardTransaction> transactions = PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId);
            CardTransaction successPayment = SumUpSdkUtil.getSuccessPayment(transactions);
            if (successPayment != null) {
                paymentButton.setVisibility(View.GONE);
                changePriceButton.setVisibility(View.GONE);
                {
                    if (successPayment.getJsonData() != null) {
                        try {
                            // On a parse error, the card total shown at creation stays on screen.
                            SumUpSdkTransaction sumUpSdkTransaction = SumUpSdkTransaction.deserialize(successPayment.getJsonData());
                            showAmount(sumUpSdkTransaction.getAmount());
                        } catch (JSONException e) {
                            //don't care, this is not important
                        }
                    }
                }

                imageOk.setVisibility(View.VISIBLE);
                imageDevice.setVisibility(View.GONE);
            } else {
                paymentButton.setVisibility(View.VISIBLE);
                changePriceButton.setVisibility(View.VISIBLE);
                if (!transactions.isEmpty()) {
                    imageError.setVisibility(View.VISIBLE);
                    imageDevice.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Checks for a successful payment before refreshing, then navigates away if one exists. With
     * the new-receipt-after-payment setting on, a new-receipt event is sent and the back stack is
     * popped to the calculator screen, which is kept; otherwise only this screen is popped.
     */
    private void updateFromSumUp() {
        List<CardTransaction> transactions = PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId);
        CardTransaction successPayment = SumUpSdkUtil.getSuccessPayment(transactions);
        boolean wasSuccessPayment = (successPayment != null);
        updateTransactionData();
        if (wasSuccessPayment) {
            // clearing data and back to main calculator
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            if (PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment() && getActivity() != null) {
                CustomEventSender.sendNewReceiptEvent();
                navController.popBackStack(R.id.calculatorFragment, false);
            } else {
                navController.popBackStack();
            }
        }
    }

}
