/*
 * Keypad dialog for entering a cash amount against a starting cash balance. The amount typed on
 * the shared keypad shows in one field, and for add and remove types the resulting balance is
 * recomputed after every keystroke. The starting balance and the record type travel in the
 * fragment arguments, which survive re-creation of the fragment. create keeps a static reference
 * and dismisses the previous dialog, so one is open at a time. Enter hands the typed text to
 * onEnterNumber, while C on a "0" display reports null instead.
 */
package com.braredex.client.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.braredex.client.PosApplication;
import com.braredex.client.R;
import com.braredex.client.cash.CashRecordType;

import java.math.BigDecimal;

public class CashRecordDialog extends BaseNumberDialog {

    /**
     * The latest dialog from create; onClick clears it when this dialog closes itself.
     */
    private static CashRecordDialog justOneDialog;
    TextView beforeCashDisplay;
    TextView cashChangeDisplay;
    TextView afterCashDisplay;
    TextView beforeCashTitle;
    TextView afterCashTitle;
    Button buttonC;
    Button buttonEnter;
    TextView cashRecordChangeAddTitle;
    TextView cashRecordChangeRemoveTitle;

    /**
     * Any exception from dismissing the previous dialog is ignored, so a new one can still be
     * created.
     */
    public static CashRecordDialog create(BigDecimal beforeCashPrice, CashRecordType type) {
        if (justOneDialog != null) {
            try {
                justOneDialog.dismiss();
            } catch (Exception e) {
                // just ignore
            }
        }
        justOneDialog = new CashRecordDialog();
        Bundle args = new Bundle();
        args.putSerializable("beforeCashPrice", beforeCashPrice);
        // The type is stored by its database value and read back through fromDbValue in getType.
        args.putString("type", type.toDbValue());
        justOneDialog.setArguments(args);
        return justOneDialog;
    }


    public void show(FragmentActivity fragmentActivity) {
        this.show(fragmentActivity.getSupportFragmentManager(), "cash_record_dialog");
    }

    /**
     * Resets to the starting state. The amount is set directly rather than through setDisplay, so
     * updateDisplay does not run and the result stays blank until the first keystroke.
     */
    private void clearDisplay(){
        this.beforeCashDisplay.setText(getBeforeCashPrice().toString());
        this.cashChangeDisplay.setText("0");
        this.afterCashDisplay.setText("");
    }

    /**
     * Relies on the arguments set in create; a dialog built another way has none here.
     */
    private BigDecimal getBeforeCashPrice() {
        return (BigDecimal) getArguments().getSerializable("beforeCashPrice");
    }

    private CashRecordType getType() {
        return CashRecordType.fromDbValue(getArguments().getString("type"));
    }

    @SuppressLint("SetTextI18n")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cash_record_dialog, container);
        // Back and outside touches cannot close the dialog, so it closes only through the C and
        // enter paths in onClick.
        setCancelable(false);

        beforeCashDisplay = root.findViewById(R.id.beforeCash);
        cashChangeDisplay = root.findViewById(R.id.cashChange);
        afterCashDisplay = root.findViewById(R.id.afterCash);
        beforeCashTitle = root.findViewById(R.id.beforeCashTitle);
        afterCashTitle = root.findViewById(R.id.afterCashTitle);

        clearDisplay();

        setupNumberButtons(root);

        buttonC = root.findViewById(R.id.buttonC);
        addButtonListener(buttonC);
        // A long press restores the starting display without closing the dialog.
        buttonC.setOnLongClickListener(v -> {
            clearDisplay();
            return true;
        });

        buttonEnter = root.findViewById(R.id.buttonReceipt);
        addButtonListener(buttonEnter);

        cashRecordChangeAddTitle = root.findViewById(R.id.cashRecordChangeAddTitle);
        cashRecordChangeRemoveTitle = root.findViewById(R.id.cashRecordChangeRemoveTitle);
        // Both titles start hidden, and the type checks below show at most one.
        cashRecordChangeAddTitle.setVisibility(View.GONE);
        cashRecordChangeRemoveTitle.setVisibility(View.GONE);

        if (getType() == CashRecordType.ADD) {
            cashRecordChangeAddTitle.setVisibility(View.VISIBLE);
            buttonEnter.setText(R.string.cash_record_button_add);
        }

        if (getType() == CashRecordType.REMOVE) {
            cashRecordChangeRemoveTitle.setVisibility(View.VISIBLE);
            buttonEnter.setText(R.string.cash_record_button_remove);
        }

        // For the invoice types only the amount field stays visible; updateDisplay still fills the
        // hidden result with the unchanged balance.
        if (getType() == CashRecordType.OTHER_INVOICE || getType() == CashRecordType.OTHER_INVOICE_RETURN) {
            cashRecordChangeAddTitle.setVisibility(View.GONE);
            cashRecordChangeRemoveTitle.setVisibility(View.GONE);
            afterCashTitle.setVisibility(View.INVISIBLE);
            beforeCashTitle.setVisibility(View.INVISIBLE);
            afterCashDisplay.setVisibility(View.INVISIBLE);
            beforeCashDisplay.setVisibility(View.INVISIBLE);
            buttonEnter.setText("Uložiť sumu faktúry");
        }


        return root;
    }

    /**
     * super handles digit presses first. A C press on a display that was already "0" reports null
     * and closes; otherwise C just deletes one character. Closing on either path happens only when
     * a callback is set.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == buttonC) {
            if (this.removeChar()) {
                if (onEnterNumber != null) {
                    onEnterNumber.onEnterNumber(null);
                    justOneDialog = null;
                    dismiss();
                }
            }
        }

        if (view == buttonEnter) {
            if (onEnterNumber != null) {
                // The raw display text is passed on, not a parsed number; in fixed-decimal mode it
                // is formatted text such as "12.34".
                onEnterNumber.onEnterNumber(cashChangeDisplay.getText().toString());
                justOneDialog = null;
                dismiss();
            }
        }
    }

    /**
     * Recomputes the resulting balance, e.g. before 100.00 with ADD and typed "12.5" gives
     * "112.50". Text that does not parse, such as "" or "-", throws inside the try, so the result
     * field is set blank.
     */
    private void updateDisplay() {
        String value = "";
        try {
            BigDecimal before = getBeforeCashPrice();
            CashRecordType type = getType();
            BigDecimal change = new BigDecimal(cashChangeDisplay.getText().toString());
            if (type == CashRecordType.ADD) {
                value = before.add(change).toString();
            } else if (type == CashRecordType.REMOVE) {
                value = before.subtract(change).toString();
            } else {
                value = before.toString();
            }
        } catch (Exception e) {
            // just ignore
        }
        afterCashDisplay.setText(value);
    }

    @Override
    protected String getDisplay() {
        return cashChangeDisplay.getText().toString();
    }

    @Override
    protected void setDisplay(CharSequence text) {
        cashChangeDisplay.setText(text);
        updateDisplay();
    }

    /**
     * Read from settings on each call, so it follows the current application setting.
     */
    @Override
    protected boolean isFixedDecimalPoint() {
        return PosApplication.get().getSettingsStorage().isFixedDecimalPoint();
    }
}
