/*
 * Screen offering ways to undo a stored receipt: issue a negative (cancelling) receipt, mark it
 * unnumbered, mark it deleted, or reopen its items as a new bill. onCreateView loads the receipt
 * by the id in the fragment arguments. It uses showButton to choose whether each action shows its
 * active or its disabled button, then wires the click handlers. Each handler first calls
 * testAllowToCancelReceipt. That method throws CancelReceiptException when a rule forbids the
 * change, shown as a toast, or NoRightException when only a right is missing. In that case a
 * TestUserDialog asks for authorisation and runs the action once it is allowed. The static
 * cancelNegative and updateReceiptValidity write to receipt storage, broadcast a refresh and queue
 * sending.
 */
package com.braredex.client.receipt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.braredex.Util;
import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.bill.fragment.BillListAddFragment;
import com.braredex.client.loyalty.LoyaltyCalculator;
import com.braredex.client.receipt.ReceiptList;
import com.braredex.client.receipt.ReceiptModel;
import com.braredex.client.receipt.ReceiptSender;
import com.braredex.client.receipt.fiscal.Fiscal;
import com.braredex.client.receipt.model.FiscalStatus;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptFactory;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptValidity;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.report.TestUserDialog;
import com.braredex.client.rights.Right;
import com.braredex.client.rights.RightUtil;
import com.braredex.client.storage.DbInsertException;

import java.math.BigDecimal;
import java.util.List;

public class CancelReceiptFragment extends Fragment {
    /**
     * Argument key under which the caller must put a serializable ReceiptId; onCreateView reads it
     * without a null check on the arguments.
     */
    public static final String RECEIPT_ID = "receiptId";

    /**
     * Each action has a layout plus an active and a disabled button; onCreateView makes exactly
     * one button of each pair visible.
     */
    LinearLayout cancelNegativeLayout;
    Button cancelNegativeButton;
    Button cancelNegativeButtonDisabled;
    LinearLayout cancelSequenceLayout;
    Button cancelSequenceButton;
    Button cancelSequenceButtonDisabled;
    LinearLayout cancelRemoveLayout;
    Button cancelRemoveButton;
    Button cancelRemoveButtonDisabled;
    LinearLayout backToBillLayout;
    Button backToBillButton;
    Button backToBillButtonDisabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cancel_receipt, container, false);
        ReceiptId receiptId = (ReceiptId) getArguments().getSerializable(RECEIPT_ID);
        Receipt receipt = PosApplication.get().getDbStorage().getReceiptStorage().getReceiptById(receiptId);

        cancelNegativeLayout = rootView.findViewById(R.id.cancel_negative_layout);
        cancelNegativeButton = rootView.findViewById(R.id.cancel_negative_button);
        cancelNegativeButtonDisabled = rootView.findViewById(R.id.cancel_negative_button_disabled);
        // A valid receipt with amount 100 shows the active negative-receipt button; one with
        // amount -100, such as a negative receipt itself, shows the disabled one.
        if (showButton(receipt, ReceiptValidity.valid)) {
            cancelNegativeButton.setVisibility(View.VISIBLE);
            cancelNegativeButtonDisabled.setVisibility(View.GONE);
        } else {
            cancelNegativeButton.setVisibility(View.GONE);
            cancelNegativeButtonDisabled.setVisibility(View.VISIBLE);
        }

        cancelSequenceLayout = rootView.findViewById(R.id.cancel_sequence_layout);
        cancelSequenceButton = rootView.findViewById(R.id.cancel_sequence_button);
        cancelSequenceButtonDisabled = rootView.findViewById(R.id.cancel_sequence_button_disabled);
        if (showButton(receipt, ReceiptValidity.unnumbered)) {
            cancelSequenceButton.setVisibility(View.VISIBLE);
            cancelSequenceButtonDisabled.setVisibility(View.GONE);
        } else {
            cancelSequenceButton.setVisibility(View.GONE);
            cancelSequenceButtonDisabled.setVisibility(View.VISIBLE);
        }
        // showButton never returns true for the unnumbered target, so this row could only show its
        // disabled button; the whole row is hidden instead.
        cancelSequenceLayout.setVisibility(View.GONE);

        cancelRemoveLayout = rootView.findViewById(R.id.cancel_remove_layout);
        cancelRemoveButton = rootView.findViewById(R.id.cancel_remove_button);
        cancelRemoveButtonDisabled = rootView.findViewById(R.id.cancel_remove_button_disabled);
        if (showButton(receipt, ReceiptValidity.deleted)) {
            cancelRemoveButton.setVisibility(View.VISIBLE);
            cancelRemoveButtonDisabled.setVisibility(View.GONE);
        } else {
            cancelRemoveButton.setVisibility(View.GONE);
            cancelRemoveButtonDisabled.setVisibility(View.VISIBLE);
        }

        backToBillLayout = rootView.findViewById(R.id.back_to_bill_layout);
        backToBillButton = rootView.findViewById(R.id.back_to_bill_button);
        backToBillButtonDisabled = rootView.findViewById(R.id.back_to_bill_disabled);
        // Matches the amount check in the back-to-bill handler, which does nothing for negative
        // amounts.
        if (receipt.getAmount().compareTo(BigDecimal.ZERO) >= 0) {
            backToBillLayout.setVisibility(View.VISIBLE);
        } else {
            backToBillLayout.setVisibility(View.GONE);
        }

        // The handler below does not rely on this check; it tests the delete and negative-receipt
        // rights one at a time.
        if (RightUtil.testRight(Right.deleteReceipt, Right.createNegativeReceipt)) {
            backToBillButton.setVisibility(View.VISIBLE);
            backToBillButtonDisabled.setVisibility(View.GONE);
        } else {
            backToBillButton.setVisibility(View.GONE);
            backToBillButtonDisabled.setVisibility(View.VISIBLE);
        }

        // Captured once and used by the handlers; the authorisation branches skip the dialog when
        // it is null.
        FragmentActivity activity = getActivity();
        cancelNegativeButton.setOnClickListener(view -> {
            try {
                testAllowToCancelReceipt(receipt, ReceiptValidity.valid);
                cancelNegative(activity, receiptId, false);
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
            } catch (CancelReceiptException e) {
                // The code is a string resource id, so the resource-id overload of makeText is
                // used.
                Toast.makeText(getContext(), e.getCode(), Toast.LENGTH_SHORT).show();
            } catch (NoRightException e) {
                if (activity != null) {
                    // NoRightException is only thrown after every rule check has passed, so once
                    // another user authorises the right, the action runs without repeating those
                    // checks.
                    TestUserDialog testUserDialog = TestUserDialog.create(new Right[]{e.getMissingRight()});
                    testUserDialog.setOnAllowed(result -> {
                        cancelNegative(activity, receiptId, false);
                        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
                    });
                    testUserDialog.show(activity);
                }
            }
        });
        // Same flow as the negative-receipt handler, ending in updateReceiptValidity with the
        // unnumbered state.
        cancelSequenceButton.setOnClickListener(view -> {
            try {
                testAllowToCancelReceipt(receipt, ReceiptValidity.unnumbered);
                updateReceiptValidity(activity, receiptId, ReceiptValidity.unnumbered);
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
            } catch (CancelReceiptException e) {
                Toast.makeText(getContext(), e.getCode(), Toast.LENGTH_SHORT).show();
            } catch (NoRightException e) {
                if (activity != null) {
                    TestUserDialog testUserDialog = TestUserDialog.create(new Right[]{e.getMissingRight()});
                    testUserDialog.setOnAllowed(result -> {
                        updateReceiptValidity(activity, receiptId, ReceiptValidity.unnumbered);
                        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
                    });
                    testUserDialog.show(activity);
                }
            }
        });

        cancelRemoveButton.setOnClickListener(view -> {
            try {
                // The order of checks matters: a card payment with a connected terminal is refused
                // first, then a fiscalized receipt, and only then do the validity and rights
                // checks run.
                if (receipt.getPaymentType() == PaymentType.CARD && Util.isCardTerminalConnected(getContext())) {
                    Toast.makeText(getContext(), R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show();
                } else if (receipt.getFiscalStatus() != FiscalStatus.none) {
                    // Fiscalized receipts are never deleted here; the dialog can offer a negative
                    // receipt instead.
                    showFiscalizedDialog();
                } else {
                    testAllowToCancelReceipt(receipt, ReceiptValidity.deleted);
                    updateReceiptValidity(activity, receiptId, ReceiptValidity.deleted);
                    Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
                }
            } catch (CancelReceiptException e) {
                Toast.makeText(getContext(), e.getCode(), Toast.LENGTH_SHORT).show();
            } catch (NoRightException e) {
                if (activity != null) {
                    TestUserDialog testUserDialog = TestUserDialog.create(new Right[]{e.getMissingRight()});
                    testUserDialog.setOnAllowed(result -> {
                        updateReceiptValidity(activity, receiptId, ReceiptValidity.deleted);
                        Navigation.findNavController(getActivity(), R.id.nav_host_fragment).popBackStack();
                    });
                    testUserDialog.show(activity);
                }
            }
        });
        backToBillButton.setOnClickListener(view -> {
            if (receipt.getPaymentType() == PaymentType.CARD && Util.isCardTerminalConnected(getContext())) {
                Toast.makeText(getContext(), R.string.payment_card_payment_has_been_made, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // null when neither deleting nor cancelling is allowed
                    Boolean delete;
                    // Deleting is preferred; if that check fails for any reason, cancelling via a
                    // negative receipt is tried. A CancelReceiptException from this second check
                    // escapes to the outer catch and shows its toast. Example: a valid receipt
                    // that is not the last valid one fails the delete check with
                    // receipt_not_last_receipt; if the user has the negative-receipt right, delete
                    // becomes false.
                    try {
                        testAllowToCancelReceipt(receipt, ReceiptValidity.deleted);
                        delete = true;
                    } catch (NoRightException | CancelReceiptException e) {
                        try {
                            testAllowToCancelReceipt(receipt, ReceiptValidity.valid);
                            delete = false;
                        } catch (NoRightException e1) {
                            delete = null;
                        }
                    }
                    // a fiscalized receipt is cancelled instead of deleted
                    if (delete != null && delete && receipt.getFiscalStatus() != FiscalStatus.none) {
                        // This re-check can also throw CancelReceiptException, which ends in the
                        // toast.
                        try {
                            testAllowToCancelReceipt(receipt, ReceiptValidity.valid);
                            delete = false;
                        } catch (NoRightException e) {
                            delete = null;
                        }
                    }

                    // When neither action is allowed, or the amount is negative, the click
                    // silently does nothing.
                    if (delete != null && receipt.getAmount().compareTo(BigDecimal.ZERO) >= 0) {
                        // The new bill starts from copies of the items with their loyalty
                        // discounts removed.
                        List<ReceiptItem> receiptItems = LoyaltyCalculator.removeLoyaltyDiscounts(ReceiptFactory.copyReceiptItems(receipt.getItems(), false));
                        Bundle bundle = new Bundle();
                        // The bill screen receives exactly one of the two keys, and that key tells
                        // it how to dispose of the old receipt.
                        if (delete) {
                            bundle.putString(BillListAddFragment.DELETE_RECEIPT, receiptId.toString());
                        } else {
                            bundle.putString(BillListAddFragment.CANCEL_RECEIPT, receiptId.toString());
                        }
                        bundle.putSerializable(BillListAddFragment.RECEIPT_LIST, new ReceiptList(receiptItems));
                        bundle.putBoolean(BillListAddFragment.CREATE_ORDERS, false);
                        // A bill number of 0 is treated the same as no bill number.
                        if (receipt.getBillNum() != null && receipt.getBillNum() != 0) {
                            bundle.putInt(BillListAddFragment.KEEP_BILL_NUMBER, receipt.getBillNum());
                        }
                        if (receipt.getCustomerId() != null) {
                            bundle.putString(BillListAddFragment.CUSTOMER_ID, receipt.getCustomerId().toString());
                        }
                        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.billListAddFragment, bundle);
                    }
                } catch (CancelReceiptException e) {
                    Toast.makeText(getContext(), e.getCode(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    /**
     * The positive button is added only while the active negative-receipt button is visible.
     * performClick then runs that button's handler, including all its checks.
     */
    private void showFiscalizedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.receipt_cannot_delete_fiscalized_title)
                .setMessage(getString(R.string.receipt_cannot_delete_fiscalized, Fiscal.getFiscalSystemSuffix()))
                .setNegativeButton(R.string.cancel, null);
        if (cancelNegativeButton.getVisibility() == View.VISIBLE) {
            builder.setPositiveButton(R.string.receipt_remove_negative_button, (dialog, which) -> {
                cancelNegativeButton.performClick();
            });
        }
        builder.show();
    }

    /**
     * Decides from the current and the target validity alone, without any rights check, whether an
     * action's active button is shown. A valid receipt can always be deleted, but gets a negative
     * receipt only when its amount is above zero (0 or -50 give false). An unnumbered receipt can
     * only be deleted, and a deleted receipt offers nothing. Every other combination returns
     * false.
     */
    private boolean showButton(Receipt receipt, ReceiptValidity newReceiptValidity) {
        boolean positive = receipt.getAmount().compareTo(BigDecimal.ZERO) > 0;
        switch (receipt.getValidity()) {
            case valid:
                switch (newReceiptValidity) {
                    case valid:
                        return positive;
                    case unnumbered:
                        return false;
                    case deleted:
                        return true;
                }
                return false;
            case unnumbered:
                switch (newReceiptValidity) {
                    case valid:
                        return false;
                    case unnumbered:
                        return false;
                    case deleted:
                        return true;
                }
                return false;
            case deleted:
                return false;
        }
        return false;
    }

    /**
     * Returns normally only when the change is allowed. Rule checks run before any rights check,
     * so a NoRightException means the rules passed and only the named right is missing.
     */
    private void testAllowToCancelReceipt(Receipt originalReceipt, ReceiptValidity newReceiptValidity) throws CancelReceiptException, NoRightException {
        boolean positive = originalReceipt.getAmount().compareTo(BigDecimal.ZERO) > 0;
        switch (originalReceipt.getValidity()) {
            case valid:
                switch (newReceiptValidity) {
                    // A negative receipt needs a receipt that is not itself a cancelling receipt,
                    // and that has no valid negative receipt yet.
                    case valid:
                        testCancelled(originalReceipt);
                        testOriginalReceipt(originalReceipt);
                        if (RightUtil.testRight(Right.createNegativeReceipt)) {
                            return;
                        } else {
                            throw new NoRightException(Right.createNegativeReceipt);
                        }
                    // The checks still run first so that a more specific message can win;
                    // otherwise the generic refusal is thrown.
                    case unnumbered:
                        testLastReceipt(originalReceipt);
                        testOriginalReceipt(originalReceipt);
                        throw new CancelReceiptException(R.string.receipt_cannot_cancel);
                    // A valid receipt may be deleted only while it is the last valid receipt.
                    case deleted:
                        testLastReceipt(originalReceipt);
                        testOriginalReceipt(originalReceipt);
                        if (RightUtil.testRight(Right.deleteReceipt)) {
                            return;
                        } else {
                            throw new NoRightException(Right.deleteReceipt);
                        }
                    default:
                        throw new CancelReceiptException(R.string.receipt_cannot_cancel);
                }
            // An unnumbered receipt can only be deleted, and that needs just the delete right.
            case unnumbered:
                switch (newReceiptValidity) {
                    case deleted:
                        if (RightUtil.testRight(Right.deleteReceipt)) {
                            return;
                        } else {
                            throw new NoRightException(Right.deleteReceipt);
                        }
                    default:
                        throw new CancelReceiptException(R.string.receipt_cannot_cancel);
                }
            // Deleted receipts and any other state are always refused.
            default:
                throw new CancelReceiptException(R.string.receipt_cannot_cancel);
        }
    }

    /**
     * Compares the receipt with the last valid receipt for the configured receipt code. No valid
     * receipt at all (null) passes. Example: with receipts 41 and 42 valid, deleting 41 throws
     * because the last one is 42.
     */
    private void testLastReceipt(Receipt originalReceipt) throws CancelReceiptException {
        ReceiptId lastReceiptId = PosApplication.get().getDbStorage().getReceiptStorage().getLastValidReceiptId(PosApplication.get().getSettingsStorage().getReceiptCode());
        if (lastReceiptId != null && !lastReceiptId.equals(originalReceipt.getReceiptId())) {
            throw new CancelReceiptException(R.string.receipt_not_last_receipt);
        }
    }

    /**
     * A set original id marks a cancelling receipt, which cannot be cancelled again.
     */
    private void testCancelled(Receipt originalReceipt) throws CancelReceiptException {
        if (originalReceipt.getOriginalReceiptId() != null) {
            throw new CancelReceiptException(R.string.cannot_cancel_cancelled);
        }
    }

    /**
     * Only a still-valid negative receipt blocks the change. If the earlier negative receipt was
     * deleted or made unnumbered, the original may be cancelled again.
     */
    private void testOriginalReceipt(Receipt originalReceipt) throws CancelReceiptException {
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        ReceiptId negativeReceiptId = receiptStorage.getReceiptByOriginReceiptId(originalReceipt.getReceiptId());
        if (negativeReceiptId != null) {
            if (receiptStorage.getReceiptById(negativeReceiptId).getValidity() == ReceiptValidity.valid) {
                throw new CancelReceiptException(R.string.cannot_cancel_again);
            }
        }
    }

    /**
     * Builds the cancelling receipt from the stored original and stores it before anything else.
     * Only a stored receipt is broadcast, queued for sending and set on the activity-scoped
     * ReceiptModel, where other screens sharing that model can read its id. On DbInsertException
     * only a toast is shown.
     */
    public static void cancelNegative(FragmentActivity activity, ReceiptId receiptId, boolean includeLoyalty) {
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        Receipt receipt = receiptStorage.getReceiptById(receiptId);
        Receipt negativeReceipt = ReceiptFactory.createCancelReceipt(receipt, includeLoyalty);
        try {
            receiptStorage.store(negativeReceipt);
            receiptStorage.sendRefreshReceiptsBroadcast();
            ReceiptSender.enqueueWork(activity);
            ReceiptModel receiptModel = new ViewModelProvider(activity).get(ReceiptModel.class);
            receiptModel.setReceiptId(negativeReceipt.getReceiptId());
        } catch (DbInsertException e) {
            Toast.makeText(activity, "Cannot store the receipt", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Changes the existing receipt in place, with no new receipt, then refreshes the lists and
     * queues sending as cancelNegative does.
     */
    public static void updateReceiptValidity(FragmentActivity activity, ReceiptId receiptId, ReceiptValidity receiptValidity) {
        ReceiptStorage receiptStorage = PosApplication.get().getDbStorage().getReceiptStorage();
        receiptStorage.updateValidityAndClearReceiptNumber(receiptId, receiptValidity);
        receiptStorage.sendRefreshReceiptsBroadcast();
        ReceiptSender.enqueueWork(activity);
    }
}
