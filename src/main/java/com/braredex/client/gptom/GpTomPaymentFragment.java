/*
 * Shows the card total of one receipt, lets the user raise it within limits, starts a card payment
 * for it and reflects the payment's progress. onCreateView reads the receipt ID from the fragment
 * arguments and computes the card total from the stored receipt. It also wires the two buttons.
 * While the fragment is resumed it is registered on the default EventBus. A payment-done event
 * leaves the screen, while change and error events call refresh, which sets the buttons, progress
 * bar and result images from the client's transaction state and the stored card transactions.
 */
package com.braredex.client.gptom;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.sumup.storage.CardTransaction;

import java.math.BigDecimal;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpTomPaymentFragment extends Fragment {
    ReceiptId receiptId;
    ImageView imageOk;
    ImageView imageError;
    Button paymentButton;
    Button changePriceButton;
    TextView amountView;
    ProgressBar progressBar;
    /**
     * Card total computed once from the receipt items in onCreateView; it is the reference for the
     * range that amount may take.
     */
    BigDecimal originalAmount;
    /**
     * Starts equal to originalAmount and is the value shown in amountView and passed to
     * makePayment.
     */
    BigDecimal amount; // can be changed by user.

    ListView transactionListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means this fragment receives events only
        // between those two calls, that is, while it is resumed.
        EventBus.getDefault().register(this);

        // Only the enabled state is set on resume; refresh is not called here, so visibility stays
        // as the layout or the last refresh left it.
        paymentButton.setEnabled(GpTomClient.getInstance().canWePay(receiptId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void transactionChanged(Event event) {
        if (event.getEventType() == EventType.goPayPaymentDone) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                // Without an attached activity a done event is ignored and the screen stays as it
                // is.
                NavController navController = Navigation.findNavController(fragmentActivity, R.id.nav_host_fragment);

                if (PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment()) {
                    // Request a new receipt.
                    CustomEventSender.sendNewReceiptEvent();

                    // Pops back to the calculator screen and keeps it on the stack, so the new
                    // receipt starts there; the other branch pops only this screen.
                    navController.popBackStack(R.id.calculatorFragment, false);
                } else {
                    navController.popBackStack();
                }
            }
        }

        if (event.getEventType() == EventType.goPayTransactionChanged) {
            refresh();
        }

        if (event.getEventType() == EventType.goPayTransactionError) {
            // The event data is joined to the text as is, so a null data gives the message "Error
            // null".
            String message = "Error " + event.getData();

            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gp_tom_payment, container, false);
        amountView = view.findViewById(R.id.amount);
        paymentButton = view.findViewById(R.id.cardPayment);
        changePriceButton = view.findViewById(R.id.changePrice);
        transactionListView = view.findViewById(R.id.transactionList);
        imageOk = view.findViewById(R.id.imageOk);
        imageError = view.findViewById(R.id.imageError);
        progressBar = view.findViewById(R.id.progressBar);

        imageOk.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        Bundle bundle = getArguments();
        // The caller must put the receipt ID in the arguments under the key receiptId; the bundle
        // itself is used without a null check.
        receiptId = (ReceiptId)bundle.getSerializable("receiptId");

        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        // The total is taken for the card payment type and becomes both the fixed reference and
        // the starting amount.
        originalAmount = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
        amount = originalAmount;

        showAmount(amount);

        final Context context = getContext();
        // The context is captured when the view is created and is the one handed to makePayment on
        // every later tap.
        paymentButton.setOnClickListener(v -> {
            if (receiptId != null) {
                CustomEventSender.sendCardPaymentInfoPaymentStart();

                // The start event is sent first, then the current amount, which may have been
                // raised by the user, goes to the payment client.
                GpTomClient.getInstance().makePayment(context, receiptId, amount);
            }
        });

        changePriceButton.setOnClickListener(v -> {
            // NumDialog.create may return null, in which case the tap does nothing.
            NumDialog numDialog = NumDialog.create(null, null, getResources().getString(R.string.enter_price));
            if (numDialog != null) {
                numDialog.setOnEnterNumber(val -> {
                    try {
                        Node node = Parser.processNode(val, null);
                        // Only input that parses to a plain constant is accepted. Any other node
                        // type leaves the amount unchanged without a message.
                        if (node instanceof ConstNode) {
                            BigDecimal newAmount = ((ConstNode) node).getValue();
                            // The accepted range runs from originalAmount to twice originalAmount,
                            // with both ends included. For an original of 10.00, 9.99 is refused
                            // as too low, 20.01 is refused as too high, and both 10.00 and 20.00
                            // are taken.
                            if (newAmount.compareTo(originalAmount) < 0) {
                                Toast.makeText(getContext(), R.string.card_price_lower, Toast.LENGTH_LONG).show();
                                return;
                            }

                            if (newAmount.compareTo(originalAmount.multiply(new BigDecimal(2))) > 0) {
                                Toast.makeText(getContext(), R.string.card_price_higher, Toast.LENGTH_LONG).show();
                                return;
                            }

                            amount = newAmount;

                            showAmount(amount);
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getContext(), R.string.error_invalid_expression, Toast.LENGTH_LONG).show();
                    }
                });

                numDialog.show(getActivity());
            }
        });

        return view;
    }

    private void showAmount(BigDecimal amountToShow) {
        amountView.setText(DisplayCurrencyFormat.formatAmount(amountToShow));
    }

    private void refresh() {
        // Starts with all three indicators hidden, then shows only what the current state calls
        // for, so no indicator left over from an earlier state stays visible.
        imageOk.setVisibility(View.GONE);
        imageError.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        if (receiptId != null) {
            // While any transaction of the receipt is not final, only the progress bar is shown,
            // and both buttons are hidden so a second payment cannot be started from this screen.
            if (!GpTomClient.getInstance().isAllTransactionFinal(receiptId)) {
                progressBar.setVisibility(View.VISIBLE);
                paymentButton.setVisibility(View.GONE);
                changePriceButton.setVisibility(View.GONE);
            } else {
                List<CardTransaction> transactions = PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId);
                // A successful payment among the stored transactions hides both buttons and shows
                // the OK image.
                CardTransaction goodTransaction = GpTomClient.getSuccessPayment(transactions);
                if (goodTransaction != null) {
                    paymentButton.setVisibility(View.GONE);
                    changePriceButton.setVisibility(View.GONE);

                    imageOk.setVisibility(View.VISIBLE);

                } else {
                    paymentButton.setVisibility(View.VISIBLE);
                    changePriceButton.setVisibility(View.VISIBLE);

                    // The error image appears only after at least one unsuccessful transaction;
                    // with none stored yet, only the buttons are shown.
                    if (!transactions.isEmpty()) {
                        imageError.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
