/*
 * Payment screen for one receipt. It starts the cloud terminal payment and shows a spinner, an
 * error with a Try again button, or a success text with a short countdown before navigating back.
 * On every resume it first reads the stored card transaction, so a finished payment is not started
 * again. Background results arrive as the comgatePaymentDone event on the main thread while the
 * fragment is resumed. The event only carries an optional error text, so the final state is read
 * again from storage.
 */
package com.braredex.client.comgate.cloud;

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
import com.braredex.client.sumup.storage.CardTransactionStorage;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ComgateCloudPayFragment extends Fragment {
    /**
     * Main-thread handler that drives the one-second countdown; decreaseRunnable is kept in a
     * field so the same Runnable is reposted on each tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable decreaseRunnable = this::decreaseCounter;
    private ProgressBar progressBar;
    private ReceiptId receiptId;
    private TextView errorText;
    private TextView paidCounterView;
    private TextView successText;
    private Button tryAgain;
    private int counter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_comgate_cloud_pay, container, false);
        progressBar = fragmentView.findViewById(R.id.progressBar);
        errorText = fragmentView.findViewById(R.id.errorText);
        successText = fragmentView.findViewById(R.id.successText);
        tryAgain = fragmentView.findViewById(R.id.tryAgain);
        paidCounterView = fragmentView.findViewById(R.id.paidCounterView);

        // Requires a serializable receiptId argument; getArguments() must be non-null.
        receiptId = (ReceiptId) getArguments().getSerializable("receiptId");

        tryAgain.setOnClickListener(v -> {
            tryAgain.setVisibility(View.GONE);
            startPayment();
        });

        return fragmentView;
    }

    /**
     * Each call starts the background run again; processCardPayment re-checks any stored
     * transaction first, so starting while one is pending re-queries it.
     */
    private void startPayment() {
        ComgateCloudClient.getInstance().goComgate(getContext(), receiptId);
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

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, paired with unregister in onPause; an event posted while
        // paused is not delivered, which the storage check below makes up for.
        EventBus.getDefault().register(this);

        hideAll();

        CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
        List<CardTransaction> cardTransactions = cardTransactionStorage.getTransactions(receiptId);
        if (!cardTransactions.isEmpty()) {
            CardTransaction transaction = cardTransactions.get(0);
            ComgateCloudTransactionState status = ComgateCloudTransactionState.fromApi(transaction.getStatus());
            // A final state never restarts the payment here: PAID leaves the screen, anything else
            // waits for Try again.
            if (status.isFinalState()) {
                if (status == ComgateCloudTransactionState.PAID) {
                    goBack();

                } else {
                    errorText.setVisibility(View.VISIBLE);
                    tryAgain.setVisibility(View.VISIBLE);
                }
                return;

            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        // Reached with no stored transaction or with a non-final one, which the background run
        // re-queries.
        startPayment();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.comgatePaymentDone) {
            hideAll();
            // A non-null payload is an error message. Try again is shown with it in this
            // branch.
            if (event.getData() != null) {
                errorText.setText(event.getData());
                errorText.setVisibility(View.VISIBLE);
                tryAgain.setVisibility(View.VISIBLE);
            } else {
                // No error text, so storage decides between paid, failed and still pending.
                CardTransactionStorage cardTransactionStorage = PosApplication.get().getDbStorage().getCardTransactionStorage();
                List<CardTransaction> cardTransaction = cardTransactionStorage.getTransactions(receiptId);

                if (!cardTransaction.isEmpty()) {
                    CardTransaction transaction = cardTransaction.get(0);

                    ComgateCloudTransactionState status = ComgateCloudTransactionState.fromApi(transaction.getStatus());
                    if (status.isFinalState()) {
                        if (status == ComgateCloudTransactionState.PAID) {
                            successText.setVisibility(View.VISIBLE);
                            paidCounterView.setVisibility(View.VISIBLE);
                            // Starting at 3, the countdown shows 2 and then 1, one second apart,
                            // and leaves the screen about two seconds after the payment is
                            // confirmed.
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
     * Does nothing once detached from its activity. With the new-receipt setting on, it sends the
     * new-receipt event and pops back to the calculator screen, keeping it. Otherwise it pops only
     * this screen.
     */
    private void goBack() {
        if (getActivity() != null) {
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            if (PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment()) {
                CustomEventSender.sendNewReceiptEvent();
                navController.popBackStack(R.id.calculatorFragment, false);
            } else {
                navController.popBackStack();
            }
        }
    }
}
