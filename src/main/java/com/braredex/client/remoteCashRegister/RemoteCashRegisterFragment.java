/*
 * Takes remote payment requests meant for this device and turns each one into a stored receipt.
 * The receipt is then paid at once through a card terminal or with the requested payment type. A
 * request is fetched either when the fragment opens with the processPaymentRequest argument or
 * when a websocket message names this device and company. Both paths post processPaymentRequest to
 * paymentHandler on the main thread. doPayment builds the receipt items, stores the receipt and
 * starts the shared RemoteCashRegisterResultSender. checkPaymentStatus polls that sender's state
 * every second to hide the progress bar and reveal the receipt button. onPause stops the polling
 * and the EventBus subscription; onResume registers the subscription again.
 */
package com.braredex.client.remoteCashRegister;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.connector.ConnectorService;
import com.braredex.client.connector.info.Company;
import com.braredex.client.connector.info.item.Item;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.kiosk.KioskCardUtil;
import com.braredex.client.loyalty.LoyaltyCalculator;
import com.braredex.client.order.OrderCreationType;
import com.braredex.client.prepare.DiscountCalc;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.fragment.PrintReceiptUtil;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptCreationMode;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;
import com.braredex.client.receipt.model.ReceiptUtil;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.print.CashDrawerOpenType;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.websocket.deserializer.OnRemoteCashRegisterPaymentRequestMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RemoteCashRegisterFragment extends Fragment {
    /**
     * Boolean argument key; when true, a pending payment request is fetched as soon as the view is
     * created.
     */
    public static final String ARG_PROCESS_PAYMENT_REQUEST = "processPaymentRequest";

    /**
     * Runs processPaymentRequest on the main looper so the fetch starts after the current callback
     * returns.
     */
    Handler paymentHandler;
    /**
     * Kept separate from paymentHandler so onPause and doPayment can cancel only the status
     * polling.
     */
    Handler checkHandler;
    ProgressBar progressBar;
    Button showReceiptButton;

    /**
     * Receipt opened by the show-receipt button; it stays null until checkPaymentStatus sees the
     * finished state.
     */
    ReceiptId receiptIdShow;

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_remote_cash_register, container, false);
        paymentHandler = new Handler(Looper.getMainLooper());
        checkHandler = new Handler(Looper.getMainLooper());
        showReceiptButton = view.findViewById(R.id.showReceiptButton);
        showReceiptButton.setOnClickListener(v -> {
            if (receiptIdShow != null) {
                goToReceiptFragment(receiptIdShow);
            }
        });
        progressBar = view.findViewById(R.id.progressBar);
        // The progress bar starts visible and is hidden only by checkPaymentStatus or by the error
        // and no-payment-type paths.
        progressBar.setVisibility(View.VISIBLE);
        PosApplication.get().getCompanyRefresh().companyRefreshIfRequired();
        KioskCardUtil.initCard(getActivity());
        Bundle bundle = this.getArguments();
        // The flag is removed from the arguments before posting, so a later recreation of the view
        // does not fetch the same request again.
        if (bundle != null && bundle.getBoolean(ARG_PROCESS_PAYMENT_REQUEST, false)) {
            bundle.remove(ARG_PROCESS_PAYMENT_REQUEST);
            paymentHandler.post(this::processPaymentRequest);
        }
        return view;
    }

    /**
     * Sends the error under the "remote-cash-register" tag using the stored API key.
     */
    private void logRemoteCashRegisterError(String message, Exception exception) {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        PosApplication.get().getConnectorService().logError(apiKey, "remote-cash-register", message, exception);
    }

    /**
     * Self-rescheduling poll of the result sender. It reschedules every 1000 ms while the state is
     * neither finished nor error, and stops once either is reached.
     */
    private final Runnable checkPaymentStatus = new Runnable() {
        @Override
        public void run() {
            RemoteCashRegisterResultSender remoteCashRegisterResultSender = RemoteCashRegisterResultSender.getInstance();
            if (remoteCashRegisterResultSender.getState() == RemoteCashRegisterState.finished) {
                // The receipt id is captured only on the first finished poll, when the button
                // becomes visible. A later finished state keeps the earlier id until
                // processPaymentRequest hides the button again.
                if (showReceiptButton.getVisibility() != View.VISIBLE) {
                    showReceiptButton.setVisibility(View.VISIBLE);
                    receiptIdShow = remoteCashRegisterResultSender.getReceiptId();
                }
                progressBar.setVisibility(View.GONE);
            } else if (remoteCashRegisterResultSender.getState() == RemoteCashRegisterState.error) {
                progressBar.setVisibility(View.GONE);
            } else {
                checkHandler.postDelayed(checkPaymentStatus, 1000);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending poll keeps it from touching views while the fragment is paused.
        // Nothing in onResume restarts it; polling begins again only when another request is
        // taken.
        checkHandler.removeCallbacks(checkPaymentStatus);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.websocketMessage) {
            if (event.getMessage() instanceof OnRemoteCashRegisterPaymentRequestMessage) {
                OnRemoteCashRegisterPaymentRequestMessage paymentRequestMessage = (OnRemoteCashRegisterPaymentRequestMessage) event.getMessage();
                SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
                // Messages for another device or company are ignored, so only the matching
                // register fetches the request.
                if (paymentRequestMessage.getDeviceId().equals(settingsStorage.getDeviceId()) && paymentRequestMessage.getCompanyId().equals(settingsStorage.getCompanyId())) {
                    paymentHandler.post(this::processPaymentRequest);
                }
            }
        } else if (event.getEventType() == EventType.refreshReceipts) {
        }
    }

    private void processPaymentRequest() {
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        ConnectorService connectorService = PosApplication.get().getConnectorService();
        // Context is taken before the asynchronous call so the callbacks use the same one for
        // toasts, printing and the drawer.
        Context context = getContext();
        connectorService.remoteCashRegisterTakePaymentRequest(apiKey, paymentRequest -> {
            // A null request means there was nothing to take, and the UI is left unchanged.
            if (paymentRequest != null) {
                // Resets the UI from any earlier payment and starts polling before the payment is
                // attempted, so even a failure ends with the progress bar hidden.
                showReceiptButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                checkHandler.postDelayed(checkPaymentStatus, 1000);
                try {
                    RemoteCashRegisterResultSender remoteCashRegisterResultSender = RemoteCashRegisterResultSender.getInstance();
                    // Skips a duplicate: the same payment id while the sender is still processing
                    // is not paid twice. A new id, or the same id in any other state, is
                    // processed.
                    if (!paymentRequest.getPaymentId().equals(remoteCashRegisterResultSender.getPaymentId()) || remoteCashRegisterResultSender.getState() != RemoteCashRegisterState.processing) {
                        doPayment(context, paymentRequest);
                    }
                } catch (Exception e) {
                    // Any exception thrown by doPayment lands here, such as a missing item, a
                    // missing price or a failed database insert. The payment is then marked as an
                    // error, which also stops the poll on its next run.
                    String error = e.getMessage();
                    Toast.makeText(context, "Error " + error, Toast.LENGTH_SHORT).show();
                    RemoteCashRegisterResultSender.getInstance().updatePayment(paymentRequest.getPaymentId(), RemoteCashRegisterState.error, null, error, 3);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, errorMessage -> {
            // A failure to fetch the request only shows a toast; no state is changed.
            Toast.makeText(context, "Error " + errorMessage, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Builds receipt items from the request, stores the receipt and then either pays it or only
     * stores it, depending on the payment type. Any throw before storing leaves nothing stored.
     */
    private void doPayment(Context context, RemoteCashRegisterPaymentRequest paymentRequest) {
        Company company = PosApplication.get().getSettingsStorage().getCompany();
        List<ReceiptItem> receiptItems = new ArrayList<>();
        // Each payment item yields a "selected" line, an optional discount line linked to it, and
        // then a line per modifier, each with its own optional discount. For example, quantity 2
        // with one discounted modifier and an item discount gives four lines: item, item discount,
        // modifier, modifier discount.
        for (PaymentItem paymentItem : paymentRequest.getItems()) {
            Item item = company.getItemByItemId(paymentItem.getItemId());
            if (item == null) {
                throw new RuntimeException("Missing sale item");
            }
            BigDecimal pricePerItem = paymentItem.getPricePerItem();
            if (pricePerItem == null) {
                throw new RuntimeException("No price defined for item " + item.getText());
            }
            ReceiptItemId receiptItemId = ReceiptItemId.fromUUID(UUID.randomUUID());
            // A fresh random id per line lets discount and modifier lines point back to this line
            // as their parent.
            receiptItems.add(ReceiptItem.createItem(receiptItemId, item.getItemId(), item.getText(), pricePerItem, paymentItem.getQuantity(), company.getTax(item.getTaxId()), item.getmCode(), item.getColor(), ReceiptItemType.selected, paymentItem.getNote(), null));
            if (paymentItem.getDiscount() != null) {
                // The discount becomes its own line with quantity one, linked to the item line and
                // taxed with the item's tax.
                receiptItems.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()), null, paymentItem.getDiscountNote(), paymentItem.getDiscount(), BigDecimal.ONE, company.getTax(item.getTaxId()), null, null, ReceiptItemType.discount, "", receiptItemId));
            }
            for (PaymentItemModifier paymentItemModifier : paymentItem.getModifiers()) {
                Item modifier = company.getItemByItemId(paymentItemModifier.getItemId());
                if (modifier == null) {
                    throw new RuntimeException("Missing modifier item");
                }
                if (paymentItemModifier.getPricePerItem() == null) {
                    throw new RuntimeException("No price defined for modifier " + item.getText());
                }
                ReceiptItemId modifierItemId = ReceiptItemId.fromUUID(UUID.randomUUID());
                // Modifier lines reuse the parent item's quantity, not a quantity of their own,
                // and are linked to the item line.
                receiptItems.add(ReceiptItem.createItem(modifierItemId, modifier.getItemId(), modifier.getText(), paymentItemModifier.getPricePerItem(), paymentItem.getQuantity(), company.getTax(modifier.getTaxId()), modifier.getmCode(), modifier.getColor(), ReceiptItemType.modifier, "", receiptItemId));
                if (paymentItemModifier.getDiscount() != null) {
                    // A modifier discount is linked to the modifier line, not to the item line.
                    receiptItems.add(ReceiptItem.createItem(ReceiptItemId.fromUUID(UUID.randomUUID()), null, "", paymentItemModifier.getDiscount(), BigDecimal.ONE, company.getTax(modifier.getTaxId()), null, null, ReceiptItemType.discount, "", modifierItemId));
                }
            }
        }

        // Gain points are set on the items before the balance is computed, so getSumPoints below
        // sees them.
        LoyaltyCalculator.updateGainPoints(receiptItems);
        BigDecimal loyaltyPoints = null;
        if (paymentRequest.getLoyaltyPoints() != null) {
            loyaltyPoints = paymentRequest.getLoyaltyPoints();
            // Loyalty discounts are suggested only when no discount line exists yet. Otherwise the
            // balance from the request is kept unchanged.
            if (!DiscountCalc.isAnyDiscount(receiptItems)) {
                LoyaltyCalculator.SumPoints sumPoints = LoyaltyCalculator.getSumPoints(receiptItems);
                // The receipt's point balance is the request balance plus the sum of positive and
                // the sum of negative point changes. The suggestion still receives the original
                // request balance.
                loyaltyPoints = loyaltyPoints.add(sumPoints.getSumPlus()).add(sumPoints.getSumMinus());
                receiptItems.addAll(LoyaltyCalculator.suggestDiscounts(receiptItems, paymentRequest.getLoyaltyPoints(), getContext()));
            }
        }
        // A bill id always selects payBill. Without one, orders are created when the request says
        // so, or when it is silent and the device setting is billAndReceipt.
        ReceiptCreationMode receiptCreationMode = ReceiptCreationMode.none;
        if (paymentRequest.getBillId() != null) {
            receiptCreationMode = ReceiptCreationMode.payBill;
        } else {
            Boolean createOrders = paymentRequest.getCreateOrders();
            if (createOrders == null) {
                createOrders = PosApplication.get().getSettingsStorage().getOrderCreationType() == OrderCreationType.billAndReceipt;
            }
            if (createOrders) {
                receiptCreationMode = ReceiptCreationMode.createOrders;
            }
        }
        // The receipt uses the company currency, not the per-item currency from the request.
        Receipt receipt = ReceiptFactory.createPreparedReceipt(receiptItems, company.getCurrency(), null, paymentRequest.getCustomerName(), null, null, null, paymentRequest.getCustomerId(), loyaltyPoints, paymentRequest.getBillId(), receiptCreationMode);
        try {
            PosApplication.get().getDbStorage().getReceiptStorage().store(receipt);
        } catch (DbInsertException e) {
            throw new RuntimeException("Cannot create receipt " + e.getMessage());
        }
        // With no payment type, the receipt is only stored. The result sender is not started, so
        // polling is stopped and the progress bar hidden.
        if (paymentRequest.getPaymentType() != null) {
            // The sender is started before payment so the poll can follow this payment id and
            // receipt.
            RemoteCashRegisterResultSender.getInstance().start(paymentRequest.getPaymentId(), receipt.getReceiptId());
            // A card payment goes to the terminal only when one is connected; otherwise it is
            // settled directly like any other type.
            if (paymentRequest.getPaymentType() == PaymentType.CARD && Util.isCardTerminalConnected(getContext())) {
                KioskCardUtil.startTransaction(getActivity(), receipt, null);
            } else {
                // Direct settlement: the receipt is validated with the requested type, the drawer
                // opens when the setting is cashCard, and the receipt is queued for sending. The
                // result sender is then told of success, and the receipt is printed if auto-print
                // is on.
                ReceiptUtil.setPaymentTypeAndValidate(getContext(), receipt.getReceiptId(), paymentRequest.getPaymentType());
                if (PrintStorage.getInstance(context).getOpenDrawer() == CashDrawerOpenType.cashCard) {
                    GeneralPrint.getInstance(context).openDrawer();
                }
                ReceiptSender.enqueueWork(context);
                RemoteCashRegisterResultSender.getInstance().afterSuccess(receipt.getReceiptId());
                if (PrintStorage.getInstance(context).isAutoPrint()) {
                    PrintReceiptUtil.print(context, receipt.getReceiptId(), false, null);
                }
            }
        } else {
            checkHandler.removeCallbacks(checkPaymentStatus);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the receipt screen for the given id; it does nothing when the fragment is detached.
     */
    private void goToReceiptFragment(ReceiptId receiptId) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        // The id is passed through the activity-scoped ReceiptModel rather than navigation
        // arguments, so the receipt fragment reads it from the shared model.
        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
        receiptModel.setReceiptId(receiptId);
        NavController navController = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);
        // Pops back to the start destination but keeps it, so Back from the receipt returns to the
        // start screen.
        NavOptions.Builder builder = new NavOptions.Builder().setPopUpTo(navController.getGraph().getStartDestination(), false);
        navController.navigate(R.id.receiptFragment, null, builder.build());
    }
}
