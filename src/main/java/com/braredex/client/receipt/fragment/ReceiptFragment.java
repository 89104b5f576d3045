/*
 * Shows the receipt whose id sits in the activity-scoped ReceiptModel, renders its printed text,
 * and lets the user pay it by cash, card or another configured payment type, or act on it from the
 * options menu. onCreateView wires the views and may start a payment at once for a fresh prepared
 * receipt. onCreateOptionsMenu observes the receipt id, and each change runs refresh, which
 * redraws the text, payment buttons, warnings and menu visibility; refreshReceipts events on the
 * EventBus, registered in onResume and unregistered in onPause, do the same. The payment handlers
 * write to ReceiptStorage, send a refresh broadcast and enqueue ReceiptSender.
 * allowToModifyReceipt, set in refreshPaymentButtons, decides whether payment buttons and note or
 * buyer edits are open without a rights check.
 */
package com.braredex.client.receipt.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.Edition;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.calculator.CalculatorModel;
import com.braredex.client.cd.sender.CustomEventSender;
import com.braredex.client.comgate.ComgatePaymentFragment;
import com.braredex.client.comgate.cloud.ComgateCloudClient;
import com.braredex.client.connector.PDFReceiptDownload;
import com.braredex.client.connector.info.FiscalMode;
import com.braredex.client.country.CountryService;
import com.braredex.client.country.impl.SlovakCountry;
import com.braredex.client.customer.model.CustomerModel;
import com.braredex.client.dialog.QrCodeDialog;
import com.braredex.client.dialog.ReturnCashDialog;
import com.braredex.client.elcom.ElcomPrint;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.gptom.GpTomClient;
import com.braredex.client.gptom.appswitch.GpTomAppSwitchClient;
import com.braredex.client.mypos.MyPosActivity;
import com.braredex.client.mypos.MyPosFactory;
import com.braredex.client.print.GeneralPrint;
import com.braredex.client.print.PDFPrint;
import com.braredex.client.print.paper.Paper;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.generator.ReceiptPrint;
import com.braredex.client.receipt.model.FiscalStatus;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptUtil;
import com.braredex.client.receipt.model.ReceiptValidity;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.report.TestUserDialog;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.braredex.client.settings.PaymentMode;
import com.braredex.client.settings.SettingsStorage;
import com.braredex.client.settings.paymentType.PaymentTypeConfiguration;
import com.braredex.client.settings.print.CashDrawerOpenType;
import com.braredex.client.settings.print.PrintStorage;
import com.braredex.client.softpay.SoftPay;
import com.braredex.client.softpay.SoftPayClient;
import com.braredex.client.sunmi.nexo.NexoCard;
import com.braredex.client.teya.Teya;
import com.braredex.client.teya.TeyaClient;
import com.braredex.client.teyasdk.TeyaSdkClient;
import com.braredex.client.viva.VivaClient;
import com.braredex.client.viva.VivaPaymentFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every lookup of ReceiptModel goes through requireActivity(), so the receipt id is shared with
 * the other fragments of the same activity, not owned by this one.
 */
public class ReceiptFragment extends Fragment {

    /**
     * Argument key; when true the receipt was just created here, and only then may a finished
     * payment jump straight to a new receipt. Missing arguments count as false.
     */
    public static final String CREATED_BUNDLE = "created";
    /**
     * Argument key; missing arguments count as true, and the button still needs the matching
     * setting in refresh to appear.
     */
    public static final String SHOW_NEW_RECEIPT_BUTTON = "showNewReceiptButton";

    /**
     * Six payment buttons in three lines with a left and a right column, filled from the payment
     * type configuration by configurePaymentButton.
     */
    private Button buttonLeft1;
    private Button buttonLeft2;
    private Button buttonLeft3;
    private Button buttonRight1;
    private Button buttonRight2;
    private Button buttonRight3;
    private Button buttonPrint;
    private Button buttonNewReceipt;
    private Button buttonShare;
    /**
     * Read by goCash, goCard and goOther: together with the new-receipt-after-payment setting it
     * decides whether goToNewReceipt(true) follows a payment.
     */
    boolean justCreated;
    /**
     * Combined with SettingsStorage.isShowNewReceiptButton in refresh; both must be true for the
     * new receipt button to take space.
     */
    boolean showNewReceiptButton;

    private LinearLayout paymentInfoExt2;
    private LinearLayout paymentInfoExt;
    private LinearLayout paymentInfo;

    private TextView receiptText;
    private ImageView warningIcon;
    private TextView warningText;
    private LinearLayout warningLayout;
    private TextView paymentTotal;
    private TextView selectPaymentInfoText;

    /**
     * Registered only in the MYPOS edition with the new-receipt-after-payment setting on;
     * otherwise it stays null and goCard starts MyPosActivity without result handling.
     */
    private ActivityResultLauncher<Intent> myPosResultLauncher;
    /**
     * Set by refreshPaymentButtons; when false the note and buyer menu actions first ask for the
     * updateReceipt right through TestUserDialog.
     */
    private boolean allowToModifyReceipt = false;

    private MenuItem printLast;
    private MenuItem addNumberToReceipt;
    private MenuItem cancelReceipt;
    private MenuItem menuAddNote;
    /**
     * Menu items shown or hidden together in refresh depending on whether the receipt is prepared.
     * All menu fields are null until onCreateOptionsMenu runs, which is why refresh checks them
     * for null.
     */
    private List<MenuItem> receiptMenuItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu would not run, and that method also installs the
        // receipt id observer that drives refresh.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_receipt, container, false);

        // With no arguments justCreated is false while showNewReceiptButton is true; the two
        // defaults differ on purpose of the getBoolean fallbacks.
        justCreated = getArguments() != null && getArguments().getBoolean(CREATED_BUNDLE, false);
        showNewReceiptButton = getArguments() == null || getArguments().getBoolean(SHOW_NEW_RECEIPT_BUTTON, true);

        selectPaymentInfoText = root.findViewById(R.id.selectPaymentInfoText);
        receiptText = root.findViewById(R.id.receiptText);

        buttonPrint = root.findViewById(R.id.buttonPrint);

        // Activity scope makes this the same model instance the calculator and other fragments
        // read and write.
        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);

        // The id is read at click time, not captured, so the button always prints whatever receipt
        // the model currently holds; a null id does nothing.
        buttonPrint.setOnClickListener(view -> {
            ReceiptId receiptId = receiptModel.getReceiptIdData().getValue();
            if (receiptId != null)
                PrintReceiptUtil.print(getContext(), receiptId);
        });

        buttonNewReceipt = root.findViewById(R.id.buttonNewReceipt);
        // true sends the new receipt event before leaving, unlike the silent exit from onResume.
        buttonNewReceipt.setOnClickListener(view -> goToNewReceipt(true));

        buttonShare = root.findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(view -> shareReceipt());

        paymentInfoExt2 = root.findViewById(R.id.paymentInfoExt2);
        paymentInfoExt = root.findViewById(R.id.paymentInfoExt);
        paymentInfo = root.findViewById(R.id.paymentInfo);

        buttonLeft1 = root.findViewById(R.id.left1);
        buttonLeft2 = root.findViewById(R.id.left2);
        buttonLeft3 = root.findViewById(R.id.left3);
        buttonRight1 = root.findViewById(R.id.right1);
        buttonRight2 = root.findViewById(R.id.right2);
        buttonRight3 = root.findViewById(R.id.right3);

        // The observer does not exist yet at this point, so the current value is read directly to
        // set up the payment buttons before the first refresh.
        ReceiptId receiptId = receiptModel.getReceiptIdData().getValue();
        Receipt receipt = null;
        if (receiptId != null) {
            receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        }
        // With a null receipt modification is allowed only by the updateReceipt right or when no
        // last valid receipt exists for the receipt code.
        refreshPaymentButtons(receipt);

        warningIcon = root.findViewById(R.id.warningIcon);
        warningText = root.findViewById(R.id.warningText);
        warningLayout = root.findViewById(R.id.warning);
        // Tapping the warning bar enqueues ReceiptSender again, giving the user a manual retry for
        // sending.
        warningLayout.setOnClickListener(view -> ReceiptSender.enqueueWork(getContext()));

        paymentTotal = root.findViewById(R.id.paymentTotal);
        // The total label doubles as a shortcut to the options menu.
        paymentTotal.setOnClickListener(view -> {
            if (getActivity() != null)
                getActivity().openOptionsMenu();
        });

        // Opening a receipt whose fiscalisation failed fatally resets it to errorRetry and
        // enqueues sending, but only while a fiscal mode is active.
        if (receipt != null && Fiscal.getFiscalMode() != FiscalMode.none && receipt.getFiscalStatus() == FiscalStatus.errorFatal) {
            PosApplication.get().getDbStorage().getReceiptStorage().updateReceiptFiscalStatus(receipt.getReceiptId(), FiscalStatus.errorRetry, null, null);
            ReceiptSender.enqueueWork(getContext());
        }

        // registerForActivityResult has to be called while the fragment is being created, before
        // it is started, so the launcher is set up here rather than in goCard.
        if (Edition.getEdition() == Edition.MYPOS) {
            if (PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment()) {
                myPosResultLauncher = registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            // Only TRANSACTION_OK leads to a new receipt. The setting is checked
                            // again because it may have changed while the payment activity was
                            // open.
                            if (result.getResultCode() == MyPosActivity.TRANSACTION_OK) {
                                if (PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment()) {
                                    CustomEventSender.sendNewReceiptEvent();
                                    // popBackStack with inclusive false returns to the calculator
                                    // and keeps it on the stack, dropping everything above it
                                    // including this fragment.
                                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                                    navController.popBackStack(R.id.calculatorFragment, false);
                                }
                            }
                        }
                );
            }
        }

        // A prepared receipt still of type UNKNOWN is switched to PREPARED before any payment
        // starts, so the condition fails the next time the view is built and the default payment
        // is not started twice.
        if (receiptId != null && receipt.getValidity() == ReceiptValidity.prepared && receipt.getPaymentType() == PaymentType.UNKNOWN) {
            PaymentMode paymentMode = PosApplication.get().getSettingsStorage().getPaymentMode();
            PosApplication.get().getDbStorage().getReceiptStorage().updateReceipt(receiptId, null, null, PaymentType.PREPARED, null);

            // Only the default cash or default card modes start a payment on their own; any other
            // mode waits for a button press.
            if (paymentMode == PaymentMode.defaultCash)
                goCash();
            else if (paymentMode == PaymentMode.defaultCard)
                goCard();
        }

        return root;
    }

    /**
     * Modification is allowed when the user holds updateReceipt, no last valid receipt exists, the
     * receipt is the last valid one, or it is still prepared. lastValidReceiptId.equals is reached
     * only when the null test before it failed, so it is non-null there. Example: an older paid
     * receipt viewed without the right gets the empty configuration, so every line is hidden and
     * every button disabled.
     */
    private void refreshPaymentButtons(Receipt forceReceipt) {
        ReceiptId lastValidReceiptId = PosApplication.get().getDbStorage().getReceiptStorage()
                .getLastValidReceiptIdByDate(PosApplication.get().getSettingsStorage().getReceiptCode());

        allowToModifyReceipt = RightUtil.testRight(new Right[]{Right.updateReceipt})
                || lastValidReceiptId == null
                || (forceReceipt != null && lastValidReceiptId.equals(forceReceipt.getReceiptId()))
                || (forceReceipt != null && forceReceipt.getValidity() == ReceiptValidity.prepared);

        PaymentTypeConfiguration paymentTypeConfiguration;
        if (allowToModifyReceipt)
            paymentTypeConfiguration = PosApplication.get().getSettingsStorage().getPaymentTypeConfiguration();
        else
            paymentTypeConfiguration = PaymentTypeConfiguration.createEmpty();

        // The line numbers 3, 2 and 1 must match the containers paymentInfoExt2, paymentInfoExt
        // and paymentInfo.
        configureLayout(paymentTypeConfiguration, paymentInfoExt2, 3);
        configureLayout(paymentTypeConfiguration, paymentInfoExt, 2);
        configureLayout(paymentTypeConfiguration, paymentInfo, 1);

        // true picks the left column of a line and false the right one; each button maps to one
        // (line, column) slot.
        configurePaymentButton(getContext(), paymentTypeConfiguration, buttonLeft1, 1, true);
        configurePaymentButton(getContext(), paymentTypeConfiguration, buttonLeft2, 2, true);
        configurePaymentButton(getContext(), paymentTypeConfiguration, buttonLeft3, 3, true);
        configurePaymentButton(getContext(), paymentTypeConfiguration, buttonRight1, 1, false);
        configurePaymentButton(getContext(), paymentTypeConfiguration, buttonRight2, 2, false);
        configurePaymentButton(getContext(), paymentTypeConfiguration, buttonRight3, 3, false);
    }

    /**
     * GONE, unlike INVISIBLE, also frees the space the line would take.
     */
    private void configureLayout(PaymentTypeConfiguration paymentTypeConfiguration, LinearLayout layout, int line) {
        if (paymentTypeConfiguration.isEnabledLine(line))
            layout.setVisibility(View.VISIBLE);
        else
            layout.setVisibility(View.GONE);
    }

    private void configurePaymentButton(Context context, PaymentTypeConfiguration paymentTypeConfiguration, Button button, int line, boolean left) {
        // An enabled slot gets its color, title and a listener chosen by payment type: CASH goes
        // to goCash, CARD to goCard, and every other type to goOther with that type captured in
        // the lambda.
        if (paymentTypeConfiguration.isEnabled(line, left)) {
            button.setBackgroundTintList(ContextCompat.getColorStateList(context, paymentTypeConfiguration.getColor(line, left)));
            button.setText(paymentTypeConfiguration.getTitle(context, line, left));

            PaymentType paymentType = paymentTypeConfiguration.getPaymentType(line, left);
            if (paymentType == PaymentType.CASH)
                button.setOnClickListener(v -> goCash());
            else if (paymentType == PaymentType.CARD)
                button.setOnClickListener(v -> goCard());
            else
                button.setOnClickListener(v -> goOther(paymentType));

            button.setEnabled(true);
        }
        else {
            // A disabled slot keeps its last listener, but a disabled button does not deliver
            // clicks, so the gray tint and empty text are all that change visibly.
            button.setEnabled(false);
            button.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.secondaryButton));
            button.setText("");
        }

    }

    /**
     * Subscribes to the EventBus each time the fragment resumes; onPause unregisters, keeping the
     * two calls paired.
     */
    @Override
    public void onResume() {
        super.onResume();

        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);

        // With no receipt selected there is nothing to show, so the fragment leaves right away
        // without sending a new receipt event.
        if (receiptModel.getReceiptIdData().getValue() == null) {
            goToNewReceipt(false);
        }

        EventBus.getDefault().register(this);
    }

    /**
     * For a non-null id it reloads the receipt from storage, rebuilds the payment buttons and
     * regenerates the receipt text; for null it clears the text and hides the add-number item and
     * the warning.
     */
    private void refresh(ReceiptId receiptId) {
        if (receiptId != null) {
            Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);

            refreshPaymentButtons(receipt);

            Paper paper = ReceiptPrint.generateReceiptPaper(getContext(), receiptId, false);
            StringBuilder sb = new StringBuilder();
            paper.generateText(sb, getContext());

            receiptText.setText(sb.toString());

            // Adding a number is offered only for unnumbered receipts.
            if (addNumberToReceipt != null)
                addNumberToReceipt.setVisible(receipt.getValidity() == ReceiptValidity.unnumbered);

            // Cancelling is offered for every validity except deleted and prepared.
            if (receipt.getValidity() == ReceiptValidity.deleted || receipt.getValidity() == ReceiptValidity.prepared) {
                if (cancelReceipt != null)
                    cancelReceipt.setVisible(false);
            }
            else {
                if (cancelReceipt != null)
                    cancelReceipt.setVisible(true);
            }

            SettingsStorage settingsStorage = PosApplication.get().getSettingsStorage();
            // A prepared receipt shows the select-payment prompt and hides the receipt text.
            // Buttons enabled in settings become INVISIBLE so they keep their place and the layout
            // does not jump when the receipt is paid and they turn VISIBLE; disabled ones are GONE
            // in both states.
            if (receipt.getValidity() == ReceiptValidity.prepared) {
                selectPaymentInfoText.setVisibility(View.VISIBLE);
                receiptText.setVisibility(View.INVISIBLE);

                if (settingsStorage.isShowPrintButton())
                    buttonPrint.setVisibility(View.INVISIBLE);
                else
                    buttonPrint.setVisibility(View.GONE);

                if (settingsStorage.isShowShareButton())
                    buttonShare.setVisibility(View.INVISIBLE);
                else
                    buttonShare.setVisibility(View.GONE);

                if (settingsStorage.isShowNewReceiptButton() && showNewReceiptButton)
                    buttonNewReceipt.setVisibility(View.INVISIBLE);
                else
                    buttonNewReceipt.setVisibility(View.GONE);

                // Everything in receiptMenuItems except the note item is hidden, so a note can
                // still be added before payment.
                if (receiptMenuItems != null) {
                    for (MenuItem item : receiptMenuItems) {
                        if (item != menuAddNote)
                            item.setVisible(false);
                    }
                }
            }
            else {
                selectPaymentInfoText.setVisibility(View.GONE);
                receiptText.setVisibility(View.VISIBLE);

                if (settingsStorage.isShowPrintButton())
                    buttonPrint.setVisibility(View.VISIBLE);
                else
                    buttonPrint.setVisibility(View.GONE);

                if (settingsStorage.isShowShareButton())
                    buttonShare.setVisibility(View.VISIBLE);
                else
                    buttonShare.setVisibility(View.GONE);

                if (settingsStorage.isShowNewReceiptButton() && showNewReceiptButton)
                    buttonNewReceipt.setVisibility(View.VISIBLE);
                else
                    buttonNewReceipt.setVisibility(View.GONE);

                // After payment every receipt menu item returns, including the note item left
                // visible above.
                if (receiptMenuItems != null) {
                    for (MenuItem item : receiptMenuItems) {
                        item.setVisible(true);
                    }
                }
            }

            // The country warning wins over the fiscal one; the country service returns an empty
            // string when it has nothing, while the fiscal check returns null.
            String countryWarning = CountryService.getInstance().getWarning(receipt);
            if (!countryWarning.isEmpty()) {
                warningLayout.setVisibility(View.VISIBLE);
                warningIcon.setVisibility(View.VISIBLE);
                warningText.setText(countryWarning);
            }
            else {
                String fiscalWarning = Fiscal.getFiscalWarning(receipt);
                if (fiscalWarning != null) {
                    warningLayout.setVisibility(View.VISIBLE);
                    warningIcon.setVisibility(View.VISIBLE);
                    warningText.setText(fiscalWarning);
                }
                else {
                    warningLayout.setVisibility(View.GONE);
                    warningIcon.setVisibility(View.GONE);
                    warningText.setText("");
                }
            }

            // The total's background follows the payment type's color. Example: a refund of -12.50
            // compares below zero and gets the negative text color; 0 or any positive amount gets
            // grayText.
            paymentTotal.setText(ReceiptPrint.getAmountText(receiptId));
            paymentTotal.setBackgroundColor(getResources().getColor(receipt.getPaymentType().getReceiptItemColor()));
            if (receipt.getAmount().compareTo(BigDecimal.ZERO) < 0)
                paymentTotal.setTextColor(getContext().getResources().getColor(R.color.negative));
            else
                paymentTotal.setTextColor(getContext().getResources().getColor(R.color.grayText));
        }
        else {
            receiptText.setText("");
            if (addNumberToReceipt != null)
                addNumberToReceipt.setVisible(false);
            warningLayout.setVisibility(View.GONE);
            warningIcon.setVisibility(View.GONE);
            warningText.setText("");
        }
    }

    /**
     * Delivered on the main thread, so refresh may touch views directly; only refreshReceipts
     * events are handled, and the id is read fresh from the model each time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.refreshReceipts) {
            ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
            ReceiptId receiptId = receiptModel.getReceiptIdData().getValue();

            refresh(receiptId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
        // Removes the observer added in onCreateOptionsMenu, so a menu recreated after resuming
        // does not leave a second observer behind.
        receiptModel.getReceiptIdData().removeObservers(this);

        EventBus.getDefault().unregister(this);

        // On the ELCOM edition both customer display lines are overwritten with a single space
        // when the receipt screen is left.
        if (Edition.getEdition() == Edition.ELCOM) {
            ElcomPrint elcomPrint = PosApplication.get().getElcomPrint();
            // clear both lines on client display
            elcomPrint.showOnDisplay(" ", 1);
            elcomPrint.showOnDisplay(" ", 2);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.receipt_menu, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);

        // These items are kept so refresh can change their visibility later.
        printLast = menu.findItem(R.id.menu_print_last_card_transaction);
        addNumberToReceipt = menu.findItem(R.id.menu_add_receipt_number);
        cancelReceipt = menu.findItem(R.id.menu_cancel_receipt);

        receiptMenuItems = new ArrayList<>();
        receiptMenuItems.add(menu.findItem(R.id.menu_print));
        receiptMenuItems.add(menu.findItem(R.id.menu_eco_print));
        receiptMenuItems.add(menu.findItem(R.id.menu_share));
        receiptMenuItems.add(menu.findItem(R.id.menu_pdf_receipt));
        // The note item is in the list and also kept on its own, so refresh can leave it visible
        // for prepared receipts.
        menuAddNote = menu.findItem(R.id.menu_add_note);
        receiptMenuItems.add(menuAddNote);
        receiptMenuItems.add(menu.findItem(R.id.menu_add_buyer));

        // Reprinting the last card transaction is offered only in the MYPOS edition.
        if (Edition.getEdition() == Edition.MYPOS) {
            printLast.setVisible(true);
        }
        else
            printLast.setVisible(false);

        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
        // LiveData hands the current id to a new observer once the fragment is active, so refresh
        // runs now that the menu items exist and then on every later change.
        receiptModel.getReceiptIdData().observe(this, receiptId -> refresh(receiptId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();

        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
        ReceiptId receiptId = receiptModel.getReceiptIdData().getValue();
        // With no receipt selected every menu action is consumed and does nothing.
        if (receiptId == null)
            return true;

        switch (item.getItemId()) {
            case R.id.menu_print:
                PrintReceiptUtil.print(getContext(), receiptId, false, PrintReceiptUtil.PrintType.standard);
                return true;
            case R.id.menu_eco_print:
                PrintReceiptUtil.print(getContext(), receiptId, false, PrintReceiptUtil.PrintType.eco);
                return true;
            case R.id.menu_share:
                shareReceipt();
                return true;
            case R.id.menu_print_last_card_transaction:
                MyPosFactory.getMyPos().printLastReceipt(getContext());
                return true;
            // Without the right checked in refreshPaymentButtons, the note is edited only after
            // TestUserDialog confirms a user with updateReceipt.
            case R.id.menu_add_note:
                if (receiptId != null) {
                    if (allowToModifyReceipt)
                        addNote(receiptId, receiptStorage);
                    else {
                        TestUserDialog testUserDialog = TestUserDialog.create(new Right[]{Right.updateReceipt});
                        testUserDialog.setOnAllowed(result -> addNote(receiptId, receiptStorage));
                        if (getActivity() != null)
                            testUserDialog.show(getActivity());
                    }
                }
                return true;
            // Same rights check as the note, but around addBuyer.
            case R.id.menu_add_buyer:
                if (allowToModifyReceipt)
                    addBuyer(receiptId, receiptStorage);
                else {
                    TestUserDialog testUserDialog = TestUserDialog.create(new Right[]{Right.updateReceipt});
                    testUserDialog.setOnAllowed(result -> addBuyer(receiptId, receiptStorage));
                    if (getActivity() != null)
                        testUserDialog.show(getActivity());
                }
                return true;
            // The receipt number is read before the download starts, so the completion callback
            // can name the file, e.g. number A12 gives A12.pdf; download errors are shown as a
            // short toast.
            case R.id.menu_pdf_receipt:
                if (PDFPrint.isSupported() && getContext() != null) {
                    Receipt receipt = receiptStorage.getReceiptById(receiptId);
                    String receiptNumber = receipt.getReceiptNumber();
                    PDFReceiptDownload.downloadAsync(
                            PosApplication.get().getSettingsStorage().getApiKey(),
                            receiptId,
                            getContext(),
                            file -> {
                                PDFPrint.print(getContext(), file, receiptNumber + ".pdf");
                            },
                            error -> {
                                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                    );
                }
                return true;
            // true here, while shareReceipt passes false; what the flag changes is decided inside
            // PrintReceiptUtil.
            case R.id.menu_add_receipt_number:
                PrintReceiptUtil.addNumberingIfNecessary(getContext(), receiptId, true);
                return true;
            // Cancelling runs in a separate fragment that gets the id under the key receiptId.
            case R.id.menu_cancel_receipt:
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                Bundle bundle = new Bundle();
                bundle.putSerializable("receiptId", receiptId);
                navController.navigate(R.id.cancelReceiptFragment, bundle);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The dialog is prefilled with the stored note. OK saves the edited text as the note, leaving
     * the other fields null in the update, then broadcasts a refresh and enqueues sending. There
     * is no cancel button, so dismissing the dialog keeps the old note.
     */
    private void addNote(ReceiptId receiptId, ReceiptStorage receiptStorage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        final EditText edittext = new EditText(getContext());
        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        String note = receipt.getNote();
        edittext.setText(note);
        alert.setMessage(getResources().getString(R.string.enter_receipt_note));

        alert.setView(edittext);

        alert.setPositiveButton("OK", (dialog, whichButton) -> {
            String note1 = edittext.getText().toString();
            receiptStorage.updateReceipt(receiptId, note1, null, null, null);
            receiptStorage.sendRefreshReceiptsBroadcast();
            ReceiptSender.enqueueWork(getContext());
        });

        alert.show();
    }

    /**
     * Pings the connector service first. On success, a receipt that has buyer data but no customer
     * id asks the server for the customer before the customer screen opens; otherwise the stored
     * customer id, possibly null, is set in CustomerModel. If the ping fails, the buyer is chosen
     * on the select buyer screen instead, and any exception thrown while navigating is ignored.
     */
    private void addBuyer(ReceiptId receiptId, ReceiptStorage receiptStorage) {
        Bundle bundle = new Bundle();
        // The customer screen reads the id under RECEIPT_ID; the select buyer path adds it again
        // under receiptId.
        bundle.putSerializable("RECEIPT_ID", receiptId);

        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        String apiKey = PosApplication.get().getSettingsStorage().getApiKey();

        PosApplication.get().getConnectorService().ping(
                apiKey, Integer.toString(500), Edition.getEdition(),
                (syncRequired, minVersion, recommendedVersion, timestamp) -> {
                    // The receipt was read before the ping, so this check uses its state from that
                    // moment.
                    if (receipt.getBuyer() != null && receipt.getCustomerId() == null) {
                        PosApplication.get().getConnectorService().getReceiptCustomer(apiKey, receipt.getReceiptId(),
                                (customerId, customerName) -> {
                                    CustomerModel customerModel = CustomerModel.getInstance(getActivity());
                                    customerModel.setCustomerId(customerId);
                                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                                    navController.navigate(R.id.customerFragment, bundle);
                                },
                                message -> Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show());
                    }
                    else {
                        CustomerModel customerModel = CustomerModel.getInstance(getActivity());
                        customerModel.setCustomerId(receipt.getCustomerId());
                        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                        navController.navigate(R.id.customerFragment, bundle);
                    }
                },
                message -> {
                    try {
                        bundle.putSerializable("receiptId", receiptId);
                        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                        navController.navigate(R.id.action_receiptFragment_to_selectBuyerFragment, bundle);
                    }
                    catch (Exception ignore) {

                    }
                }
        );
    }

    /**
     * Sets and validates the new payment type through ReceiptUtil; for any non-cash type the
     * recorded cash received is also reset to zero with no currency, rate or change. A null id
     * returns before anything is written.
     */
    private void updatePaymentType(PaymentType paymentType) {
        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();

        ReceiptId receiptId = receiptModel.getReceiptIdData().getValue();
        if (receiptId == null)
            return;

        // Validation runs before the amount reset and the broadcast, so the refresh triggered
        // afterwards shows both changes.
        ReceiptUtil.setPaymentTypeAndValidate(getContext(), receiptId, paymentType);
        if (paymentType != PaymentType.CASH)
            receiptStorage.updateAmountReceived(receiptId, BigDecimal.ZERO, null, null, null);

        receiptStorage.sendRefreshReceiptsBroadcast();
        ReceiptSender.enqueueWork(getContext());
    }

    /**
     * Numbering runs before the text is generated. The text is the receipt, a download label with
     * the PDF link and, when the country yields a bank QR code for this receipt, a payment QR
     * link. The result goes out as plain text through the system share chooser.
     */
    private void shareReceipt() {
        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
        ReceiptId receiptId = receiptModel.getReceiptIdData().getValue();
        if (receiptId == null)
            return;

        PrintReceiptUtil.addNumberingIfNecessary(getContext(), receiptId, false);

        Paper paper = ReceiptPrint.generateReceiptPaper(getContext(), receiptId,false, false, false);
        paper.appendText("\n");
        paper.appendText(getResources().getString(R.string.receipt_download));
        paper.appendText(":\n");
        paper.appendText(PDFReceiptDownload.generatePDFLink(receiptId));

        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);
        if (CountryService.getInstance().findCountry().generateBankQRCode(receipt) != null) {
            // The QR link is built from the primary server's API address, the fixed path
            // /doc/payment-qr-code/ and the receipt id.
            String qrLink = PosApplication.get().getServerLinkProvider().getPrimaryServerLink().getApiServer()
                    + "/doc/payment-qr-code/"
                    + receiptId.getId().toString();
            paper.appendText("\n\n");
            paper.appendText(getResources().getString(R.string.share_receipt_qr_link));
            paper.appendText(":\n");
            paper.appendText(qrLink);
        }

        // for Slovakia an empty text is shared
        Paper shareReceipt;
        // For Slovakia the built paper is dropped and an empty one is shared.
        if (CountryService.getInstance().findCountry() instanceof SlovakCountry) {
            shareReceipt = Paper.create();
        }
        else
            shareReceipt = paper;

        StringBuilder sb = new StringBuilder();
        shareReceipt.generateText(sb, getContext());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_receipt_via)));
    }

    /**
     * popBackStack removes this fragment; the null check on the activity makes the call a no-op
     * when the fragment is detached.
     */
    private void goToNewReceipt(boolean sendEvent) {
        if (sendEvent)
            CustomEventSender.sendNewReceiptEvent();

        if (getActivity() != null) {
            NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
            navController.popBackStack();
        }
    }

    /**
     * Decides from the receipt's current payment type. A CARD receipt may move to cash only if
     * allowedToSwitchPaymentTypeFromCardPayment agrees, otherwise a toast explains. Any other
     * non-cash type is just set to CASH and the method returns. Example: a receipt marked PREPARED
     * in onCreateView is switched to CASH on the first call; a second call with amount 10 then
     * opens the drawer and the change dialog.
     */
    private void goCash() {
        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
        ReceiptId receiptId = receiptModel.getReceiptIdData().getValue();
        Receipt receipt;

        if (receiptId != null) {
            ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
            receipt = receiptStorage.getReceiptById(receiptId);

            if (receipt.getPaymentType() == PaymentType.CARD) {
                if (allowedToSwitchPaymentTypeFromCardPayment(receipt))
                    updatePaymentType(PaymentType.CASH);
                else
                    Toast.makeText(getContext(), R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show();
                return;
            }

            else if (receipt.getPaymentType() != PaymentType.CASH) {
                updatePaymentType(PaymentType.CASH);
                return;
            }
            else if (receipt.getAmount().compareTo(BigDecimal.ZERO) > 0 && (! PosApplication.get().getSettingsStorage().isSkipCashReturn())) {
                CashDrawerOpenType cashDrawerOpenType = PrintStorage.getInstance(getContext()).getOpenDrawer();
                // The drawer opens for cash under both the cash and cashCard settings.
                if (cashDrawerOpenType == CashDrawerOpenType.cash || cashDrawerOpenType == CashDrawerOpenType.cashCard)
                    GeneralPrint.getInstance(getContext()).openDrawer();

                ReturnCashDialog returnCashDialog = ReturnCashDialog.create(receipt.getAmount(), receipt.getCurrency());
                // amountGiven may be null, in which case no exchange rate or currency is stored
                // with the amount and change.
                returnCashDialog.setOnCashEnter((amount, amountGiven, change) -> {
                    ReceiptStorage _receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
                    _receiptStorage.updateAmountReceived(receiptId, amount, (amountGiven!=null)?amountGiven.getExchangeRate():null, (amountGiven!=null)?amountGiven.getCurrency():null, change);
                    _receiptStorage.sendRefreshReceiptsBroadcast();
                    ReceiptSender.enqueueWork(getContext());

                    // Printing and the jump to a new receipt happen only once the cash is entered,
                    // inside the callback; the return below keeps the shared steps at the end from
                    // running before that.
                    if (PrintStorage.getInstance(getContext()).isAutoPrint())
                        PrintReceiptUtil.print(getContext(), receiptId);

                    if (justCreated && PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment())
                        goToNewReceipt(true);
                });
                returnCashDialog.show(getActivity());

                return;
            }
            else {
                CashDrawerOpenType cashDrawerOpenType = PrintStorage.getInstance(getContext()).getOpenDrawer();
                if (cashDrawerOpenType == CashDrawerOpenType.cash || cashDrawerOpenType == CashDrawerOpenType.cashCard)
                    GeneralPrint.getInstance(getContext()).openDrawer();
            }

            // Reached only for cash receipts paid without the change dialog.
            if (PrintStorage.getInstance(getContext()).isAutoPrint())
                PrintReceiptUtil.print(getContext(), receiptId);

            if (justCreated && PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment())
                goToNewReceipt(true);
        }
    }

    /**
     * Routes a card payment by edition, amount sign and terminal connection; the first matching
     * branch wins. Terminal branches run only for positive amounts. A non-positive amount reaches
     * SoftPay when it is enabled and otherwise the final branch, which marks the receipt as card
     * paid directly. Example: a refund of -5 with SoftPay off is marked CARD at once, with drawer,
     * auto print and new receipt handled here.
     */
    private void goCard() {
        Bundle bundle;
        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
        ReceiptId receiptId = receiptModel.getReceiptIdData().getValue();
        Receipt receipt = null;

        if (receiptId != null) {
            receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);

            boolean amountIsPositive = receipt.getAmount().compareTo(BigDecimal.ZERO) > 0;

            // MYPOS needs a positive amount and a connected terminal; a receipt already paid by
            // card only gets a toast.
            if (Edition.getEdition() == Edition.MYPOS && amountIsPositive && Util.isCardTerminalConnected(getContext())) {
                if (receipt.getPaymentType() == PaymentType.CARD) {
                    Toast.makeText(getContext(), R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent myPosActivity = new Intent(getContext(), MyPosActivity.class);
                    myPosActivity.putExtra("receiptId", receiptId.getId().toString());
                    // With the launcher the result can lead to a new receipt; plain startActivity
                    // has no result callback.
                    if (myPosResultLauncher != null) {
                        myPosResultLauncher.launch(myPosActivity);
                    } else {
                        startActivity(myPosActivity);
                    }
                }
            }
            else if ((Edition.getEdition() == Edition.SUNMI || Edition.getEdition() == Edition.BESTSERON) && amountIsPositive && Util.isCardTerminalConnected(getContext())) {
                if (receipt.getPaymentType() == PaymentType.CARD) {
                    Toast.makeText(getContext(), R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show();
                }
                else if (GpTomClient.getInstance().isAuthorized()) {
                    bundle = new Bundle();
                    bundle.putSerializable("receiptId", receiptId);
                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                    navController.navigate(R.id.action_receiptFragment_to_gpTomPaymentFragment, bundle);
                }
                else if (GpTomAppSwitchClient.getInstance().isEnabled())
                    GpTomAppSwitchClient.getInstance().doPayment(getContext(), receipt.getAmount(), receipt.getReceiptId(), receipt.getReceiptNumber());
                else if (VivaClient.isEnabled()) {
                    bundle = new Bundle();
                    bundle.putSerializable("receiptId", receiptId);
                    bundle.putString(VivaPaymentFragment.PAYMENT_TYPE, receipt.getPaymentType().toDbValue());
                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                    navController.navigate(R.id.action_receiptFragment_to_vivaPaymentFragment, bundle);
                }
                else if (SoftPayClient.isEnabled()) {
                    SoftPay.goSoftPay(getActivity(), receipt);
                }
                else if (TeyaClient.isEnabled()) {
                    Teya.goTeya(getActivity(), receipt);
                }
                else {
                    NexoCard.goNexo(getContext(), receipt.getReceiptId());
                }

                // Stops here so the final mark-as-card branch never runs after a terminal payment
                // has been started for these editions.
                return;
            }
            else if (Edition.getEdition() == Edition.SUMUPSDK && amountIsPositive) {
                bundle = new Bundle();
                bundle.putSerializable("receiptId", receiptId);
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.action_receiptFragment_to_sumUpSdkPaymentFragment, bundle);
            }
            else if (Edition.getEdition() == Edition.COMGATE && amountIsPositive) {
                bundle = new Bundle();
                bundle.putSerializable("receiptId", receiptId);
                bundle.putString(ComgatePaymentFragment.PAYMENT_TYPE, receipt.getPaymentType().toDbValue());
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                navController.navigate(R.id.action_receiptFragment_to_comgatePaymentFragment, bundle);
            }
            else if (Edition.getEdition() == Edition.TEYA && amountIsPositive) {
                TeyaSdkClient.getInstance().goTeya(getContext(), receipt);
            }
            else if (Util.isCardTerminalConnected(getContext()) && amountIsPositive) {
                if (GpTomClient.getInstance().isAuthorized()) {
                    bundle = new Bundle();
                    bundle.putSerializable("receiptId", receiptId);
                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                    navController.navigate(R.id.action_receiptFragment_to_gpTomPaymentFragment, bundle);
                }
                else if (GpTomAppSwitchClient.getInstance().isEnabled()) {
                    // Unlike the SUNMI branch, the app switch amount here is recalculated from the
                    // items for CARD payment rather than taken from the receipt amount.
                    BigDecimal amount = ReceiptFactory.calculateTotal(PaymentType.CARD, receipt.getItems());
                    GpTomAppSwitchClient.getInstance().doPayment(getContext(), amount, receipt.getReceiptId(), receipt.getReceiptNumber());
                }
                else if (VivaClient.isEnabled()) {
                    bundle = new Bundle();
                    bundle.putSerializable("receiptId", receiptId);
                    bundle.putString(VivaPaymentFragment.PAYMENT_TYPE, receipt.getPaymentType().toDbValue());
                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                    navController.navigate(R.id.action_receiptFragment_to_vivaPaymentFragment, bundle);
                }
                else if (SoftPayClient.isEnabled()) {
                    SoftPay.goSoftPay(getActivity(), receipt);
                }
                else if (TeyaClient.isEnabled()) {
                    Teya.goTeya(getActivity(), receipt);
                }
                else if (ComgateCloudClient.isEnabled()) {
                    // Within this chain only the Comgate cloud path checks for an existing card
                    // payment before starting another.
                    if (receipt.getPaymentType() == PaymentType.CARD) {
                        Toast.makeText(getContext(), R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        bundle = new Bundle();
                        bundle.putSerializable("receiptId", receiptId);
                        NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                        navController.navigate(R.id.action_receiptFragment_to_ComgateCloudPaymentFragment, bundle);
                    }
                }
                else if (PosApplication.get().getSettingsStorage().isSunmiExternalServer()) {
                    NexoCard.goNexo(getContext(), receipt.getReceiptId());
                }
                else {
                    bundle = new Bundle();
                    bundle.putSerializable("receiptId", receiptId);
                    NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                    navController.navigate(R.id.action_receiptFragment_to_sumUpPaymentFragment, bundle);
                }
            }
            else if (SoftPayClient.isEnabled() && (! amountIsPositive)) {
                SoftPay.goSoftPay(getActivity(), receipt);
            }
            else {
                updatePaymentType(PaymentType.CARD);

                // For card payments the drawer opens only under the cashCard setting, not under
                // cash.
                if (PrintStorage.getInstance(getContext()).getOpenDrawer() == CashDrawerOpenType.cashCard)
                    GeneralPrint.getInstance(getContext()).openDrawer();

                if (PrintStorage.getInstance(getContext()).isAutoPrint())
                    PrintReceiptUtil.print(getContext(), receiptId);

                if (justCreated && PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment())
                    goToNewReceipt(true);
            }
        }
    }

    /**
     * Sets a payment type other than cash or card. A receipt paid by card is blocked unless
     * switching is allowed. For BANK, the first press sets the type and a second press on a
     * receipt already marked BANK shows its QR code dialog and returns without printing. Example:
     * PREPARED then BANK press sets BANK and auto prints; pressing BANK again only shows the QR
     * code.
     */
    private void goOther(PaymentType paymentType) {
        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
        ReceiptId receiptId = receiptModel.getReceiptIdData().getValue();
        Receipt receipt;

        if (receiptId != null) {
            receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);

            if (receipt.getPaymentType() == PaymentType.CARD && (! allowedToSwitchPaymentTypeFromCardPayment(receipt))) {
                Toast.makeText(getContext(), R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show();
                return;
            }

            if ((paymentType == PaymentType.BANK)) {
                if (receipt.getPaymentType() == PaymentType.BANK) {
                    if (getActivity() != null) {
                        QrCodeDialog qrCodeDialog = QrCodeDialog.create(receipt.getReceiptId());
                        qrCodeDialog.show(getActivity());
                    }
                    return;
                }
                else
                    updatePaymentType(paymentType);
            }
            else
                updatePaymentType(paymentType);


            // Auto print and the jump to a new receipt follow every type change made here.
            if (PrintStorage.getInstance(getContext()).isAutoPrint())
                PrintReceiptUtil.print(getContext(), receiptId);

            if (justCreated && PosApplication.get().getSettingsStorage().getNewReceiptAfterPayment())
                goToNewReceipt(true);
        }
    }

    /**
     * Without a connected terminal a card payment may always be switched. With a terminal, a
     * positive amount or enabled SoftPay forbids it. Example: terminal connected, amount -3,
     * SoftPay off, so it returns true.
     */
    private boolean allowedToSwitchPaymentTypeFromCardPayment(Receipt receipt) {
        if (Util.isCardTerminalConnected(getContext())) {
            if (receipt.getAmount().compareTo(BigDecimal.ZERO) > 0)
                return false;
            if (SoftPayClient.isEnabled())
                return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // isRemoving is true only when the fragment is actually being taken away, not when it is
        // destroyed to be recreated, so the value is read before super.onDestroy() and used to run
        // goBack only in that case.
        boolean isRemoving = isRemoving();
        super.onDestroy();

        if (isRemoving) {
            goBack();
        }
    }

    /**
     * Leaving a receipt that is still prepared, so never paid, calls undo on the activity's
     * CalculatorModel; a receipt of any other validity leaves the calculator as it is.
     */
    public void goBack() {
        ReceiptModel receiptModel = new ViewModelProvider(requireActivity()).get(ReceiptModel.class);
        ReceiptId receiptId = receiptModel.getReceiptIdData().getValue();
        Receipt receipt;

        if (receiptId != null) {
            ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
            receipt = receiptStorage.getReceiptById(receiptId);

            if (receipt.getValidity() == ReceiptValidity.prepared) {
                CalculatorModel calculatorModel = new ViewModelProvider(requireActivity()).get(CalculatorModel.class);
                calculatorModel.undo();
            }
        }
    }
}
