/*
 * Shows the progress and outcome of a card payment for one receipt, taking the receipt id from the
 * fragment arguments and running the payment through TeyaClient. On each resume it registers for
 * EventBus events and checks the first stored card transaction for that receipt. If there is none,
 * a payment starts; a non-final status shows the processing views; a successful final status
 * navigates back; any other final status shows the error text and retry button. While resumed,
 * teyaPaymentDone events re-check the stored transaction the same way, and teyaStatusUpdate events
 * fill the status line. A success seen through an event counts down on the main-thread handler
 * before leaving.
 */
package com.braredex.client.teya;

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
import com.braredex.client.teya.connector.ProgressStatus;
import com.braredex.client.teya.connector.TeyaPaymentStatus;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TeyaFragment extends Fragment {

    private ProgressBar progressBar;
    private Button cancelPayment;
    private Button tryAgain;
    private TextView errorText;
    private TextView successText;
    private TextView paidCounterView;
    private TextView statusView;

    /**
     * Bound to the main looper so each countdown tick runs on the UI thread, where the counter
     * view is updated.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one field so each countdown tick posts the same method reference instead of creating
     * a new lambda.
     */
    private final Runnable decreaseRunnable = this::decreaseCounter;

    /**
     * Seconds left before leaving after a successful payment: set to 3 in onEvent and lowered by
     * decreaseCounter.
     */
    private int counter = 0;
    private ReceiptId receiptId;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_teya, container, false);

        progressBar = rootView.findViewById(R.id.progressBar);
        errorText = rootView.findViewById(R.id.errorText);
        successText = rootView.findViewById(R.id.successText);
        tryAgain = rootView.findViewById(R.id.tryAgain);
        cancelPayment = rootView.findViewById(R.id.cancelPayment);
        paidCounterView = rootView.findViewById(R.id.paidCounterView);
        statusView = rootView.findViewById(R.id.statusView);

        // getArguments() must be non-null and hold a ReceiptId under "receiptId", or this line
        // throws. Every payment, cancel and database lookup below uses this id.
        receiptId = (ReceiptId) getArguments().getSerializable("receiptId");

        // Retry hides its own button and starts a new payment, which also resets the other views.
        tryAgain.setOnClickListener(v -> {
            tryAgain.setVisibility(View.GONE);
            startPayment();
        });

        // Only the cancel button is hidden here; the rest of the screen changes only when later
        // events report the outcome.
        cancelPayment.setOnClickListener(v -> {
            cancelPayment.setVisibility(View.GONE);
            TeyaClient.getInstance().cancelTransaction(getContext(), receiptId);
        });

        return rootView;
    }

    /**
     * The payment is started before the views are reset. Whatever error or success views were
     * showing, the screen ends up with just the spinner and the cancel button.
     */
    private void startPayment() {
        TeyaClient.getInstance().goTeya(getContext(), receiptId, null);
        hideAll();
        showProcessing();
    }

    private void showProcessing() {
        progressBar.setVisibility(View.VISIBLE);
        cancelPayment.setVisibility(View.VISIBLE);
    }

    /**
     * Blanks the screen: every outcome view is gone and the status line is emptied. Callers then
     * show only the views of the new state.
     */
    private void hideAll() {
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        successText.setVisibility(View.GONE);
        tryAgain.setVisibility(View.GONE);
        cancelPayment.setVisibility(View.GONE);
        paidCounterView.setVisibility(View.GONE);
        statusView.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so events arrive only while resumed. An
        // outcome reached while paused is found by the database check below.
        EventBus.getDefault().register(this);

        hideAll();

        // Only the first stored transaction for the receipt is consulted. An empty list means no
        // payment has been tried yet, so one is started.
        List<CardTransaction> transactions = PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId);
        if (!transactions.isEmpty()) {
            TeyaPaymentStatus statusEnum = TeyaPaymentStatus.fromApi(transactions.get(0).getStatus());
            if (statusEnum.isFinal()) {
                // An already successful payment leaves at once, without the countdown.
                if (statusEnum == TeyaPaymentStatus.SUCCESSFUL) {
                    goBack();
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    tryAgain.setVisibility(View.VISIBLE);
                }
            } else {
                showProcessing();
            }
        } else {
            startPayment();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final Event event) {
        // Non-null event data is taken as an error message and shown as is. Otherwise the outcome
        // is read from the stored transaction, as in onResume.
        if (event.getEventType() == EventType.teyaPaymentDone) {
            hideAll();
            if (event.getData() != null) {
                errorText.setText(event.getData());
                errorText.setVisibility(View.VISIBLE);
            } else {
                List<CardTransaction> transactions = PosApplication.get().getDbStorage().getCardTransactionStorage().getTransactions(receiptId);
                if (!transactions.isEmpty()) {
                    TeyaPaymentStatus statusEnum = TeyaPaymentStatus.fromApi(transactions.get(0).getStatus());
                    if (statusEnum.isFinal()) {
                        if (statusEnum == TeyaPaymentStatus.SUCCESSFUL) {
                            successText.setVisibility(View.VISIBLE);
                            paidCounterView.setVisibility(View.VISIBLE);
                            // The counter is lowered before it is shown. decreaseCounter at 3
                            // shows "2" and waits 1 s, at 2 it shows "1" and waits 1 s, and at 1
                            // it calls goBack: about two seconds in all.
                            counter = 3;
                            decreaseCounter();
                        } else {
                            // errorText keeps any message set by an earlier event, so the failure
                            // string is set explicitly here.
                            errorText.setText(getResources().getString(R.string.failed));
                            errorText.setVisibility(View.VISIBLE);
                            tryAgain.setVisibility(View.VISIBLE);
                        }
                    } else {
                        showProcessing();
                    }
                } else {
                    showProcessing();
                }
            }
        }
        if (event.getEventType() == EventType.teyaStatusUpdate) {
            // The raw status string is mapped through ProgressStatus to a localized description.
            // requireContext throws if the fragment is detached.
            statusView.setText(ProgressStatus.fromApi(event.getData()).getDescription(requireContext()));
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
     * Does nothing once the fragment has no activity. If the setting asks for a new receipt after
     * payment, it sends the new-receipt event and pops back to the calculator screen, keeping that
     * screen. Otherwise it pops a single entry.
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
