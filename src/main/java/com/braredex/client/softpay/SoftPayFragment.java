/*
 * Runs the card-payment screen for one receipt. It starts a SoftPay payment through SoftPayClient
 * and shows a progress, error or success state. The current state always comes from the first
 * stored card transaction for the receipt. EventBus events move the screen on: a started event
 * hands off to the payment app, and a done event re-reads the stored state. On completion a short
 * countdown runs before it navigates back, and registration and the pending countdown are tied to
 * onResume and onPause.
 */
package com.braredex.client.softpay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.cd.sender.CustomEventSender;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.sumup.storage.CardTransaction;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SoftPayFragment extends Fragment {

    /**
     * Number shown in paidCounterView during the countdown after success. It is set to 3 when the
     * payment completes.
     */
    private int counter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so that onPause can cancel the exact pending countdown
     * tick with removeCallbacks.
     */
    private final Runnable decreaseRunnable = this::decreaseCounter;
    private ProgressBar progressBar;
    private TextView errorText;
    private TextView successText;
    private TextView paidCounterView;
    private Button tryAgain;
    private ReceiptId receiptId;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_softpay, container, false);
        progressBar = root.findViewById(R.id.progressBar);
        errorText = root.findViewById(R.id.errorText);
        successText = root.findViewById(R.id.successText);
        tryAgain = root.findViewById(R.id.tryAgain);
        paidCounterView = root.findViewById(R.id.paidCounterView);
        // The fragment must be created with arguments that hold a serialized ReceiptId under
        // "receiptId". Without arguments, getArguments() returns null and this line throws.
        receiptId = (ReceiptId) getArguments().getSerializable("receiptId");
        tryAgain.setOnClickListener(v -> {
            tryAgain.setVisibility(View.GONE);
            startPayment();
        });
        return root;
    }

    /**
     * Hands the payment to SoftPayClient with a null third argument, then shows only the progress
     * bar. The outcome arrives later as a softPayPaymentDone event.
     */
    private void startPayment() {
        SoftPayClient.getInstance().goSoftPay(getContext(), receiptId, null);
        hideAll();
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideAll() {
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        successText.setVisibility(View.GONE);
        tryAgain.setVisibility(View.GONE);
        paidCounterView.setVisibility(View.GONE);
    }

    /**
     * Also runs on return from the payment app. With no stored transaction a new payment starts. A
     * final COMPLETED state leaves the screen, any other final state shows the error and the retry
     * button, and a non-final state keeps the spinner until an event arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        hideAll();
        List<CardTransaction> transactionList = PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId);
        if (!transactionList.isEmpty()) {
            // Only the first transaction in the list is checked. Its status must match a
            // SoftPayTransactionState name, ignoring case.
            SoftPayTransactionState state = SoftPayTransactionState.fromApi(transactionList.get(0).getStatus());
            if (state.isFinalState()) {
                if (state == SoftPayTransactionState.COMPLETED) {
                    goBack();
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    tryAgain.setVisibility(View.VISIBLE);
                }
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            startPayment();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering and cancelling the pending tick means no event handling or countdown
        // navigation happens while the fragment is paused.
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(decreaseRunnable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        // Non-null event data is treated as error text and shown without the retry button. Null
        // data means the stored transaction is read again to decide the screen.
        if (event.getEventType() == EventType.softPayPaymentDone) {
            hideAll();
            if (event.getData() != null) {
                errorText.setText(event.getData());
                errorText.setVisibility(View.VISIBLE);
            } else {
                List<CardTransaction> transactionList = PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId);
                if (!transactionList.isEmpty()) {
                    SoftPayTransactionState state = SoftPayTransactionState.fromApi(transactionList.get(0).getStatus());
                    if (state.isFinalState()) {
                        if (state == SoftPayTransactionState.COMPLETED) {
                            successText.setVisibility(View.VISIBLE);
                            paidCounterView.setVisibility(View.VISIBLE);
                            // decreaseCounter runs at once, so the view shows 2 right away, then 1
                            // a second later. One more second later the counter is 1, and goBack
                            // runs about two seconds after success.
                            counter = 3;
                            decreaseCounter();
                        } else {
                            errorText.setText(getResources().getString(R.string.failed));
                            errorText.setVisibility(View.VISIBLE);
                            tryAgain.setVisibility(View.VISIBLE);
                        }
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
        // The data of a started event is passed straight to switchApp, which brings the payment
        // app forward.
        if (event.getEventType() == EventType.softPayPaymentStarted) {
            SoftPayClient.getInstance().switchApp(getContext(), event.getData());
        }
    }

    private void decreaseCounter() {
        if (counter > 1) {
            counter--;
            paidCounterView.setText(Integer.toString(counter));
            handler.postDelayed(decreaseRunnable, 1000);
        } else {
            goBack();
        }
    }

    /**
     * Does nothing once the fragment is detached from its activity. Otherwise it either announces
     * a new receipt and pops back to calculatorFragment, which stays on the stack, or pops a
     * single entry, depending on the new-receipt-after-payment setting.
     */
    private void goBack() {
        if (getActivity()!= null) {
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            boolean newReceiptAfterPayment = PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment();
            if (newReceiptAfterPayment) {
                CustomEventSender.sendNewReceiptEvent();
                navController.popBackStack(R.id.calculatorFragment, false);
            } else {
                navController.popBackStack();
            }
        }
    }
}
