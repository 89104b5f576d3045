/*
 * Shows the card payment screen for one receipt: it computes the card total, starts a SumUp
 * payment, lists the receipt's card transactions and marks the receipt paid once one succeeds.
 * onCreateView reads the receiptId argument, builds the list adapter and wires the pay and
 * change-price buttons. Each onResume first redraws from local storage through
 * updateTransactionData. updateFromSumUp then asks the SumUp client on a background thread for
 * transactions with no known status, stores the fetched JSON and posts a redraw to the main
 * thread. A successful payment hides the buttons and can pop back to the calculator.
 */
package com.braredex.client.sumup.transaction;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.parser.Parser;
import com.braredex.client.calculator.parser.node.ConstNode;
import com.braredex.client.calculator.parser.node.Node;
import com.braredex.client.cd.sender.CustomEventSender;
import com.braredex.client.country.DisplayCurrencyFormat;
import com.braredex.client.dialog.NumDialog;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptUtil;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.sumup.SumUpUtil;
import com.braredex.client.sumup.storage.CardTransaction;
import com.braredex.client.sumup.storage.CardTransactionSender;
import com.braredex.client.sumup.storage.CardTransactionStorage;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SumUpPaymentFragment extends Fragment {
    TextView amountView;
    /**
     * Amount to charge; it starts as originalAmount and changes only through the change-price
     * dialog, within originalAmount to twice originalAmount.
     */
    BigDecimal amount;
    Button paymentButton;
    Button changePriceButton;
    ListView transactionListView;
    /**
     * Receipt being paid, read from the fragment arguments; the null checks below skip payment and
     * list updates when it is absent.
     */
    ReceiptId receiptId;
    TransactionArrayAdapter transactionArrayAdapter;
    ImageView imageOk;
    ImageView imageError;
    ImageView imageDevice;
    /**
     * Card total of the receipt items, kept as the base for the allowed range of amount.
     */
    BigDecimal originalAmount;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sum_up_payment, container, false);
        amountView = view.findViewById(R.id.amount);
        paymentButton = view.findViewById(R.id.cardPayment);
        changePriceButton = view.findViewById(R.id.changePrice);
        transactionListView = view.findViewById(R.id.transactionList);
        imageOk = view.findViewById(R.id.imageOk);
        imageError = view.findViewById(R.id.imageError);
        imageOk.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);

        imageDevice = view.findViewById(R.id.imageDevice);

        Bundle arguments = getArguments();
        // The fragment must be opened with arguments that hold a serializable receiptId.
        receiptId = (ReceiptId) arguments.getSerializable("receiptId");

        transactionArrayAdapter = new TransactionArrayAdapter(getContext(), receiptId);
        transactionListView.setAdapter(transactionArrayAdapter);

        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);

        // Totals the receipt items as for a CARD payment; the result is both the first charged
        // amount and the lower bound for price changes.
        originalAmount = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
        amount = originalAmount;
        showAmount(amount);

        // Before paying, checks that the SumUp app is installed; if it is not, the user is asked
        // whether to install it and no payment starts.
        paymentButton.setOnClickListener(arg0 -> {
            if (!SumUpUtil.isAppInstalled(getContext())) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                final Context thisContext = getContext();

                builder.setMessage(R.string.sumup_not_installed);

                builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id ) {
                    }
                });

                builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SumUpUtil.installSumUp(thisContext);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            // makePayment receives the possibly raised amount; a DbInsertException means the local
            // card transaction row could not be stored, and only a toast reports it.
            if (receiptId != null) {
                CustomEventSender.sendCardPaymentInfoPaymentStart();
                try {
                    PosApplication.get().getSumUpClient(getContext()).makePayment(receiptId, amount);
                } catch (DbInsertException e) {
                    Toast toast = Toast.makeText(getContext(), "Cannot store the card transaction", Toast.LENGTH_LONG);
                    toast.show();
                }

            }
        });

        changePriceButton.setOnClickListener(v -> {
            NumDialog numDialog = NumDialog.create(null, null, getResources().getString(R.string.enter_price));
            if (numDialog != null) {
                numDialog.setOnEnterNumber(number -> {
                    try {

                        Node node = Parser.processNode(number, null);

                        // Only a ConstNode result is used; any other node type is ignored without
                        // a message.
                        if (node instanceof ConstNode) {
                            BigDecimal newVal = ((ConstNode)node).getValue();
                            // The range is inclusive at both ends: with originalAmount 100, the
                            // input 99 is rejected as too low, 201 as too high, and 100 through
                            // 200 become the new amount. compareTo ignores scale, so 100.00 equals
                            // 100.
                            if (newVal.compareTo(originalAmount) < 0) {
                                Toast toast = Toast.makeText(getContext(), R.string.card_price_lower, Toast.LENGTH_LONG);
                                toast.show();
                            } else if (newVal.compareTo(originalAmount.multiply(new BigDecimal(2))) > 0) {
                                Toast toast = Toast.makeText(getContext(), R.string.card_price_higher, Toast.LENGTH_LONG);
                                toast.show();
                            }  else {
                                amount = newVal;
                                showAmount(newVal);
                            }
                        }
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(getContext(), R.string.error_invalid_expression, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                numDialog.show(getActivity());
            }
        });
        return view;
    }

    /**
     * Local data is drawn first so the screen is current at once; updateFromSumUp then refreshes
     * asynchronously and redraws only when something changed.
     */
    public void onResume() {
        super.onResume();
        updateTransactionData();
        updateFromSumUp();
    }

    /**
     * Used both for the editable amount and for the amount taken from a successful transaction
     * record.
     */
    private void showAmount(BigDecimal amount) {


        amountView.setText((DisplayCurrencyFormat.formatAmount(amount)));

    }

    /**
     * Redraws the screen from the stored card transactions and returns true when the receipt has a
     * successful payment. With a success, both buttons and the device image are hidden and the OK
     * image is shown. Otherwise the buttons return, and the error image appears only if earlier
     * attempts exist. The adapter is refilled whenever receiptId is set.
     */
    private boolean updateTransactionData() {
        // Both result images are reset first so that state from a previous call does not linger.
        imageOk.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);

        boolean success = false;

        if (receiptId != null) {
            CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
            List<CardTransaction> transactionList = cardTransactionStorage.getTransactions(receiptId);
            CardTransaction success_transaction = SumUpUtil.getSuccessPayment(transactionList);
            if (success_transaction != null) {
                paymentButton.setVisibility(View.GONE);
                changePriceButton.setVisibility(View.GONE);

                // When the successful transaction has stored JSON, the amount actually charged
                // replaces the entered amount on screen; unparsable JSON keeps the current
                // display.
                if (success_transaction.getJsonData() != null ) {
                    try {
                        TransactionRecord transactionRecord = TransactionRecord.fromJson(new JSONObject(success_transaction.getJsonData()));
                        showAmount(transactionRecord.getAmmount());
                    } catch (JSONException e) {
                        // ignore
                    }
                }
                imageOk.setVisibility(View.VISIBLE);
                imageDevice.setVisibility(View.GONE);
                success = true;
            } else {
                paymentButton.setVisibility(View.VISIBLE);
                changePriceButton.setVisibility(View.VISIBLE);

                if (transactionList.size() > 0) {
                    imageError.setVisibility(View.VISIBLE);
                    imageDevice.setVisibility(View.GONE);
                }
            }

            transactionArrayAdapter.clear();
            for (CardTransaction cardTransaction : transactionList) {
                transactionArrayAdapter.add(cardTransaction);
            }
        }
        return success;
    }


    /**
     * The SumUp client and the storage are called on a worker thread. Storage objects and the
     * context are captured on the main thread beforehand, and all UI work is posted back through a
     * Handler on the main looper.
     */
    private void updateFromSumUp() {
        final Handler handler = new Handler(Looper.getMainLooper());

        final CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        final ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();

        final Context context = getContext();

        new Thread(() -> {

            List<CardTransaction> transactionList = cardTransactionStorage.getTransactions(receiptId);
            TransactionRecord success = null;
            boolean update = false;

            for (CardTransaction trans : transactionList) {
                // Transactions whose status is still null are skipped in this pass.
                if (trans.getStatus() != null) {
                    SimpleStatus simpleStatus = SimpleStatus.NONE;
                    // A transaction whose stored JSON already gives a known simple status needs no
                    // fetch; unparsable JSON is logged and that transaction is skipped.
                    if (trans.getJsonData() != null ) {
                        try {
                            simpleStatus = TransactionRecord.fromJson(new JSONObject(trans.getJsonData())).getSimpleStatus();
                        } catch (Exception e) {
                            Util.logException(getContext(), "SumUp error status " + e.getMessage(), e);
                            continue;
                        }
                    }
                    // With no stored JSON, or with JSON lacking a recognised status, the record is
                    // fetched from the SumUp client, stored with its transaction code, and the row
                    // is marked ready.
                    if (simpleStatus == SimpleStatus.NONE) {
                        JSONObject transactionJson = PosApplication.get().getSumUpClient(getContext()).getTransaction(trans.getForeignTransactionId());
                        if (transactionJson != null) {

                            TransactionRecord transactionRecord = TransactionRecord.fromJson(transactionJson);

                            cardTransactionStorage.updateTransactionJson(trans.getForeignTransactionId(), transactionJson.toString(),  transactionRecord.getTransactionCode());
                            cardTransactionStorage.updateSetReady(trans.getForeignTransactionId());

                            // Only the first fetched record is kept; below it serves as the sign
                            // that this pass fetched something.
                            if (success == null) {
                                success = transactionRecord;
                            }

                            update = true;
                        }
                    }
                }

            }


            CardTransaction successCardTransaction = SumUpUtil.getSuccessPayment(transactionList);
            // When any listed transaction counts as a successful payment, the receipt is switched
            // to CARD payment if it has another type.
            if (successCardTransaction != null) {

                Receipt receipt = receiptStorage.getReceiptById(receiptId);
                if (receipt.getPaymentType() != PaymentType.CARD) {
                    ReceiptUtil.setPaymentTypeAndValidate(context, receiptId, PaymentType.CARD);
                    update = true;
                }

                // The after-success step runs only when this pass fetched a record and the
                // fragment still has a context.
                if (success != null && getContext() != null) {
                    Util.afterSuccessfulCardTransaction(context, receipt.getReceiptId(), true);
                }
            }

            // The UI refresh and the send jobs run only when this pass fetched data or changed the
            // payment type.
            if (update) {
                handler.post(() -> {
                    // The result tells whether a successful payment is now shown. With the
                    // new-receipt-after-payment setting on and the activity still present,
                    // navigation pops back to calculatorFragment, which stays on the stack because
                    // the inclusive flag is false.
                    final boolean newReceipt = updateTransactionData();
                    // Other screens are told to refresh, and the receipt and card transaction send
                    // jobs are queued so the changes are sent.
                    receiptStorage.sendRefreshReceiptsBroadcast();
                    ReceiptSender.enqueueWork(context);
                    CardTransactionSender.enqueueWork(context);

                    if (PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment() && newReceipt && getActivity() != null) {
                        CustomEventSender.sendNewReceiptEvent();
                        NavController navController = Navigation.findNavController(getActivity(),R.id.nav_host_fragment);
                        navController.popBackStack(R.id.calculatorFragment, false);
                    }
                });
            }

        }).start();
    }
}
